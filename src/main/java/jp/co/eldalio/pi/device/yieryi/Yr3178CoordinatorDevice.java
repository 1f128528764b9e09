/*
 * Drives a list of end devices over one serial line, one command at a time. onInit builds the end
 * devices from a JSON array of addresses. onStart re-registers their data ports and schedules a
 * poll that calls measure on each one in turn. executeYr3178Command sends a command and waits on
 * commandLock, while dataReceived passes incoming chunks to the active command and wakes the
 * sender once it completes or fails. executeCommand offers search, list and address change to
 * outside callers.
 */
package jp.co.eldalio.pi.device.yieryi;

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

/**
 * YieryiのYR3178互換 親機（RS485）を扱うライブラリ
 * 仕様：485接続。ストップビット：1bit、パリティなし・チェックなし、ボーレート9600bps、データ８ビット<br>
 *
 *
 */
public class Yr3178CoordinatorDevice extends UartDeviceBase {
	
	/**
	 * 設定キー：エンドデバイスのアドレス一覧
	 */
	private static final String KEY_END_DEVICES = "EndDevices";
	/**
	 * コマンド：センサーデバイス検索
	 */
	private static final String CMD_SEARCH = "search";
	/**
	 * コマンド：センサーデバイス一覧
	 */
	private static final String CMD_LIST = "list";
	/**
	 * コマンド：アドレス変更
	 */
	private static final String CMD_CHANGE_ADDRESS = "changeAddress";
	/**
	 * パラメタ：アドレス
	 */
	private static final String PARAM_ADDRESS = "address";
	/**
	 * パラメタ：アドレス変更
	 */
	private static final String PARAM_NEW_ADDRESS = "newAddress";
	/**
	 * パラメタ：エンドデバイス
	 */
	private static final String PARAM_END_DEVICE = "endDevice";
	private boolean complete;
	/** 応答待ちロックオブジェクト */
	private Object commandLock = new Object();
	/** 定期処理の実行サービス */
	private ScheduledExecutorService executorService;
	/** ロガー */
	private static final Log LOGGER = LogFactory.getLog(Yr3178CoordinatorDevice.class);
	/** エンドデバイスリスト */
	private List<Yr3178EndDevice> endDevices;
	/** 実行中のコマンド */
	private Yr3178Command activeCommand;
	
	/**
	 * コンストラクタ
	 *
	 * @param deviceId
	 */
	public Yr3178CoordinatorDevice(Long deviceId) {
		super(deviceId);
		MapParams conf = this.getConfig();
		conf.setString("SerialPortId", "/dev/ttyUSB0"); // デフォルトは/dev/ttyUSB0
		conf.setInt("SerialPortSpeed", 9600);
		conf.setInt("SerialDataBits", 8);
		conf.setInt("SerialStopBits", 1);
		conf.setString("SerialParity", "none");
		conf.setString("SerialFlowControl", "none");
		conf.setInt("SenseInterval", 10); // 計測周期 デフォルト10秒
		conf.setString("EndDevices", "[]"); // JSON配列 [1, 2, 3]
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		this.endDevices = new ArrayList<Yr3178EndDevice>();
		String edIds = getConfig().getString("EndDevices", "[]");
		try {
			// Malformed JSON or a value that is not an integer array is only logged. The list then
			// stays empty, so onStart schedules no poll.
			int[] edList = new ObjectMapper().readValue(edIds, new TypeReference<int[]>(){});
			for (int id : edList) {
				Yr3178EndDevice endDevice = new Yr3178EndDevice(this, id);
				this.endDevices.add(endDevice);
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		}
	}
	
	@Override
	protected void onStart() throws Exception {
		super.onStart();
		// データポートを毎回クリアし、EndDeviceのポートを動的に再登録
		this.clearPorts();
		for (Yr3178EndDevice ed : this.endDevices) {
			ed.init();
			if (ed.getDataPorts().size() > 0) {
				this.addPort(ed.getDataPorts().toArray(new IDataPort[0]));
			}
		}
		// No executor is created when there are no end devices. A SenseInterval of 0 or less
		// creates the executor but schedules nothing.
		if (executorService == null && this.endDevices.size() > 0) {
			executorService = Executors.newSingleThreadScheduledExecutor();
			int period = getConfig().getInt("SenseInterval", 0);
			if(period > 0){
				// execute pooling sequence
				executorService.scheduleAtFixedRate(() ->  {
					// A failing device is marked inactive and its values are cleared, and the loop
					// moves on to the next one. setState(0) runs after each pass whatever the
					// failures.
					for (Yr3178EndDevice endDevice : endDevices) {
						try {
							endDevice.measure();
							endDevice.setActive(true);
						} catch (Exception e) {
							endDevice.setActive(false);
							endDevice.resetValues();
							LOGGER.warn("measure failed.", e);
						}
					}
					this.setState(0);
				}, 3, period, TimeUnit.SECONDS);
			}
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (executorService != null) {
			// shutdownNow interrupts a running poll. A command still waiting in
			// executeYr3178Command then fails with a DeviceException.
			executorService.shutdownNow();
			executorService = null;
		}
		super.onStop();
	}


	@Override
	public MapParams executeCommand(MapParams params) throws DeviceException {
		// An unknown or missing command matches no case and returns a response with no result key.
		String command = params.getString("command", "");
		MapParams response = new MapParams();
		try{
			switch(command){
			case CMD_SEARCH:
				// センサーの検索
				int address = params.getInt(PARAM_ADDRESS, 1); // 現在のアドレスを指定
				// 更新要求
				ReadDataCommand cmd = new ReadDataCommand(address);
				this.executeYr3178Command(cmd);
				// エンドデバイス
				Yr3178EndDevice ed = new Yr3178EndDevice(this, address);
				// データのコピー
				BeanUtils.copyProperties(cmd.getData(), ed);
				response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(ed));
				response.setString("result", "ok");
				break;
			case CMD_LIST:
				// 一覧
				response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(this.endDevices));
				response.setString("result", "ok");
				break;
			case CMD_CHANGE_ADDRESS:
				// アドレス変更
				address = params.getInt(PARAM_ADDRESS, 0); // 現在のアドレスを指定
				int newAddress = params.getInt(PARAM_NEW_ADDRESS, 0); // 新しいアドレス
				// Both addresses must be positive; otherwise "ng" is returned and nothing is sent.
				if(address > 0 && newAddress > 0){
					ChangeAddressCommand chgCmd = new ChangeAddressCommand(address, newAddress);
					executeYr3178Command(chgCmd);
					response.setString("result", "ok");
				} else {
					response.setString("result", "ng");
				}
				break;
			}
		}catch(Exception e){
			// Any failure, including a time out, becomes result "ng" and is logged rather than
			// thrown.
			response.setString("result", "ng");
			LOGGER.warn(e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * The method lock allows only one caller at a time to have a command in flight, so the poll
	 * and executeCommand cannot interleave frames. activeCommand is set before sending so that
	 * dataReceived can route the first reply chunk to it.
	 */
	public synchronized void executeYr3178Command(Yr3178Command command) throws DeviceException {
		try {
			activeCommand = command;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("command=[" + BytesUtils.toHexString(command.toBytes()) + "]");
			}
			synchronized (commandLock) {
				Thread.sleep(10); // 前の読み取りが遅れてきて混線することがある対応
				// send
				sendData(command.toBytes());
				while (!command.isCompleted()) {
					// wait releases commandLock so dataReceived can enter. If that single wait
					// ends without the command completing, including the wake after a read error,
					// a time out is reported.
					commandLock.wait(command.getTimeout());
					if (!command.isCompleted()) {
						activeCommand = null;
						throw new DeviceException("time out.");
					}
				}
				Thread.sleep(10);
			}
			if (LOGGER.isDebugEnabled() && command.getResponse() != null) {
				LOGGER.debug("response=[" + BytesUtils.toHexString(command.getResponse()) + "]");
			}
		} catch (DeviceException e) {
			throw e;
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}
	
	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.UartDeviceBase#dataReceived(byte[])
	 */
	@Override
	public void dataReceived(byte[] data) {
		synchronized (commandLock) {
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("data=[" + BytesUtils.toHexString(data) + "]");
			}
			// Chunks that arrive while no command is active, such as after a time out, are
			// dropped.
			if(activeCommand != null){
				try{
					activeCommand.read(data);
					if(activeCommand.isCompleted()){
						activeCommand = null;
						commandLock.notifyAll();
					}
				}catch(DeviceException e){
					// エラー
					LOGGER.warn("error" , e);
					// On an overflow, error-reply or CRC failure, the command is abandoned and the
					// sender is woken; because the command is not completed, the sender throws.
					activeCommand = null;
					commandLock.notifyAll();
				}
			}
		}
	}

	/**
	 * テスト用main関数
	 * @param args
	 * @throws Exception
	 */
	public static final void main(String[] args) throws Exception {
		// Development run: opens COM4, starts the device, waits 30 seconds and stops it, calling
		// onStart and onStop directly.
		System.out.println("start");
		SysRuntime.setDevelopmentMode(true);
		Yr3178CoordinatorDevice device = new Yr3178CoordinatorDevice(0l);
		device.getConfig().setString("SerialPortId", "COM4"); // デフォルトは/dev/ttyUSB0
		device.init();
		device.onStart();
		Thread.sleep(30000);
		device.onStop();
		System.out.println("stop");
	}

}
