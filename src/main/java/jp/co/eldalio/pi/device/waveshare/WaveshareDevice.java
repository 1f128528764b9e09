/*
 * Drives a Modbus relay board as a set of data ports, one per coil, mirroring each port's value
 * onto its relay. onInit picks the model from the config and creates ports CH1..CHn. onStart reads
 * the firmware version and subscribes to every port, pushing current values out, while onStop
 * unsubscribes and switches every relay off. Port changes arrive through portDataUpdated, which
 * writes one coil, and executeCommand changes the board's Modbus address or baud rate, saving the
 * new setting and updating the live master.
 */
package jp.co.eldalio.pi.device.waveshare;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.modbus.ModbusMasterDevice;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Waveshare Modbusリレー機器クラス
 * 
 */
public class WaveshareDevice extends ModbusMasterDevice implements IDataPortListener, ILicensee {

	/**
	 * Config key holding a WaveshareDeviceModel constant name; onInit resolves it with valueOf, so
	 * an unknown name makes initialization fail.
	 */
	public static final String KEY_DEVICE_MODEL = "DeviceModel";

	/**
	 * Values matched against the "command" entry by executeCommand; CMD_PARAM names the entry
	 * carrying the new address or baud rate.
	 */
	public static final String CMD_GET_VERSION = "getVersion";
	public static final String CMD_CHANGE_ADDRESS = "changeAddress";
	public static final String CMD_CHANGE_SERIAL_SETTINGS = "changeSerial";
	public static final String CMD_PARAM = "param";

	private static final Log LOGGER = LogFactory.getLog(WaveshareDevice.class);

	/**
	 * Set in onInit and used by onStart and onStop, so those need onInit to have run first.
	 */
	private WaveshareDeviceModel deviceModel;
	/**
	 * Version text read in onStart, empty unless the read returns one register; the getVersion
	 * command returns it.
	 */
	private String version;

	
	/**
	 * Defaults are the 16-channel RTU model on /dev/ttyUSB_FTDI at 9600 baud.
	 */
	public WaveshareDevice(Long id) {
		super(id);
		MapParams conf = getConfig();
		conf.setString(KEY_DEVICE_MODEL, WaveshareDeviceModel.RTURelay16ch.toString());
		conf.setString("ModbusRtuDevice", "/dev/ttyUSB_FTDI");
		conf.setInt("ModbusRtuBaudRate", 9600);
	}

	@Override
	public int getFunctionCode() {
		return 1024;
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		
		MapParams conf = getConfig();
		
		deviceModel = WaveshareDeviceModel.valueOf(conf.getString(KEY_DEVICE_MODEL));
		conf.setString("ModbusType", deviceModel.getConnectionType());

		// ポート初期化
		for (int i = 0; i < deviceModel.getCoilSize(); i++) {
			// Port ids follow the CH1..CHn format, which portDataUpdated relies on to derive the
			// coil index.
			String portName = "CH" + (i+1); 
			DataPortImpl dataPort = (DataPortImpl)getPort(portName);
			// A port already registered under that name is kept, so re-initializing does not
			// duplicate it.
			if (dataPort == null) {
				dataPort = new DataPortImpl(portName, 32769);
				addPort(dataPort);
			}
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();

		version = "";
		// Holding register 32768 carries the version in hundredths, so 105 becomes "1.05".
		int[] regs = readHoldingRegisters(32768, 1);
		if (regs.length == 1) {
			version = String.format("%.2f", regs[0] / 100.0);
			LOGGER.info(String.format("model=%s, version=%s", deviceModel, version));
		}

		// Pushing each port's current value makes the relays match the ports at start-up.
		for (IDataPort port : getDataPorts()) {
			port.addListener(this);
			portDataUpdated(port);
		}
	}

	@Override
	protected void onStop() throws Exception {
		// Unsubscribing first stops port changes from writing coils once the relays are cleared.
		for (IDataPort port : getDataPorts()) {
			port.removeListener(this);
		}

		try {
			// A new boolean array is all false, so every coil is switched off; a failure is
			// reported rather than thrown, so super.onStop still runs.
			writeMultipleCoils(0, new boolean[deviceModel.getCoilSize()]);
		} catch (Exception e) {
			notifyException(e);
		}

		super.onStop();
	}

	/**
	 * Synchronized so writes from several ports and from the start-up loop go out one at a time.
	 */
	@Override
	public synchronized void portDataUpdated(IDataPort port) {
		// For example, "CH5" gives "5", which becomes coil index 4.
		int ch = Integer.parseInt(port.getPortId().substring(2)) - 1;

		// Up to three write attempts are made; only after the third failure is the error logged
		// and notified.
		int retry = 3;
		while (retry > 0) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("portDataUpdated: %s=%s", port.getPortId(), port.getValue()));
				}
				// Only a value of exactly 1 closes the relay; null or any other value opens it.
				writeSingleCoil(ch, port.getValue() != null && port.getValue().intValue() == 1);
				setState(0);
				break;
			} catch (Exception e) {
				retry--;
				if (retry == 0) {
					LOGGER.error(getConfig().getString("DeviceName") + ":" + e.getMessage(), e);
					notifyException(e);
				}
			}
		}
	}

	@Override
	public MapParams executeCommand(MapParams params) throws DeviceException {
		String command = params.getString("command", "");
		MapParams response = new MapParams();
		try {
			if (CMD_CHANGE_ADDRESS.equals(command)) {
				int address = params.getInt(CMD_PARAM, 1);	
				// The new address is written to register 0x4000 through the old address, before
				// setModbusAddress switches the master over.
				writeSingleRegister(0x4000, address);
				getConfig().setInt("ModbusRtuAddress", address);
				DeviceDao.saveDeviceConfig(getId(), "ModbusRtuAddress", "" + address);
				setModbusAddress(address);
				response.setString("result", "ok");
			} else if (CMD_CHANGE_SERIAL_SETTINGS.equals(command)) {
				int bps = params.getInt(CMD_PARAM, 9600);
				int baudRateNumber;
				switch(bps) {
				case 4800:
					baudRateNumber = 0;
					break;
				// Rates not listed fall through to the 9600 code, 1; for example, 115200 maps to
				// 5.
				default:
				case 9600:
					baudRateNumber = 1;
					break;
				case 19200:
					baudRateNumber = 2;
					break;
				case 38400:
					baudRateNumber = 3;
					break;
				case 57600:
					baudRateNumber = 4;
					break;
				case 115200:
					baudRateNumber = 5;
					break;
				case 128000:
					baudRateNumber = 6;
					break;
				case 256000:
					baudRateNumber = 7;
					break;
				}
				getConfig().setInt("ModbusRtuBaudRate", bps);
				// A failed register write is ignored; the new rate is still saved, and then
				// restartModbusMaster runs.
				try {
					writeSingleRegister(0x2000, baudRateNumber);
				} catch (Exception e) {
					// 書き込み失敗は無視する
				}
				DeviceDao.saveDeviceConfig(getId(), "ModbusRtuBaudRate", "" + bps);
				restartModbusMaster();
				response.setString("result", "ok");
			} else if (CMD_GET_VERSION.equals(command)) {
				response.setString("result", version);
			} else {
				response.setString("result", "ng");
			}
		} catch (Exception e) {
			// Any exception, including one from the DAO save, is logged and yields result "ng".
			LOGGER.error(e.getMessage(), e);
			response.setString("result", "ng");
		}

		return response;
	}
}
