/*
 * Configuration key names shared by the Modbus master, slave and serial helper classes, plus the
 * two accepted values of the ModbusType key.
 */
package jp.co.eldalio.pi.device.modbus;

public interface IModbusParams {
	String KEY_MODBUS_TYPE = "ModbusType";
	String KEY_MODBUS_IP_ADDRESS = "ModbusIpAddress";
	String KEY_MODBUS_TCP_PORT = "ModbusTcpPort";
	String KEY_MODBUS_RTU_ADDRESS = "ModbusRtuAddress";
	String KEY_MODBUS_RTU_DEVICE = "ModbusRtuDevice";
	String KEY_MODBUS_RTU_BPS = "ModbusRtuBaudRate";
	String KEY_SERIAL_DATABITS = "SerialDataBits";
	String KEY_SERIAL_STOPBITS = "SerialStopBits";
	String KEY_SERIAL_PARITY = "SerialParity";
	String KEY_SERIAL_FLOWCONTROL = "SerialFlowControl";

	String MB_TYPE_TCP = "tcp";
	String MB_TYPE_RTU = "rtu";
}
