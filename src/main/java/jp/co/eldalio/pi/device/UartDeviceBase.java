/*
 * Base for devices that talk over a serial port shared by port id: a static map holds one client
 * per SerialPortId, so several devices on the same port share one connection. onStart creates the
 * client for the first device on a port, opens it while no listener is attached, and adds the
 * device as a listener. onStop removes the device and, once no listeners remain, closes the client
 * and drops it from the map. The client built here, both at start and on reconnect, is
 * UartClientJscImpl.
 */
package jp.co.eldalio.pi.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UartDeviceBase extends AbstractDevice implements IUartPortListener {
	/** Gnu.io */
	public static final String TYPE_GNUIO = "GnuIO";
	/** Pi4j */
	public static final String TYPE_PI4J = "Pi4J";
	/** JSC */
	public static final String TYPE_JSC = "JSC";
	/** config key : シリアルポートID */
	public static final String KEY_SERIAL_PORT_ID = "SerialPortId";
	/** config key : シリアルポートスピード */
	public static final String KEY_SERIAL_PORT_SPEED = "SerialPortSpeed";
	/** config key : シリアルデータ長 */
	public static final String KEY_SERIAL_DATABITS = "SerialDataBits";
	/** config key : シリアルストップビット */
	public static final String KEY_SERIAL_STOPBITS = "SerialStopBits";
	/** config key : シリアルパリティ */
	public static final String KEY_SERIAL_PARITY = "SerialParity";
	/** config key : シリアルフロー制御 */
	public static final String KEY_SERIAL_FLOWCONTROL = "SerialFlowControl";
	/** config key : クライアントタイプ */
	public static final String KEY_CLIENT_TYPE = "ClientType";
	/** 接続フラグ */
	private boolean isEnabled = false;
	/** 共有シリアルポートリスト */
	private static Map<String, IUartPortClient> clientMap = new HashMap<String, IUartPortClient>();

	/**
	 * Key into the shared client map for start, stop, send and reconnect; it is set in onInit.
	 */
	private String serialPortId;

	/**
	 * コンストラクタ
	 */
	public UartDeviceBase(Long deviceId) {
		super(deviceId);
		// Defaults are written in the constructor, so they hold unless the configuration is
		// changed afterwards.
		getConfig().setString(KEY_CLIENT_TYPE, TYPE_JSC);
		getConfig().setString(KEY_SERIAL_PORT_ID, "/dev/ttyS0");
		getConfig().setInt(KEY_SERIAL_PORT_SPEED, 9600);
	}

	/**
	 * 初期化処理
	 */
	@Override
	protected void onInit() throws Exception {
		// Read once, so changing the configured port id later does not move this device to another
		// client.
		serialPortId = getConfig().getString(KEY_SERIAL_PORT_ID);
	}

	/**
	 * スタート処理
	 */
	@Override
	protected void onStart() throws Exception {
     	IUartPortClient serialPortClient =clientMap.get(serialPortId);
		if (serialPortClient == null) {
			serialPortClient = new UartClientJscImpl();
			serialPortClient.init(getConfig());

			clientMap.put(serialPortId, serialPortClient);
		}
		if (serialPortClient != null) {
			// Opens only while no device listens, so a second device on /dev/ttyS0 finds one
			// listener and reuses the already open port.
			if (serialPortClient.getListenerCount() == 0) {
				serialPortClient.open();
			}
			serialPortClient.addListener(this);
		}
	}

	/**
	 * 停止処理
	 */
	@Override
	protected void onStop() throws Exception {
     	IUartPortClient serialPortClient =clientMap.get(serialPortId);
		if (serialPortClient != null) {
			serialPortClient.removeListener(this);

			// When the last listener leaves, the port is closed and the entry is removed, so the
			// next start builds a fresh client.
			if (serialPortClient.getListenerCount() == 0) {
				serialPortClient.close();

				clientMap.remove(serialPortId);
			}
		}
	}

    /**
     * シリアルクライアントを取得します。
     * @return シリアルクライアント
     */
    public IUartPortClient getSerialPortClient() {
    	return clientMap.get(serialPortId);
    }

	/**
	 * データ送信処理
	 * @param data 送信データ
	 * @throws Exception
	 */
	public void sendData(byte[] data) throws Exception {
     	// Does nothing if no client exists, e.g. before onStart or after the last device stopped.
     	IUartPortClient serialPortClient =clientMap.get(serialPortId);
		if (serialPortClient != null) {
			serialPortClient.sendData(data);
		}
	}

	/**
	 * 再接続処理
	 * @throws Exception
	 */
	public void reconnect() throws Exception {
     	IUartPortClient serialPortClient =clientMap.get(serialPortId);
		if (serialPortClient != null) {
			// The listeners are saved before removal so that the same devices are attached to the
			// replacement client, which is initialised from this device's configuration.
			List<IUartPortListener> listeners = serialPortClient.getListeners();
			serialPortClient.removeAllListeners();
			serialPortClient.close();

			serialPortClient = new UartClientJscImpl();
			serialPortClient.init(getConfig());
			// Listeners are attached before open, so data arriving right after opening reaches
			// them.
			listeners.forEach(serialPortClient::addListener);
			clientMap.put(serialPortId, serialPortClient);

			// open
			serialPortClient.open();
		}
	}
}
