/*
 * Holds the node's process-wide runtime state in static fields: a settings map filled with
 * defaults by a static initializer, the node object, and the cloud-link task with its scheduler.
 * init opens the database, lays stored settings over the defaults, applies language and time zone,
 * and creates the cloud task. start then applies SSH and Wi-Fi, starts the node and schedules that
 * task, and stop shuts down the cloud task first and the node second. Most OS-facing methods
 * launch shell scripts or system commands without waiting for them and return early in development
 * mode, so setDevelopmentMode must be called before init and start.
 */
package jp.co.eldalio.pi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.cloud.EldalioCloudClient;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.device.IBootConfigChanger;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.device.ILcdDevice;
import jp.co.eldalio.pi.server.EldalioPiJarChecker;
import jp.co.eldalio.pi.server.EldalioPiJarFp;
import jp.co.eldalio.pi.util.MessageUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * システムの実行時環境を管理します。
 * <p>
 * JDBCのコネクション生成や、システム設定に従った
 * Cloud連携機能の開始、停止等を行います。
 *
 */
public class SysRuntime {

// -------------------------------------------------- システム設定項目のキー

	/** システム名称 */
	public static final String KEY_SYS_NAME = "SysName";

	/** 管理者パスワード */
	public static final String KEY_ADMIN_PASSWORD = "AdminPassword";

	/** ARPiバージョン */
	public static final String KEY_VERSION = "Version";

	/** 言語 */
	public static final String KEY_LANGUAGE = "Language";

	/** タイムゾーン */
	public static final String KEY_TIME_ZONE = "TimeZone";

	/** 認証方式 */
	public static final String KEY_AUTH_METHOD = "AuthMethod";

	/** SSHかどうか */
	public static final String KEY_SSH_ENABLED = "SshEnabled";

// -------------------------------------------------- 有線LANインタフェース設定項目

	/** LANネットワークの設定方法 */
	public static final String KEY_LAN_IP_TYPE = "LanIpType";

	/** LANのIPアドレス(ip) */
	public static final String KEY_LAN_IP_ADDRESS = "LanIpAddress";

	/** LANのサブネットマスク(netmask) */
	public static final String KEY_LAN_IP_MASK = "LanIpMask";

	/** LANのデフォルトゲートウェイ(gateway) */
	public static final String KEY_LAN_IP_GATEWAY = "LanIpGateway";

	/** LANのDNSサーバ */
	public static final String KEY_LAN_DNS_SERVER = "LanDnsServer";

// -------------------------------------------------- ワイヤレスAP設定項目

	/** アクセスポイントが有効か */
	public static final String KEY_WSPOT_ENABLED = "WspotEnabled";

	/** アクセスポイントのSSID */
	public static final String KEY_WSPOT_SSID = "WspotSsid";

	/** アクセスポイントの暗号化パスワード */
	public static final String KEY_WSPOT_PASSWORD = "WspotPassword";

	/** アクセスポイントのチャンネル */
	public static final String KEY_WSPOT_CHANNEL = "WspotChannel";

// -------------------------------------------------- 無線LANインタフェース設定項目

	/** LANネットワークの設定方法 */
	public static final String KEY_WLAN_IP_TYPE = "WlanIpType";

	/** LANのIPアドレス(ip) */
	public static final String KEY_WLAN_IP_ADDRESS = "WlanIpAddress";

	/** LANのサブネットマスク(netmask) */
	public static final String KEY_WLAN_IP_MASK = "WlanIpMask";

	/** LANのデフォルトゲートウェイ(gateway) */
	public static final String KEY_WLAN_IP_GATEWAY = "WlanIpGateway";

	/** LANのDNSサーバ */
	public static final String KEY_WLAN_DNS_SERVER = "WlanDnsServer";

// -------------------------------------------------- モバイルネットワーク設定項目

	/** APNの名前 */
	public static final String KEY_MOBILE_APN_NAME = "MobileApnName";

	/** APNのユーザ名 */
	public static final String KEY_MOBILE_USER_NAME = "MobileUserName";

	/** APNのパスワード */
	public static final String KEY_MOBILE_PASSWORD = "MobilePassword";

// --------------------------------------------------

	/** テーマ */
	public static final String KEY_THEME = "Theme";

	/** ARPiライセンスコード */
	public static final String KEY_LICENSE_CODE = "LicenseCode";


// -------------------------------------------------- システム状態項目のキー

	/** 搭載メモリ容量 */
	public static final String STS_TOTAL_MEMORY = "TotalMemory";

	/** 空きメモリ容量 */
	public static final String STS_FREE_MEMORY = "FreeMemory";

	/** 総ストレージ容量 */
	public static final String STS_TOTAL_STORAGE = "TotalStorage";

	/** 空きストレージ容量 */
	public static final String STS_FREE_STORAGE = "FreeStorage";

	/** システム時刻 */
	public static final String STS_SYS_DATE_TIME = "SysDateTime";

// -------------------------------------------------- 変数

	/** 開発モード */
	private static boolean developmentMode;

	/** システム設定 */
	private static MapParams config = new MapParams();

	/** ARPiノード */
	private static EldalioPiNode node;

	/** VPN接続が使用中か */
	private static boolean vpnEnabled;

	/** ロガー */
	private static final Log logger = LogFactory.getLog(SysRuntime.class);

	/**
	 * 開発モードかどうかを返します。
	 *
	 * @return 開発モードの場合true
	 */
	public static boolean isDevelopmentMode() { return developmentMode; }

	/**
	 * 開発モードを設定します。
	 *
	 * @param developmentMode 開発モードの場合true
	 */
	public static void setDevelopmentMode(boolean developmentMode) {
		// Almost every OS-facing method here reads this flag and returns without touching the
		// system while it is true.
		SysRuntime.developmentMode = developmentMode;
	}

	/**
	 * ARPiノードを取得します。
	 *
	 * @return ARPiノード
	 */
	public static EldalioPiNode getNode() { return node; }

	/**
	 * システム状態を取得します。
	 *
	 * @return システム状態
	 */
	public static MapParams getStatus() {
		// A new map is built on each call, so callers may change it without touching shared state.
		var status = new MapParams();
		// These are JVM heap figures from Runtime, not the physical memory of the device.
		status.setLong(STS_TOTAL_MEMORY, Runtime.getRuntime().totalMemory());
		status.setLong(STS_FREE_MEMORY, Runtime.getRuntime().freeMemory());
		// Storage figures come only from the filesystem that holds the root directory "/".
		File file = new File("/");
		status.setLong(STS_TOTAL_STORAGE, file.getTotalSpace());
		status.setLong(STS_FREE_STORAGE, file.getFreeSpace());
		// Truncation drops the fraction, so the text looks like yyyy-MM-ddTHH:mm:ss; when the
		// seconds are zero, LocalDateTime.toString prints only HH:mm. The clock reads in the JVM
		// default zone, which changeTimeZone may have changed.
		var loacDt = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		status.setString(STS_SYS_DATE_TIME, loacDt.toString());
		return status;
	}

	/**
	 * システム設定を取得します。
	 *
	 * @return システム設定
	 */
	public static MapParams getConfig() { return config; }

	/**
	 * クラウド連携に使用するクラウドクライアントを取得します。
	 * クラウド連携機能が停止している時、このメソッドはnullを返します。
	 *
	 * @return クラウドクライアント
	 */
	public static EldalioCloudClient getCloudClient() {
		// The task exists only after initCloudLinkage found linkage enabled, and stopCloudLinkage
		// clears it, so null here means linkage is off.
		if (cloudLinkTask == null) return null;
		return cloudLinkTask.getCloudClient();
	}

	/**
	 * 初期化します。
	 *
	 * @throws Exception 初期化に失敗した時
	 */
	public static void init() throws Exception {
		// The database path is relative to the process working directory.
		DatabaseManager.init("./database/EldalioPi.db");
		node = new EldalioPiNode();
		// On a fresh install, the in-memory defaults and the node's defaults are written to the
		// database, so the load below reads them back.
		if (! DatabaseManager.isInstalled()) {
			SystemDao.saveConfig(getConfig());
			NodeDao.saveConfig(node.getConfig());
		}
		else {
			// On an existing install, the defaults are dropped so only stored values remain after
			// the load, and only the stored version row is overwritten.
			getConfig().clear();
			// バージョンは更新する
			SystemDao.saveConfig(KEY_VERSION, "1.21.4");
		}
		logger.debug("load app configs.");
		// Stored values replace any defaults still in the map, so the database wins over the
		// static initializer.
		getConfig().putAll(SystemDao.loadConfig());
		// The version is set again in memory, so it holds whatever the load returned.
		getConfig().setString(KEY_VERSION, "1.21.4");
		String lang = getConfig().getString(KEY_LANGUAGE);
		// A missing or empty language keeps the JVM's current default locale and message locale.
		if (lang != null && lang.length() > 0) {
			var locale = Locale.forLanguageTag(lang);
			Locale.setDefault(locale);
			MessageUtils.changeLocale(locale);
			logger.debug("set Language = " + Locale.getDefault().toLanguageTag());
		}
		// The time zone is applied before the cloud task and the node are set up, so their later
		// timestamps use it.
		changeTimeZone(getConfig().getString(KEY_TIME_ZONE));
		// This only creates the task when linkage is enabled; scheduling waits for start.
		initCloudLinkage();
		node.init();
		logger.debug("check licenses.");
		// License checks run last and get the fully loaded settings map.
		LicenseManager.init(getConfig());
	}

	/**
	 * 開始します。
	 *
	 * @throws Exception 開始に失敗した時
	 */
	public static void start() throws Exception {
		// Outside development mode the VPN is marked in use here; nothing in this class sets it
		// back to false.
		if (! isDevelopmentMode()) vpnEnabled = true;
		// SSH is turned off when the setting is absent.
		changeSshStatus(config.getBoolean(KEY_SSH_ENABLED, false));
		bootWifi();
		node.start();
		// A failed cloud start does not abort start: the node keeps running and a status code is
		// reported to it instead.
		try {
			startCloudLinkage();
		}
		catch (Exception e) {
			// クラウド連携開始失敗のステータスを通知する
			node.onStatus(67108864);
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 停止します。
	 */
	public static void stop() {
		// A plain stop passes false to the node.
		stop(false);
	}

	/**
	 * 停止します。
	 * @param needsSecurityPatch セキュリティパッチ必要かどうかを確認するか
	 */
	public static void stop(boolean needsSecurityPatch) {
		// Both steps share one try, so if stopping the cloud link throws, node.stop is skipped;
		// the error is logged and not rethrown.
		try {
			stopCloudLinkage();
			node.stop(needsSecurityPatch);
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

// -------------------------------------------------- Cloudに関係するメソッド

	/** クラウド連携機能の定期実行タスク */
	private static CloudLinkTask cloudLinkTask;

	/** クラウド連携機能のスケジューラ */
	private static ScheduledExecutorService cloudExecutor;

	/**
	 * クラウド連携の機能を初期化します。
	 *
	 * @throws Exception 初期化に失敗した時
	 */
	public static void initCloudLinkage() throws Exception {
		// Both the enabled flag and a positive interval (default 5) are required; with interval 0
		// the task stays null, and start then takes the VPN-off branch.
		boolean cloudEnable = getConfig().getBoolean("CloudLinkEnabled", false);
		if (cloudEnable && 0 < getConfig().getInt("CloudLinkInterval", 5)) {
			cloudLinkTask = new CloudLinkTask();
		}
	}

	/**
	 * クラウド連携の機能を開始します。
	 *
	 * @throws Exception 開始に失敗した時
	 */
	public static void startCloudLinkage() throws Exception {
		// The interval setting is in minutes and the scheduler gets seconds: the default 5 becomes
		// 5 × 60 = 300 seconds, with the first run 10 seconds after start.
		if (cloudLinkTask != null) {
			cloudExecutor = Executors.newSingleThreadScheduledExecutor();
			long period = getConfig().getInt("CloudLinkInterval", 5) * 60L;
			cloudExecutor.scheduleAtFixedRate(cloudLinkTask, 10, period, TimeUnit.SECONDS);
		}
		else {
			// Without linkage, the VPN service is stopped and both credential files are deleted,
			// because a null argument means delete.
			stopVpn();
			setVpnKey(null);
			setVpnCrt(null);
		}
	}

	/**
	 * クラウド連携の機能を停止します。
	 *
	 * @throws Exception 停止に失敗した時
	 */
	public static void stopCloudLinkage() throws Exception {
		// Shutdown waits at most 3 seconds for a running pass, then both fields are cleared
		// anyway; since the task is gone, a later startCloudLinkage without a new initCloudLinkage
		// takes the VPN-off branch.
		if (cloudExecutor != null) {
			cloudExecutor.shutdown();
			cloudExecutor.awaitTermination(3, TimeUnit.SECONDS);
			cloudExecutor = null;
			cloudLinkTask = null;
		}
	}

// --------------------------------------------------

	/**
	 * 無線通信機能の設定を変更します。
	 *
	 * @param enable 有効/無効の指定
	 * @param ssid ネットワークのSSID
	 * @param password パスワード
	 * @param channel 通信チャネル
	 * @throws Exception 動作に失敗した時
	 */
	public static void changeWifiSetting(String enable, String ssid, String password, String channel) throws Exception {
		// The arguments go as an array, so values with spaces stay whole; a null SSID becomes "",
		// and null password and channel fall back to the same "ChangeMe" and "6" the static
		// defaults use.
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		Runtime rt = Runtime.getRuntime();
		rt.exec(new String[]{
			"sudo", "/opt/scripts/manage_wifi.sh",
			enable,
			Objects.toString(ssid, ""),
			Objects.toString(password, "ChangeMe"),
			Objects.toString(channel, "6")
		});
	}

	/**
	 * 無線通信機能を起動します。
	 *
	 * @throws Exception 動作に失敗した時
	 */
	public static void bootWifi() throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		// When the settings file is missing, the init step runs and is waited on, so the boot step
		// finds the file; the boot step itself is not awaited.
		File configFile = new File("/opt/scripts/wifi_settings.conf");
		if (! configFile.isFile()) {
			Runtime rt = Runtime.getRuntime();
			Process p = rt.exec(new String[]{"sudo", "/opt/scripts/manage_wifi.sh", "init"});
			p.waitFor();
		}
		Runtime rt = Runtime.getRuntime();
		rt.exec(new String[]{"sudo", "/opt/scripts/manage_wifi.sh", "boot"});
	}

	/**
	 * SIMカードの設定を変更します。
	 *
	 * @param apnName apn接続名
	 * @param apnUserId apnユーザID
	 * @param apnPassword apnユーザパスワード
	 * @throws Exception 動作に失敗した時
	 */
	public static void changeSimSetting(String apnName, String apnUserId, String apnPassword) throws Exception {
		// Unlike changeWifiSetting, null values are not replaced here before they reach the
		// command array.
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		Runtime rt = Runtime.getRuntime();
		rt.exec(new String[]{
			"sh", "/opt/scripts/setup_air.sh", apnName, apnUserId, apnPassword
		});
	}

	/**
	 * システムの時刻を変更します。
	 *
	 * @param date システムに設定する時刻
	 * @throws Exception 動作に失敗した時
	 */
	public static void changeSystemTime(Date date) throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		Runtime rt = Runtime.getRuntime();
		// The time is formatted in the JVM default time zone, which changeTimeZone sets, so both
		// should agree with the OS zone.
		var sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rt.exec(new String[]{
			"sh", "/opt/scripts/change_current_date.sh",
			sdf.format(date)
		});
	}

	/**
	 * IPアドレスを変更します。
	 *
	 * @param newIpAddress 新しく設定するIPアドレス
	 * @param newSubnetMask 新しく設定するサブネットマスク
	 * @param newGateway 新しく設定するデフォルトゲートウェイ
	 * @param dns 新しく設定するDNSサーバ
	 * @throws IOException IPアドレスの変更に失敗した場合
	 */
	public static void changeIpAddress(String newIpAddress, String newSubnetMask, String newGateway, String dns) throws IOException {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		// String.valueOf turns a null argument into the text "null", and that text is what the
		// script receives.
		String[] cmd = {
			"sh", "/opt/scripts/change_ip_static.sh",
			String.valueOf(newIpAddress), String.valueOf(newSubnetMask),
			String.valueOf(newGateway), String.valueOf(dns)
		};

		Runtime rt = Runtime.getRuntime();
		rt.exec(cmd);
	}

	/**
	 * IPアドレスをDHCPで変更します。
	 *
	 * @throws IOException IPアドレスの変更に失敗した場合
	 */
	public static void changeIpAddressToDhcp() throws IOException {
		if (isDevelopmentMode()) return; // 以降の処理を行わない

		// A single command string is split on whitespace by Runtime.exec.
		String cmd = null;
		cmd = "sh /opt/scripts/change_ip_dhcp.sh";

		Runtime rt = Runtime.getRuntime();
		rt.exec(cmd);
	}

	/**
	 * タイムゾーンを変更します。
	 * @param timeZoneId タイムゾーンID
	 * @throws IOException 動作に失敗した時
	 */
	public static void changeTimeZone(String timeZoneId) throws IOException {

		// A null or empty ID changes nothing and logs nothing.
		if (timeZoneId != null && timeZoneId.length() > 0) {

			// The JVM default changes even in development mode; TimeZone.getTimeZone gives GMT for
			// an ID it does not know.
			TimeZone.setDefault(TimeZone.getTimeZone(timeZoneId));

			// Only outside development mode is the OS zone changed, by pointing /etc/localtime at
			// the matching zoneinfo file.
			if (isDevelopmentMode() == false) {
				Runtime rt = Runtime.getRuntime();
				// 引数を分割させないよう配列で渡す
				rt.exec(new String[]{
					"ln", "-sf", "/usr/share/zoneinfo/" + timeZoneId, "/etc/localtime"
				});
			}

			logger.debug("set TimeZone = " + TimeZone.getDefault().getID()
					+ " time=" + LocalDateTime.now());
		}
	}

	/**
	 * EldalioPiとOSをシャットダウンします。
	 *
	 * @throws Exception 動作に失敗した時
	 */
	public static void shutdownOS() throws Exception {
		// The LCD message is shown and the node is stopped with the security-patch check before
		// the halt command is launched.
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		displayLCD("OS Shutdown");
		stop(true);
		// A single command string is split on whitespace by Runtime.exec.
		String cmd =  "/sbin/shutdown -h now";
		Runtime rt = Runtime.getRuntime();
		rt.exec(cmd);
	}

	/**
	 * EldalioPiとOSを再起動します。
	 *
	 * @throws Exception 動作に失敗した時
	 */
	public static void rebootOS() throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		displayLCD("OS Reboot");
		// The node is stopped the same way as in shutdownOS before the reboot script runs.
		stop(true);
		String cmd =  "/opt/scripts/reboot_os.sh";
		Runtime rt = Runtime.getRuntime();
		rt.exec(cmd);
	}

	/**
	 * SSH接続機能の有効/無効を設定しサービスを開始・停止します。
	 *
	 * @param enabled 有効にする場合true
	 * @throws Exception 動作に失敗した時
	 */
	public static void changeSshStatus(boolean enabled) throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		Runtime rt = Runtime.getRuntime();
		// The script gets two words, disable and stop by default; true switches them to enable and
		// start.
		String cmd1 = "disable";
		String cmd2 = "stop";
		if (enabled) {
			cmd1 = "enable";
			cmd2 = "start";
		}
		logger.debug(String.format("ssh %s %s", cmd1, cmd2));
		rt.exec(new String[]{
			"sh", "/opt/scripts/change_ssh.sh",
			cmd1, cmd2
		});
	}

	/**
	 * コンソールの有効/無効を設定し開始・停止します。
	 *
	 * @param enabled 有効にする場合true
	 * @throws Exception 動作に失敗した時
	 */
	public static void changeConsoleStatus(boolean enabled) throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		
		// Same pattern as changeSshStatus, with the console script instead.
		Runtime rt = Runtime.getRuntime();
		String cmd1 = "disable";
		String cmd2 = "stop";
		if (enabled) {
			cmd1 = "enable";
			cmd2 = "start";
		}
		logger.debug(String.format("console %s %s", cmd1, cmd2));
		rt.exec(new String[]{
			"sh", "/opt/scripts/change_console.sh",
			cmd1, cmd2
		});
	}

	/**
	 * /boot/config_arpi.incを変更します。
	 * @throws Exception 動作に失敗した時
	 */
	public static void changeBootOptions() throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		// Each device that implements IBootConfigChanger adds its parameters, one per line, in the
		// order the node lists its devices; with no such devices the file is written empty.
		var stringBuilder = new StringBuilder();
		for (var dev : getNode().listDevices()) {
			if (dev instanceof IBootConfigChanger chg) {
				for (var param : chg.getConfigParameters()) {
					stringBuilder.append(param).append('\n');
				}
			}
		}
		logger.debug(String.format("boot_options\n%s", stringBuilder.toString()));
		File configFile = new File(BOOT_CONFIG_FILE);
		// The file is overwritten in full; write errors are logged and not thrown, despite the
		// throws clause.
		try (FileWriter fw = new FileWriter(configFile)) {
			fw.write(stringBuilder.toString());
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

// --------------------------------------------------

	/**
	 * OSのコマンドを実行します。
	 * @param command コマンド
	 * @throws Exception 動作に失敗した時
	 */
	public static void executeCommand(String command) throws Exception {
		if (isDevelopmentMode()) return; // 以降の処理を行わない
		var rt = Runtime.getRuntime();
		logger.debug(String.format("exec command\n%s", command));
		// The command is passed to sh as an argument without -c, so sh reads it as the path of a
		// script file to run, not as a command line.
		rt.exec(new String[]{"sh", command});
	}

// -------------------------------------------------- Cloudに関係するメソッド

	/** VPN証明書が設置されるディレクトリ */
	private static final File vpnConfDir = new File("/etc/openvpn");

	/** VPN証明書のキーファイル */
	private static final File vpnKeyFile = new File(vpnConfDir, "client.key");

	/** VPN証明書の証明書ファイル */
	private static final File vpnCrtFile = new File(vpnConfDir, "client.crt");

	/**
	 * VPN接続を開始します。
	 *
	 * @throws IOException VPN接続に失敗した時
	 */
	public static void startVpn() throws IOException {
		// restart brings the service up whether or not it is already running.
		if (! isDevelopmentMode()) {
			Runtime runtime = Runtime.getRuntime();
			runtime.exec("/bin/systemctl restart openvpn");
		}
	}

	/**
	 * VPN接続を停止します。
	 *
	 * @throws IOException VPN切断に失敗した時
	 */
	public static void stopVpn() throws IOException {
		if (! isDevelopmentMode()) {
			Runtime runtime = Runtime.getRuntime();
			runtime.exec("/bin/systemctl stop openvpn");
		}
	}

	/**
	 * VPN接続が使用中かどうかを返します。
	 *
	 * @return 使用中の場合true
	 */
	public static boolean isVpnEnabled() {
		return vpnEnabled;
	}

	/**
	 * クラウド連携機能のVPN接続側のIPアドレスを取得します。
	 *
	 * @return IPアドレス(ないときはnull)
	 * @throws SocketException IPアドレス読み込みに失敗した時
	 */
	public static InetAddress getVpnIpAddress() throws SocketException {
		// Interfaces are scanned until one whose name starts with tun0 gives a non-loopback IPv4
		// address; when none does, null is returned.
		InetAddress iadr = null;
		Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
		while (nics.hasMoreElements() && (iadr == null)) {
			NetworkInterface nic = nics.nextElement();
			// Loopback interfaces are skipped by this empty branch.
			if (nic.isLoopback())  {}
			else if (nic.getName().startsWith("tun0")) {
				Enumeration<InetAddress> adds = nic.getInetAddresses();
				while (adds.hasMoreElements()) {
					InetAddress adr = adds.nextElement();
					if (adr instanceof Inet4Address && (! adr.isLoopbackAddress())) {
						iadr = adr;
						break;
					}
				}
			}
		}
		return iadr;
	}

	/**
	 * VPN秘密鍵ファイルが存在するかどうかを返す。
	 */
	public static boolean isVpnKeyExists() {
		// A file that exists but is zero length counts as missing.
		return vpnKeyFile.exists() && vpnKeyFile.length() > 0;
	}

	/**
	 * VPN証明書ファイルが存在するかどうかを返す。
	 */
	public static boolean isVpnCrtExists() {
		return vpnCrtFile.exists() && vpnCrtFile.length() > 0;
	}

	/**
	 * VPN秘密鍵ファイルを更新します。
	 * @param key VPN秘密鍵
	 */
	public static void setVpnKey(String key) throws IOException {
		// When the directory does not exist, nothing is written or deleted and no error is raised.
		if (! vpnConfDir.exists()) return;
		File file = new File(vpnConfDir, "client.key");
		// null means delete; startCloudLinkage uses this to remove the key when linkage is off.
		if (key == null) {
			if (file.exists()) file.delete();
		}
		else {
			FileWriter writer = null;
			try {
				// FileWriter replaces any earlier content and uses the platform default charset.
				writer = new FileWriter(file);
				writer.write(key);
			}
			finally {
				try { writer.close(); }
				catch (Exception e) {}
			}
		}
	}

	/**
	 * VPN証明書ファイルを更新します。
	 * @param crt VPN証明書
	 */
	public static void setVpnCrt(String crt) throws IOException {
		// Same rules as setVpnKey, applied to the certificate file.
		if (! vpnConfDir.exists()) return;
		File file = new File(vpnConfDir, "client.crt");
		if (crt == null) {
			if (file.exists()) file.delete();
		}
		else {
			FileWriter writer = null;
			try {
				writer = new FileWriter(file);
				writer.write(crt);
			}
			finally {
				try { writer.close(); }
				catch (Exception e) {}
			}
		}
	}

	/** 公開鍵の指数 */
	private static final String PUBLIC_EXPONENT = "65537";

	/**
	 * ライセンス認証で使用する公開鍵のModulusを取得します。
	 *
	 * @return 公開鍵のModulus(常にnull)
	 */
	public static String getLicenseModulus() {
		return null;
	}

	/** ARPiのVPNノードタイプ */
	private static final String VAL_CLOUD_NODE_TYPE = "EldalioPi";

	/**
	 * EldalioCloudに登録するノードタイプを取得します。
	 *
	 * @return ノードタイプ
	 */
	public static String getCloudNodeType() {
		return VAL_CLOUD_NODE_TYPE;
	}

	/**
	 * LCDデバイスに文字列を表示します。
	 *
	 * @param lines 表示する文字列
	 */
	private static void displayLCD(String... lines) {
		// Every LCD device gets the same lines; with none attached this does nothing.
		for (IDevice dev : getNode().listDevices()) {
			if (dev instanceof ILcdDevice) {
				((ILcdDevice) dev).displayStrings(lines);
			}
		}
	}

// -------------------------------------------------- その他

	/** システム設定のうち編集必須項目のキー */
	private static final String[] SYS_FIX_KEYS = {
		KEY_VERSION, KEY_ADMIN_PASSWORD,
		KEY_LAN_IP_TYPE, KEY_LAN_IP_ADDRESS,
		KEY_LAN_DNS_SERVER, KEY_LAN_IP_GATEWAY,
		KEY_LAN_IP_MASK,
		KEY_WSPOT_ENABLED, KEY_WSPOT_SSID, KEY_WSPOT_PASSWORD,
		KEY_WSPOT_CHANNEL,
		KEY_WLAN_IP_TYPE, KEY_WLAN_IP_ADDRESS,
		KEY_WLAN_DNS_SERVER, KEY_WLAN_IP_GATEWAY,
		KEY_LAN_IP_MASK, KEY_MOBILE_APN_NAME, KEY_MOBILE_USER_NAME,
		KEY_MOBILE_PASSWORD,
		"CloudUrl"
	};

	/**
	 * システム設定のうち編集必須項目のキーの一覧を返します。
	 *
	 * @return システム設定の編集必須項目のキーの一覧
	 */
	public static List<String> getSysFixKeys() {
		// Arrays.asList gives a fixed-size view backed by the shared array: add and remove throw,
		// and set would change the array for every caller.
		return Arrays.asList(SYS_FIX_KEYS);
	}


	/** UECSノード設定のうち編集必須項目のキー */
	private static final String[] NODE_FIX_KEYS = {
		"UecsId", "UecsVersion", "Vendor", "BroadcastAddress",
	};

	/**
	 * ARPiノード設定のうち編集必須項目のキーの一覧を返します。
	 *
	 * @return ARPiノード設定の編集必須項目のキーの一覧
	 */
	public static List<String> getNodeFixKeys() {
		// Same fixed-size, array-backed view as getSysFixKeys.
		return Arrays.asList(NODE_FIX_KEYS);
	}

// -------------------------------------------------- eldalio-pi jarの更新機能

	/** eldalio-pi jarのファイルのディレクトリ */
	private static final File arpiJarDir = new File("/opt/eldalio-pi");

	/** eldalio-pi jarのファイル(テンポラリ) */
	private static final File arpiJarTmpFile = new File(arpiJarDir, "eldalio-pi-tmp.jar");

	/** eldalio-pi jarのファイル(新) */
	private static final File arpiJarNewFile = new File(arpiJarDir, "eldalio-pi-new.jar");

	/** eldalio-pi jarのチェッカー */
	private static final EldalioPiJarChecker arpiJarChecker = new EldalioPiJarChecker();

	/** eldalio-pi jarのフィンガープリントを取得する */
	private static final EldalioPiJarFp arpiJarFp = new EldalioPiJarFp();

	/**
	 * eldalio-pi jarのファイル(テンポラリ)を取得します。
	 * @return eldalio-pi jarのファイル(テンポラリ)
	 */
	public static File getArpiJarTmp() throws Exception {
		// The directory is created when missing, and a failure raises IOException; the temporary
		// file itself is not created here.
		if (! arpiJarDir.exists()) {
			if (! arpiJarDir.mkdirs()) {
				throw new IOException("Cannot mkdir: " + arpiJarDir.getAbsolutePath());
			}
		}
		return arpiJarTmpFile;
	}

	/**
	 * テンポラリになっているアップデートファイルの健全性を確認して、
	 * うまくいったらフィンガープリントを取得します。
	 *
	 * @return フィンガープリント
	 * @throws Exception 検査に失敗した時
	 */
	public static String validateArpiJarTmp() throws Exception {
		// Failed checks give null here, not an exception.
		return validateArpiJar(arpiJarTmpFile);
	}

	/**
	 * アップデートファイルの健全性を確認して、
	 * うまくいったらフィンガープリントを取得します。
	 *
	 * @return フィンガープリント
	 * @throws Exception 検査に失敗した時
	 */
	public static String validateArpiJarNew() throws Exception {
		return validateArpiJar(arpiJarNewFile);
	}

	/**
	 * eldalio-pi-tmp.jarをarsprout-pi-new.jarに変更します。
	 */
	public static void applyArpiJarNew() throws Exception {
		// An earlier new jar is replaced; if the temporary jar is missing, Files.move throws.
		Files.move(arpiJarTmpFile.toPath(), arpiJarNewFile.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * テンポラリファイルを削除します。
	 */
	public static void deleteArpiJarTmp() throws Exception {
		// A missing file counts as success; only a failed delete throws.
		deleteJar(arpiJarTmpFile);
	}

	/**
	 * 更新ファイルを削除します。
	 */
	public static void deleteArpiJarNew() throws Exception {
		deleteJar(arpiJarNewFile);
	}

	/**
	 * アップデートファイルの健全性を確認して、
	 * うまくいったらフィンガープリントを取得します。
	 *
	 * @return フィンガープリント
	 * @throws Exception 検査に失敗した時
	 */
	private static String validateArpiJar(File arpiJarFile) throws Exception {
		// Each failed check returns null: no file, no readable required version, a missing or
		// unparsable ARPI_VERSION, or a running version that is lower. For example, required
		// 1.21.0 with ARPI_VERSION 1.21.4 passes, so a fingerprint is returned.
		if (! arpiJarFile.exists()) return null;
		// JARファイルの構造が正しい
		Version reqFwVersion = arpiJarChecker.getRequiredFwVersion(arpiJarFile);
		if (reqFwVersion == null) return null;
		// JARの対象となっているファームバージョンをパスしている
		Version actVersion = Version.of(System.getenv("ARPI_VERSION"));
		if (actVersion == null) return null;
		if (! actVersion.ge(reqFwVersion)) return null;
		// フィンガープリントを取得
		return arpiJarFp.calc(arpiJarFile);
	}

	/**
	 * JARファイルを削除します。
	 *
	 * @param arpiJarFile 削除するJARファイル
	 */
	private static void deleteJar(File arpiJarFile) throws IOException {
		// An absent file is treated as already deleted.
		if (! arpiJarFile.exists()) return;
		if (! arpiJarFile.delete()) {
			throw new IOException("Cannot delete: " + arpiJarFile.getAbsolutePath());
		}
	}

// -------------------------------------------------- Constructors

	/** デフォルトコンストラクタ */
	private SysRuntime() {}

// --------------------------------------------------

	static {
		// Static initializers run in textual order when the class loads, so the message resource
		// is registered before the defaults below are set.
		MessageUtils.addResource("MessageUtils");
	}

	static {
		// These defaults last only for a fresh install, since init clears them otherwise; keys not
		// set here, such as SshEnabled or CloudLinkEnabled, fall back to the defaults given at
		// each getter call.
		config.setString(KEY_SYS_NAME, "Eldalio Pi Node");
		config.setString(KEY_VERSION, "1.21.4");
		config.setString(KEY_ADMIN_PASSWORD, "admin");
		config.setString(KEY_AUTH_METHOD, "password");
		config.setString(KEY_LANGUAGE, "ja");
		config.setString(KEY_TIME_ZONE, "Asia/Tokyo");
		config.setString(KEY_LAN_IP_TYPE, "static");
		config.setString(KEY_LAN_IP_ADDRESS, "192.168.1.70");
		config.setString(KEY_LAN_DNS_SERVER, "192.168.1.1");
		config.setString(KEY_LAN_IP_GATEWAY, "192.168.1.1");
		config.setString(KEY_LAN_IP_MASK, "255.255.255.0");
		config.setString(KEY_WSPOT_ENABLED, "true");
		config.setString(KEY_WSPOT_SSID, "");
		config.setString(KEY_WSPOT_PASSWORD, "ChangeMe");
		config.setString(KEY_WSPOT_CHANNEL, "6");
		config.setString(KEY_WLAN_IP_TYPE, "dhcp");
		config.setString(KEY_WLAN_IP_MASK, "255.255.255.0");
		config.setString("CloudUrl",
				"https://cloud.vendor.example/app/arpi");
	}

	/** OS互換環境ブートオプション設定ファイル */
	private static final String BOOT_CONFIG_FILE = "/boot/config_arpi.inc";

}
