/*
 * Gathers fixed values the node shares: version, database and OS log paths, network and auth type
 * names, status bit flags, shell script paths and commands, RTC overlay lines, a log cap, board
 * model names, watchdog names and the default I2C bus. Each is a public static final field, so
 * callers read it through the class without an instance. The two status flags are distinct single
 * bits (bit 23 and bit 24), so both can be combined with OR in one int and tested separately.
 */
package jp.co.eldalio.pi;

/**
 * The protected constructor stops instantiation from code outside the package while still allowing
 * a subclass to inherit these constants.
 */
public class SysConstants {

    /** バージョン **/
    public static final String SYSTEM_VERSION = "1.21.4";

    /** データベースの場所 **/
    public static final String DATABASE_PATH = "./database/EldalioPi.db";

    /** OSログの場所 **/
    public static final String OS_LOG_PATH = "/var/log/messages";

    /** IPタイプ(DHCP) **/
    public static final String IP_TYPE_DHCP = "dhcp";
    /** IPタイプ(固定) **/
    public static final String IP_TYPE_STATIC = "static";

    /** 認証なし **/
    public static final String AUTH_NONE = "none";
    /** 認証あり **/
    public static final String AUTH_PASSWORD = "password";

    /** ステータス：日時にエラー **/
    public static final int STATUS_ATTENTION_DATETIME = 0x800000;
    /** ステータス：クラウドエラー **/
    public static final int STATUS_ATTENTION_CLOUD_ERROR = 0x1000000;

    /** 日時変更スクリプト **/
    public static final String SCRIPT_CHANGE_DATETIME = "/opt/scripts/change_current_date.sh";
    /** IP変更スクリプト(固定IP) **/
    public static final String SCRIPT_CHANGE_IP_STATIC = "/opt/scripts/change_ip_static.sh";
    /** IP変更スクリプト(DHCP) **/
    public static final String SCRIPT_CHANGE_IP_DHCP = "/opt/scripts/change_ip_dhcp.sh";
    /** 標準時変更スクリプト **/
    public static final String SCRIPT_CHANGE_TIME_ZONE = "ln -sf /usr/share/zoneinfo/%s /etc/localtime";
    /** OSシャットダウンスクリプト **/
    public static final String SCRIPT_OS_SHUTDOWN = "/sbin/shutdown -h now";
    /** OSリブートスクリプト **/
    public static final String SCRIPT_OS_REBOOT = "/opt/scripts/reboot_os.sh";
    /** Wi-Fi設定スクリプト **/
    public static final String SCRIPT_MANAGE_WIFI = "/opt/scripts/manage_wifi.sh";
    /** SSHの有効化・無効化スクリプト **/
    public static final String SCRIPT_CHANGE_SSH = "/opt/scripts/change_ssh.sh";
    /** コンソールの出力設定スクリプト **/
    public static final String SCRIPT_CHANGE_CONSOLE = "/opt/scripts/change_console.sh";
    /** SIM設定スクリプト **/
    public static final String SCRIPT_CHANGE_SIM_SETTINGS = "/opt/scripts/setup_air.sh";

    /** WiFi追加設定ファイル **/
    public static final String CONFIG_MANAGE_WIFI = "/opt/scripts/wifi_settings.conf";

    /** RTCモジュール無し **/
    public static final String RTC_NONE = "";
    /** RTCモジュール(MCP7941X) **/
    public static final String RTC_MCP7941X = "dtoverlay=i2c-rtc,mcp7941x";
    /** RTCモジュール(DS1307) **/
    public static final String RTC_DS1307 = "dtoverlay=i2c-rtc,ds1307";

    /** ログの最大個数 **/
    public static final int MAX_LOG_NUM = 50000;

    //ラズパイの型番
    public static final String RASPI_MODEL_B = "Model B";
    /**
     * "Model B" is a prefix of "Model B+", so a prefix check for the plain model would also match
     * this one.
     */
    public static final String RASPI_MODEL_B_PLUS = "Model B+";
    public static final String RASPI_2_MODEL_B = "2 Model B";
    /**
     * "Model B" also appears inside "2 Model B" and "3 Model B", so a contains check cannot tell
     * these apart.
     */
    public static final String RASPI_3_MODEL_B = "3 Model B";

    //ウォッチドッグ設定
    public static final String WD_ACTION_REBOOT_OS = "REBOOT_OS";
    /**
     * Action and status values are upper-case tokens, so any text compared with them must match
     * that case and underscore form.
     */
    public static final String WD_ACTION_RESTART_NODE = "RESTART_NODE";
    public static final String WD_ACTION_SHUTDOWN_OS = "SHUTDOWN_OS";
    public static final String WD_STATUS_ALERT = "ALERT";
    public static final String WD_STATUS_ATTENTION = "ATTENTION";

    /** I2Cのデフォルトバス番号 **/
    public static final int DEFAULT_I2C_BUS = 1;

    /** コンストラクタ **/
    protected SysConstants() {}
};
