package jp.co.eldalio.pi;

/**
 * Licence制限用インターフェース<br>
 *  各コンポーネントに実装し、そのコンポーネントのLicence管理状態を管理する
 * 
 */
public interface ILicensee {	
	// 共通設定
	/** ultimate（全機能利用可能） */
	public static final int FUNC_ULTIMATE = -1;
	/** Free */
	public static final int FUNC_FREE = 0;
	/** Standard */
	public static final int FUNC_STANDARD = 1;
	/** 光合成 */
	public static final int FUNC_PHOTOSYN = 2;
	/** LoRa-GW */
	public static final int FUNC_LORA_GW = 4;
	/** DIYキット */
	public static final int FUNC_DIY_KIT = 8;
	/** Neuron */
	public static final int FUNC_NEURON = 16;
	/** CEMCO */
	public static final int FUNC_CEMCO = 32;
	/** Modbus */
	public static final int FUNC_MODBUS = 64;
	/** Simulator */
	public static final int FUNC_SIMULATOR = 128;
	/** MeanTemp */
	public static final int FUNC_MEANTEMP = 256;
	/** MQTT */
	public static final int FUNC_MQTT_GW = 512;
	/** ExtUnit */
	public static final int FUNC_EXT_UNIT = 1024;
	/** Crawler */
	public static final int FUNC_CRAWLER = 2048;
	
	/**
	 * 機能コードを取得する。<br>
	 * このコードを利用して<br>
	 * LicenseManager.isValidFunction の結果を取得して、<br>
	 * 各コンポーネントが対応しているFreeかStandardか判定する
	 * @return 機能コードを取得する
	 */
	public int getFunctionCode();
}
