/*
 * Drives an SDI-12 bus over a UART: it configures the serial link, builds one SDI12EndDevice per
 * configured address in onInit, identifies each sensor and registers its data ports in onStart,
 * and runs a timer that calls every end device's measure each SenseInterval seconds. All bus
 * traffic goes through executeSDI12Command, which sends one request and blocks on commandLock
 * until dataReceived has collected a CR-LF terminated reply and handed it to the active command.
 * The receive buffer, its index and the CR/LF flags are shared between those two methods and only
 * touched while holding commandLock. executeCommand exposes search, list and changeAddress actions
 * on top of the same path.
 */
package jp.co.eldalio.pi.device.sdi12;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

/**
 * SDI-12 マスターデバイス。
 */
public class SDI12CoordinatorDevice extends UartDeviceBase {
	private static final String KEY_END_DEVICES = "EndDevices";
	private static final String KEY_RESPONSE_MODE = "ResponseMode";
	private static final String KEY_CRC_MODE = "CrcMode";
	private static final String KEY_DEBUG_MODE = "DebugMode";

	/** action名：センサー検出 */
	private static final String CMD_SEARCH = "search";
	/** action名：センサーリスト取得 */
	private static final String CMD_LIST = "list";
	/** action名：アドレス変更 */
	private static final String CMD_CHANGE_ADDRESS = "changeAddress";

	/** パラメータ キー名：アドレス */
	private static final String PARAM_ADDRESS = "address";
	private static final String PARAM_NEW_ADDRESS = "newAddress";
	/** パラメータ キー名：エンドデバイス */
	private static final String PARAM_END_DEVICE = "endDevice";

	private static final Log LOGGER = LogFactory.getLog(SDI12CoordinatorDevice.class);

	/** データ受信用バッファ */
	private byte[] receiveBuffer = new byte[100];
	/** 受信バッファのindex */
	private int readIndex;
	/** 受信バッファにCRを受信 */
	private boolean receiveCR;
	/** 受信バッファにLFを受信 */
	private boolean receiveLF;
	/** コマンド送受信の同期用ロック */
	private Object commandLock = new Object();
	/** 応答待ちのコマンド */
	private SDI12Command activeCommand;

	/** エンドデバイス */
	private List<SDI12EndDevice> endDevices;
	/** インターバルタイマー */
	private ScheduledExecutorService executorService;

	/** 短縮応答モードか */
	private boolean shortMode;
	/** CRCモードか */
	private boolean crcMode;
	/** デバッグモード */
	private boolean debugMode;

	/**
	 * コンストラクタ。
	 */
	public SDI12CoordinatorDevice(Long deviceId) {
		super(deviceId);
		MapParams conf = getConfig();
		// 初期値設定
		conf.setString("SerialPortId", "/dev/ttyUSB0");
		// 1200 baud, 7 data bits, even parity and 1 stop bit is the standard SDI-12 serial
		// framing.
		conf.setInt("SerialPortSpeed", 1200);
		conf.setInt("SerialDataBits", 7);
		conf.setInt("SerialStopBits", 1);
		conf.setString("SerialParity", "even");
		conf.setString("SerialFlowControl", "none");
		conf.setInt("SenseInterval", 10);
		// JSON array of sensor address strings, read by onInit; empty means no end devices and no
		// sense timer.
		conf.setString(KEY_END_DEVICES, "[]");
		conf.setBoolean(KEY_DEBUG_MODE, false);
		conf.setBoolean(KEY_CRC_MODE, true);
	}

	@Override
	public MapParams executeCommand(MapParams params) throws DeviceException {
		// An unknown or missing action matches no case and returns an empty response with no
		// "result" key.
		String command = params.getString("command", "");
		MapParams response = new MapParams();

		try {
			switch (command) {
			case CMD_SEARCH: {
				// センサー検出
				String address = params.getString(PARAM_ADDRESS, "0");
				// Address defaults to "0" when the caller gives none.
				SendIdentificationCommand idtCmd = new SendIdentificationCommand(address);
				executeSDI12Command(idtCmd);

				// Built with no coordinator only to carry identification data into JSON;
				// BeanUtils.copyProperties copies the matching vendor, model, version and serial
				// properties from the command.
				SDI12EndDevice ed = new SDI12EndDevice(null, address, crcMode);
				BeanUtils.copyProperties(idtCmd, ed);
				response.put(PARAM_END_DEVICE, (new ObjectMapper()).writeValueAsString(ed));
				response.setString("result", "ok");
				break;
			}
			case CMD_LIST: {
				// センサーリスト取得
				response.put(PARAM_END_DEVICE, (new ObjectMapper()).writeValueAsString(endDevices));
				// Returns the end devices built in onInit; their coordinator and data ports are
				// left out of the JSON by @JsonIgnore.
				response.setString("result", "ok");
				break;
			}
			case CMD_CHANGE_ADDRESS: {
				// アドレス変更
				String address = params.getString(PARAM_ADDRESS, "");
				String newAddress = params.getString(PARAM_NEW_ADDRESS, "");
				// Both addresses are required; a missing one returns "ng" without touching the
				// bus.
				if (address.isEmpty() || newAddress.isEmpty()) {
					response.setString("result", "ng");
					break;
				}
				ChangeAddressCommand chgCmd = new ChangeAddressCommand(address, newAddress);
				executeSDI12Command(chgCmd);
				response.setString("result", "ok");
				break;
			}
			}
		} catch (Exception e) {
			// Any failure, including a bus timeout, is logged and reported as "ng" rather than
			// thrown.
			response.setString("result", "ng");
			LOGGER.warn(e.getMessage(), e);
		}
		return response;
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		debugMode = getConfig().getBoolean(KEY_DEBUG_MODE, false);
		crcMode = getConfig().getBoolean(KEY_CRC_MODE, true);

		endDevices = new ArrayList<>();
		String edIds = getConfig().getString(KEY_END_DEVICES, "[]");
		try {
			// A malformed EndDevices value fails before the loop, so the list stays empty and only
			// a warning is logged.
			String[] edList = new ObjectMapper().readValue(edIds, new TypeReference<String[]>() {
			});
			for (String id : edList) {
				SDI12EndDevice endDevice = new SDI12EndDevice(this, id, crcMode);
				this.endDevices.add(endDevice);
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		}

		// ResponseMode is not set in the constructor, so short mode applies unless configuration
		// sets another value.
		shortMode = getConfig().getString(KEY_RESPONSE_MODE, "short").equals("short");
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();

		// Ports are rebuilt on each start; each end device's init talks to its sensor, so this
		// step blocks on the bus for every configured address.
		clearPorts();
		for (SDI12EndDevice ed : this.endDevices) {
			ed.init();
			// Devices whose init failed have no ports and are skipped here.
			if (ed.getDataPorts().size() > 0) {
				addPort(ed.getDataPorts().toArray(new IDataPort[] {}));
			}
		}

		// センスタイマー初期化
		if (executorService == null && endDevices.size() > 0) {
			// Created only once per start cycle and only when there are end devices; onStop nulls
			// it so the next start creates a new one.
			executorService = Executors.newSingleThreadScheduledExecutor();
			// A SenseInterval of 0 or less leaves the executor created but nothing scheduled, so
			// no periodic measurement runs.
			int period = getConfig().getInt("SenseInterval", 0);
			if (period > 0) {
				// Runs at once, then every period seconds on the single timer thread, so
				// measurement cycles never overlap.
				executorService.scheduleAtFixedRate(() -> {
					try {
						for (SDI12EndDevice ed : endDevices) {
							ed.measure();
						}

						// Reached only if every device's measure returned; failures inside measure
						// are handled there, so only other exceptions reach notifyException.
						setState(0);
					} catch (Exception e) {
						notifyException(e);
					}
				}, 0, period, TimeUnit.SECONDS);
			}
		}
	}

	@Override
	protected void onStop() throws Exception {
		// センスタイマー終了
		if (executorService != null) {
			executorService.shutdown();
			// Waits up to 3 seconds for a running measurement cycle; a cycle still blocked on the
			// bus may outlast this wait.
			executorService.awaitTermination(3, TimeUnit.SECONDS);
			executorService = null;
		}

		super.onStop();
	}

	@Override
	public void dataReceived(byte[] data) {
		// Shares the lock with executeSDI12Command so buffer state and activeCommand cannot change
		// between a send and its reply.
		synchronized (commandLock) {
			if (debugMode || LOGGER.isDebugEnabled()) {
				LOGGER.info("received=[" + BytesUtils.toHexString(data) + "]");
			}

			// CR and LF are detected anywhere in the chunk and across chunks, and the flags stay
			// set until reset.
			for (byte b : data) {
				switch (b) {
				case '\n':
					receiveLF = true;
					break;
				case '\r':
					receiveCR = true;
					break;
				}
			}

			// バッファオーバーフロー
			if (readIndex + data.length > receiveBuffer.length) {
				// リセット
				reset();
				// Waking the waiter with no completed command makes executeSDI12Command throw its
				// timeout at once instead of waiting the full timeout.
				commandLock.notifyAll();
				return;
			}

			// バッファ追加
			System.arraycopy(data, 0, this.receiveBuffer, readIndex, data.length);
			// readIndex is the number of bytes buffered since the last reset; the check above
			// keeps it at or below 100.
			readIndex += data.length;

			// 受信文字列の終端を判定
			if (receiveCR && receiveLF) {
				// 受信文字列の解釈
				if (activeCommand != null) {
					// 末尾のCRLFを除いて応答に設定
					activeCommand.setResponse(Arrays.copyOf(receiveBuffer, readIndex - 2));
					// Drops the last two bytes as the CR-LF; for example "0+1.5\r\n" (7 bytes)
					// becomes a 5-byte response "0+1.5". Bytes that arrive with no active command
					// are discarded at the line end.
					activeCommand.setCompleted(true);
				}

				reset();
				commandLock.notifyAll();
				// Cleared after notifying so bytes after this reply are not attached to a finished
				// command.
				activeCommand = null;
			}
		}
	}

	/**
	 * SDI-12コマンドを実行する。
	 * @param command コマンド
	 * @throws SDI12Exception SDI-12関連例外
	 */
	public synchronized void executeSDI12Command(final SDI12Command command) throws SDI12Exception {
		// Synchronized on the device so requests from the timer thread and from executeCommand are
		// sent one at a time.
		command.setShortResponse(shortMode);
		try {
			// ブレーク信号を送信してから通信を開始
			getSerialPortClient().sendBreak(12);
			Thread.sleep(9);

			synchronized (commandLock) {
				// Buffer reset and activeCommand are set inside the lock before sending, so a fast
				// reply cannot be dropped or land in stale data.
				reset();
				activeCommand = command;
				// コマンド送信
				if (debugMode || LOGGER.isDebugEnabled()) {
					LOGGER.info("send=[" + BytesUtils.toHexString(command.toBytes()) + "]");
				}
				sendData(command.toBytes());

				// 受信待ち
				while (!command.isCompleted()) {
					// wait releases commandLock so dataReceived can run; any wake-up with the
					// command still incomplete, whether timeout, overflow or spurious, ends in a
					// timeout exception.
					commandLock.wait(command.getTimeout());
					// タイムアウト
					if (!command.isCompleted()) {
						activeCommand = null;
						throw new SDI12Exception("time out.");
					}
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("response=[" + BytesUtils.toHexString(command.getResponse()) + "]["
						+ BytesUtils.toString(command.getResponse(), SDI12Command.CHARSET) + "]");
			}

		} catch (Exception e) {
			// Every failure, including the timeout thrown above and interruption, clears the
			// receive state and is rewrapped as an SDI12Exception.
			reset();
			throw new SDI12Exception(e);
		}
	}

	/**
	 * Only the index and flags are cleared; old bytes stay in the array and are overwritten by the
	 * next reply.
	 */
	private void reset() {
		readIndex = 0;
		receiveCR = false;
		receiveLF = false;
	}

	/**
	 * Manual run against a serial port named "COM3" with sensors at addresses 1, 2 and 3,
	 * measuring for 36 seconds before stopping.
	 */
	public static final void main(String[] args) throws Exception {
		System.out.println("start");

		SysRuntime.setDevelopmentMode(true);
		SDI12CoordinatorDevice device = new SDI12CoordinatorDevice(0L);
		device.getConfig().setString("SerialPortId", "COM3");
		device.getConfig().setString(KEY_END_DEVICES, "[\"1\",\"2\",\"3\"]");
		device.init();
		device.onStart();

		Thread.sleep(36000L);
		device.onStop();
		System.out.println("stop");
	}
}
