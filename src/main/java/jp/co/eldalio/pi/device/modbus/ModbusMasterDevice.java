/*
 * Acts as a Modbus master that reads and writes the coils and registers of one slave address, over
 * TCP or a serial RTU line chosen by the ModbusType setting. onInit copies the slave address and
 * serial port id from config, onStart builds or reuses a connection, and onStop releases it, so
 * onInit must run before onStart. RTU masters live in a static map keyed by serial port id and are
 * shared by every device on the same port. A static set of started RTU devices decides when that
 * shared connection may be closed, while each TCP device owns its own connection.
 */
package jp.co.eldalio.pi.device.modbus;

import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;
import com.intelligt.modbus.jlibmodbus.master.ModbusMasterFactory;
import com.intelligt.modbus.jlibmodbus.serial.SerialParameters;
import com.intelligt.modbus.jlibmodbus.serial.SerialPortFactoryJSerialComm;
import com.intelligt.modbus.jlibmodbus.serial.SerialUtils;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modbusマスター.
 */
public class ModbusMasterDevice extends AbstractDevice implements IModbusParams, ILicensee {
	static {
		// Runs once when the class loads and turns on automatic transaction id increments for the
		// whole library, so it affects every master created afterwards.
		Modbus.setAutoIncrementTransactionId(true);
	}

	private static final Log LOGGER = LogFactory.getLog(ModbusMasterDevice.class);

	/**
	 * Null until onStart and again after onStop; the protected read and write helpers use it
	 * without a null check.
	 */
	private ModbusMaster mbMaster;
	/**
	 * Slave id sent with every request, loaded from ModbusRtuAddress in onInit and used in both
	 * TCP and RTU mode.
	 */
	private int modbusAddress;

	/**
	 * Key into masterMap, read from config only in onInit, so a changed serial device takes effect
	 * only after onInit runs again.
	 */
	private String serialPortId;
	/**
	 * Shared RTU masters keyed by serial port id, so two devices configured with the same device
	 * path reuse one connection.
	 */
	private static Map<String, ModbusMaster> masterMap = new HashMap<String, ModbusMaster>();
	/**
	 * Devices currently started in RTU mode; onStop scans it to learn whether another device still
	 * holds the same shared master.
	 */
	private static Set<ModbusMasterDevice> listeners = new HashSet<ModbusMasterDevice>();

	private ScheduledExecutorService monitorService;

	public ModbusMasterDevice(Long id) {
		super(id);

		MapParams config = getConfig();
		config.setString("DeviceName", ModbusMasterDevice.class.getSimpleName());
		config.setString(KEY_MODBUS_IP_ADDRESS, "localhost");
		config.setInt(KEY_MODBUS_TCP_PORT, 502);
		config.setInt(KEY_MODBUS_RTU_ADDRESS, 1);

		SerialPortUtils.setDefaultConfigs(getConfig());
	}

	/**
	 * 子機アドレスを取得する.
	 *
	 * @return 子機アドレス
	 */
	public int getModbusAddress() {
		return modbusAddress;
	}

	/**
	 * 子機アドレスをセットする.
	 *
	 * @param modbusAddress 子機アドレス
	 */
	public void setModbusAddress(int modbusAddress) {
		this.modbusAddress = modbusAddress;
	}

	@Override
	public int getFunctionCode() {
		return 64;
	}

	@Override
	protected void onInit() throws Exception {
		MapParams config = getConfig();
		modbusAddress = config.getInt(KEY_MODBUS_RTU_ADDRESS);

		serialPortId = getConfig().getString(KEY_MODBUS_RTU_DEVICE);
	}

	@Override
	protected void onStart() throws Exception {
		restartModbusMaster();
	}

	@Override
	protected void onStop() throws Exception {
		// A missing ModbusType falls back to RTU, the same default restartModbusMaster uses, so
		// start and stop treat a device the same way.
		String modbusType = getConfig().getString(KEY_MODBUS_TYPE, MB_TYPE_RTU);
		if (MB_TYPE_RTU.equals(modbusType)) {
			// Removing this device before the check means isMasterInUse only sees other devices.
			// With two devices on one port, the first to stop leaves the connection open, and the
			// second disconnects it and drops the map entry.
			listeners.remove(this);
			if ((mbMaster != null) && (!isMasterInUse(mbMaster))) {
				masterMap.remove(serialPortId);
				mbMaster.disconnect();
			}

		} else {
			if (mbMaster != null) {
				mbMaster.disconnect();
			}
		}
		mbMaster = null;
	}

	private static boolean isMasterInUse(ModbusMaster master) {
		for (ModbusMasterDevice device : listeners) {
			// Compares by reference, since devices sharing a port hold the very object taken from
			// masterMap.
			if (device.mbMaster == master) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each helper passes modbusAddress as the slave id and throws NullPointerException if called
	 * before onStart or after onStop.
	 */
	protected boolean[] readCoils(int startAddress, int quantity) throws Exception {
		return mbMaster.readCoils(modbusAddress, startAddress, quantity);
	}

	protected int[] readInputRegisters(int startAddress, int quantity) throws Exception {
		return mbMaster.readInputRegisters(modbusAddress, startAddress, quantity);
	}

	protected int[] readHoldingRegisters(int startAddress, int quantity) throws Exception {
		return mbMaster.readHoldingRegisters(modbusAddress, startAddress, quantity);
	}

	protected void writeMultipleCoils(int startAddress, boolean[] states) throws Exception {
		mbMaster.writeMultipleCoils(modbusAddress, startAddress, states);
	}

	protected void writeSingleCoil(int startAddress, boolean state) throws Exception {
		mbMaster.writeSingleCoil(modbusAddress, startAddress, state);
	}

	protected void writeSingleRegister(int startAddress, int register) throws Exception {
		mbMaster.writeSingleRegister(modbusAddress, startAddress, register);
	}

	protected void writeMultipleRegisters(int startAddress, int[] registers) throws Exception {
		mbMaster.writeMultipleRegisters(modbusAddress, startAddress, registers);
	}

	/**
	 * マスターインスタンスを再生成する.
	 *
	 * @throws Exception
	 */
	protected void restartModbusMaster() throws Exception {
		String modbusType = getConfig().getString(KEY_MODBUS_TYPE, MB_TYPE_RTU);
		if (MB_TYPE_RTU.equals(modbusType)) {
			// Only the first device on a port creates and connects the master; later devices reuse
			// the connected instance from the map.
			mbMaster = masterMap.get(serialPortId);
			if (mbMaster == null) {
				mbMaster = createRtu();
				mbMaster.connect();
				masterMap.put(serialPortId, mbMaster);
			}
			listeners.add(this);
		} else { // tcp
			// Disconnects any earlier TCP master before replacing it, so a restart does not leave
			// the old connection open.
			if (mbMaster != null) {
				mbMaster.disconnect();
			}
			mbMaster = createTcp();
			mbMaster.connect();
		}
		// DEBUG出力
		Modbus.setLogLevel(Modbus.LogLevel.LEVEL_DEBUG);
	}

	/**
	 * TCP版マスタを構築する.
	 *
	 * @return Modbusマスター
	 * @throws Exception
	 */
	private ModbusMaster createTcp() throws Exception {
		MapParams config = getConfig();
		TcpParameters tcpParam = new TcpParameters(
				config.getString(KEY_MODBUS_IP_ADDRESS), config.getInt(KEY_MODBUS_TCP_PORT), true);
		ModbusMaster master = ModbusMasterFactory.createModbusMasterTCP(tcpParam);
		// Each request waits at most 1000 ms for a reply.
		master.setResponseTimeout(1000);
		return master;
	}

	/**
	 * RTU版マスタを構築する.
	 *
	 * @return Modbusマスター
	 * @throws Exception
	 */
	private ModbusMaster createRtu() throws Exception {
		// Sets the serial port factory library-wide, so it also applies to other RTU masters or
		// slaves created afterwards.
		SerialUtils.setSerialPortFactory(new SerialPortFactoryJSerialComm());
		SerialParameters sp = SerialPortUtils.cleateSerialParameters(getConfig());
		ModbusMaster master = ModbusMasterFactory.createModbusMasterRTU(sp);
		master.setResponseTimeout(1000);
		return master;
	}
}
