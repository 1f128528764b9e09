/*
 * Writes default serial settings into a device config and builds the library's serial parameters
 * from that config. Master and slave devices call setDefaultConfigs in their constructors and
 * cleateSerialParameters when they create an RTU connection, so both read the same keys.
 */
package jp.co.eldalio.pi.device.modbus;

import com.intelligt.modbus.jlibmodbus.serial.SerialParameters;
import com.intelligt.modbus.jlibmodbus.serial.SerialPort;

import jp.co.eldalio.uecs.core.util.MapParams;

public class SerialPortUtils implements IModbusParams {

	public static void setDefaultConfigs(MapParams config) {
		config.setString(KEY_MODBUS_RTU_DEVICE, "/dev/ttyUSB0");
		config.setInt(KEY_MODBUS_RTU_BPS, 38400);
		config.setInt(KEY_SERIAL_DATABITS, 8);
		config.setInt(KEY_SERIAL_STOPBITS, 1);
		config.setString(KEY_SERIAL_PARITY, "none");
		config.setString(KEY_SERIAL_FLOWCONTROL, "none");
	}

	/**
	 * シリアルパラメータを生成する.
	 *
	 * @param config 設定
	 * @return シリアルパラメータ
	 */
	public static SerialParameters cleateSerialParameters(MapParams config) {
		SerialParameters sp = new SerialParameters();

		// Unlike the other settings, the device path is read without a fallback value.
		String serialDevice = config.getString(IModbusParams.KEY_MODBUS_RTU_DEVICE);

		int baudRate = config.getInt(IModbusParams.KEY_MODBUS_RTU_BPS, 38400);

		sp.setDevice(serialDevice);
		sp.setBaudRate(SerialPort.BaudRate.getBaudRate(baudRate));

		sp.setDataBits(config.getInt(IModbusParams.KEY_SERIAL_DATABITS, 8));
		sp.setStopBits(config.getInt(IModbusParams.KEY_SERIAL_STOPBITS, 1));

		// Lowercased before being passed on, so "None" and "none" give the same setting.
		sp.setFlowControl(config.getString(IModbusParams.KEY_SERIAL_FLOWCONTROL, "none").toLowerCase());

		// Parity text is matched case-insensitively, and any unrecognised text falls through to
		// NONE.
		switch (config.getString(IModbusParams.KEY_SERIAL_PARITY, "none").toLowerCase()) {
		case "even":
			sp.setParity(SerialPort.Parity.EVEN);
			break;
		case "odd":
			sp.setParity(SerialPort.Parity.ODD);
			break;
		case "mark":
			sp.setParity(SerialPort.Parity.MARK);
			break;
		case "space":
			sp.setParity(SerialPort.Parity.SPACE);
			break;
		case "none":
		default:
			sp.setParity(SerialPort.Parity.NONE);
		}

		return sp;
	}
}
