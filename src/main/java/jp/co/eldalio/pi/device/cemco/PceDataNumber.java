package jp.co.eldalio.pi.device.cemco;

/**
 * Cemco装置のデータNo。
 */
public class PceDataNumber {

    /** EC値（0.01mS/cm単位） */
    public static final int EC_VALUE = 100;

    /** EC測定時の溶液温度（0.1℃単位） */
    public static final int EC_TEMP = 101;

    /** EC測定時のAD変換電流値 */
    public static final int EC_CURRENT = 102;

    /** pH値 */
    public static final int PH_VALUE = 103;

    /** pH測定時の溶液温度（0.1℃単位） */
    public static final int PH_TEMP = 104;

    /** pH測定時のAD変換電流値 */
    public static final int PH_CURRENT = 105;

    /** 外部入力信号の読み取り */
    public static final int CONTROL_INPUT = 106;

    /** 動作ポンプの状態 */
    public static final int CONTROL_OUTPUT = 107;

    /** システムエラー状態 */
    public static final int SYSTEM_ERROR_FLAGS = 108;

    /** ソフトウェアバージョン */
    public static final int SOFTWARE_VERSION = 109;

    /** EC/PHシステム設定値の保存。0を書き込むとEEPROMへの保存動作。 */
    public static final int EEPROM_WRITE = 200;

    /** 制御モード。0はEC/PHどちらも自動制御、1は手動制御。 */
    public static final int CONTROL_MODE = 201;

    /** 酸ポンプを動作させるための時間。 */
    public static final int ACID_PUMP = 202;

    /** アルカリポンプを動作させるための時間。 */
    public static final int ALKALI_PUMP = 203;

    /** 栄養ポンプを動作させるための時間。 */
    public static final int NUTRIENT_PUMP = 204;
}
