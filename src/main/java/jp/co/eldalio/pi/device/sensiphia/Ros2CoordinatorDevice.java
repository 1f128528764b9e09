/*
 * Runs a serial bus of end devices. onInit turns a JSON array of addresses into Ros2EndDevice
 * objects, and onStart initialises them, registers their data ports and schedules repeated
 * measurement on one thread. executeCommand handles the search, list and changeAddress requests.
 * All traffic goes through executeRos2Command, which sends a frame and waits on commandLock until
 * dataReceived, on the receiving side, has fed the bytes into activeCommand and sent a notify.
 * activeCommand is the state the two sides share, and the synchronized method keeps one exchange
 * in flight.
 */
package jp.co.eldalio.pi.device.sensiphia;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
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

public class Ros2CoordinatorDevice extends UartDeviceBase {

	private static final String KEY_END_DEVICES = "EndDevices";

	private static final String CMD_SEARCH = "search";
	private static final String CMD_LIST = "list";
	private static final String CMD_CHANGE_ADDRESS = "changeAddress";

	private static final String PARAM_ADDRESS = "address";
	private static final String PARAM_NEW_ADDRESS = "newAddress";
	private static final String PARAM_END_DEVICE = "endDevice";
	private static final String PARAM_TERMINATOR = "terminator";

	private static final Log LOGGER = LogFactory.getLog(Ros2CoordinatorDevice.class);

	/** Executer */
	private ScheduledExecutorService executorService;

	/** エンドデバイスリスト */
	private List<Ros2EndDevice> endDevices;

	/** コマンド待ちロックオブジェクト */
	private Object commandLock = new Object();

	/** コマンド実行中データ */
	private Ros2Command activeCommand;

	/**
	 * constructor
	 * 
	 * @param deviceId
	 */
	public Ros2CoordinatorDevice(Long deviceId) {
		super(deviceId);
		MapParams conf = getConfig();
		// 通信設定
		conf.setString("SerialPortId", "/dev/ttyUSB0");
		conf.setInt("SerialPortSpeed", 9600);
		conf.setInt("SerialDataBits", 8);
		conf.setInt("SerialStopBits", 1);
		conf.setString("SerialParity", "none");
		conf.setString("SerialFlowControl", "none");
		// 基板構成
		conf.setInt("SenseInterval", 10);
		// A JSON int array of node addresses: "[1,2]" creates end devices at addresses 1 and 2.
		conf.setString(KEY_END_DEVICES, "[]");
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		endDevices = new ArrayList<>();
		// エンドデバイス設定を取得
		String edIds = getConfig().getString(KEY_END_DEVICES, "[]");
		try {
			int[] edList = new ObjectMapper().readValue(edIds, new TypeReference<int[]>() {
			});
			for (int id : edList) {
				Ros2EndDevice endDevice = new Ros2EndDevice(this, id);
				endDevices.add(endDevice);
			}
		} catch (Exception e) {
			// A malformed array fails inside readValue before the loop runs, which leaves
			// endDevices empty, so onStart creates no executor.
			LOGGER.warn(e.getMessage(), e);
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
		// 端子を全削除
		clearPorts();
		// エンドデバイス初期化
		for (Ros2EndDevice ed : endDevices) {
			// 初期化
			ed.init();
			// 端子を追加
			if (!ed.getDataPorts().isEmpty()) {
				// If an end device's init throws, onStart stops there, and later devices are
				// neither initialised nor added, with no executor scheduled.
				addPort(ed.getDataPorts().toArray(new IDataPort[0]));
			}
		}
		// 計測用ExecutorService
		if (executorService == null && !endDevices.isEmpty()) {
			// Created only once: onStop sets it back to null so that a restart builds a new one.
			executorService = Executors.newSingleThreadScheduledExecutor();
			int period = getConfig().getInt("SenseInterval", 0);
			if (period > 0) {
				// The task catches everything itself, so one failed round does not cancel later
				// runs. A failure at one device skips the remaining devices for that round.
				executorService.scheduleAtFixedRate(() -> {
					try {
						// 測定処理
						for (Ros2EndDevice ed : endDevices) {
							ed.measure();
						}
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
		// 監視ExecutorServiceを停止
		if (executorService != null) {
			executorService.shutdown();
			// Waits up to three seconds; a round still running after that is not interrupted here.
			executorService.awaitTermination(3, TimeUnit.SECONDS);
			executorService = null;
		}
		super.onStop();
	}

	@Override
	public MapParams executeCommand(final MapParams params) throws DeviceException {
		// An unknown command matches no case and returns an empty response with no result key.
		String command = params.getString("command", "");
		MapParams response = new MapParams();
		try {
			switch (command) {
			case CMD_SEARCH:
				// エンドデバイス検索
				int address = params.getInt(PARAM_ADDRESS, 1);
				// IDコマンドを送信
				ReadIdentificationCommand idCmd = new ReadIdentificationCommand(address);
				// Default address 1. This throws on timeout, so no end device is built for a
				// silent address.
				executeRos2Command(idCmd);

				// 終端抵抗
				// エンドデバイス作成
				Ros2EndDevice ed = new Ros2EndDevice(this, address);
				// A temporary device is made only to be serialised and is never added to
				// endDevices.
				ed.readTerminator();
				// ID情報をエンドデバイスにコピー
				BeanUtils.copyProperties(idCmd, ed);
				// BeanUtils has already copied every readable property of idCmd that has a
				// matching setter on ed: address, the three version words and serialNo.
				response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(ed));
				response.setString("result", "ok");
				break;
			case CMD_LIST:
				// エンドデバイスリスト取得
				response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(endDevices));
				response.setString("result", "ok");
				break;
			case CMD_CHANGE_ADDRESS:
				// アドレスを変更
				int address2 = params.getInt(PARAM_ADDRESS, 0);
				int newAddress = params.getInt(PARAM_NEW_ADDRESS, 0);
				int terminator = params.getInt(PARAM_TERMINATOR, 0);
				// Example: address 3, terminator 2 sends nothing and gives ng. Address 3,
				// terminator 1, newAddress 0 writes the terminator yet still gives ng, because no
				// address change follows.
				boolean valid = address2 > 0;
				// 終端抵抗を変更
				if (valid && 0 <= terminator && terminator <= 1) {
					// ChangeTerminatorCommandを送信
					ChangeTerminatorCommand chgCmd = new ChangeTerminatorCommand(address2, terminator);
					// Both frames go to address2, with the terminator written before the address
					// change.
					executeRos2Command(chgCmd);
				} else {
					valid = false;
				}
				// アドレスを変更
				if (valid && newAddress > 0) {
					// ChangeAddressCommandを送信
					ChangeAddressCommand chgCmd = new ChangeAddressCommand(address2, newAddress);
					executeRos2Command(chgCmd);
				} else {
					valid = false;
				}
				// 正常
				if (valid) {
					response.setString("result", "ok");
				} else {
					response.setString("result", "ng");
				}
				break;
			}
		} catch (Exception e) {
			// Timeouts, Modbus errors and serialisation failures all end here as ng, with the
			// details only logged.
			response.setString("result", "ng");
			LOGGER.warn(e.getMessage(), e);
		}
		return response;
	}

	/**
	 * コマンドを実行
	 * 
	 * @param command
	 * @throws Ros2Exception
	 */
	protected synchronized void executeRos2Command(Ros2Command command) throws Ros2Exception {
		try {
			// 実行中のコマンドとして保持する
			activeCommand = command;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("command=[" + BytesUtils.toHexString(command.toBytes()) + "]");
			}
			// Sleeping 10 ms before sending and after completion keeps a gap between consecutive
			// frames.
			synchronized (commandLock) {
				// 少し待機してから送信する
				Thread.sleep(10);
				sendData(command.toBytes());
				// 終了待ち
				while (!command.isCompleted()) {
					// 設定されたタイムアウト時間待機しても完了しない場合は
					// ここから抜けてタイムアウトとする
					commandLock.wait(command.getTimeout());
					// wait() releases commandLock so dataReceived can run. Any wake-up without
					// completion counts as a timeout, including the notify sent after a CRC or
					// Modbus error, so those errors reach the caller as time out.
					if (!command.isCompleted()) {
						// コマンド実行中データをクリア
						activeCommand = null;
						throw new Ros2Exception("time out.");
					}
				}
				// 少し待機する
				Thread.sleep(10);
			}

			// レスポンスありの場合
			if (LOGGER.isDebugEnabled() && command.getResponse() != null) {
				LOGGER.debug("response=[" + BytesUtils.toHexString(command.getResponse()) + "]");
			}
		} catch (Ros2Exception e) {
			// Ros2Exception passes through unchanged. Other failures, such as an interrupted sleep
			// or a send error, are wrapped.
			throw e;
		} catch (Exception e) {
			throw new Ros2Exception(e);
		}
	}

	/**
	 * データ受信処理
	 * 
	 * @param data
	 *            データ
	 */
	@Override
	public void dataReceived(byte[] data) {
		// Takes the same lock as the waiting sender, so reading activeCommand and notifying are
		// ordered against the wait. Bytes arriving while no command is active are logged and
		// dropped.
		synchronized (commandLock) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("data=[" + BytesUtils.toHexString(data) + "]");
			}
			if (activeCommand != null) {
				try {
					// 実行結果データを取得して完了したら終了フラグをセット
					activeCommand.read(data);
					if (activeCommand.isCompleted()) {
						activeCommand = null;
						// 待機しているコマンド実行を終了させる
						commandLock.notifyAll();
					}
				} catch (Ros2Exception e) {
					LOGGER.warn("error", e);
					// Clearing the command and waking the sender makes it see an incomplete
					// command and throw time out.
					activeCommand = null;
					// 待機しているコマンド実行を終了させる
					commandLock.notifyAll();
				}
			}
		}
	}

	/**
	 * テスト用メイン
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		System.out.println("start");
		// Manual run: end device 1 on COM3, with onStart called directly after init, measuring for
		// thirty seconds before stopping.
		SysRuntime.setDevelopmentMode(true);
		Ros2CoordinatorDevice device = new Ros2CoordinatorDevice(0L);
		device.getConfig().setString("SerialPortId", "COM3");
		device.getConfig().setString(KEY_END_DEVICES, "[1]");
		device.init();
		device.onStart();

		Thread.sleep(30 * 1000);

		device.onStop();
		System.out.println("stop");
	}

}
