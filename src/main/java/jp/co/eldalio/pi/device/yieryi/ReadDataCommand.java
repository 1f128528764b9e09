/*
 * Requests a 16-byte reply from one address and decodes EC, pH, humidity and temperature from it
 * into a Yr3178Data.
 */
package jp.co.eldalio.pi.device.yieryi;

import java.nio.ByteBuffer;

import jp.co.eldalio.pi.util.CRC16Utils;

public class ReadDataCommand extends Yr3178Command {
	private static final byte[] CMD_READ_DATA = {(byte)0x01, 03, 00, 00, 00, 04, 0x44, 0x09 };
	private byte[] command = { (byte)0x00, 03, 00, 00, 00, 04, 00, 00 };
	private static final int RESULT_SIZE = 16;
	private int readIndex;
	
	private Yr3178Data sensorData;

	public ReadDataCommand(int address){
		super(address, RESULT_SIZE);
		command[0] = (byte)address;
		// CRC
		int cr = CRC16Utils.getCRC(command, 0, command.length - CRC_LEN);
		command[command.length - 1] = (byte)(cr >> 8);
		command[command.length - CRC_LEN] = (byte)cr;
	}

	/**
	 * @return sensorData
	 */
	public Yr3178Data getData() {
		return sensorData;
	}

	@Override
	public byte[] toBytes() {
		return command;
	}
	
	/** (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.yieryi.Yr3178Command#parseResponse(byte[])
	 */
	@Override
	public void parseResponse(byte[] data) {
		// EC read
		sensorData = new Yr3178Data();
		sensorData.setAddress(this.getAddress());
		// Padding two bytes to four before getInt reads them as unsigned, so 0xFF 0xFF gives 65535
		// and an EC of 65.535. Humidity and temperature use getShort and stay signed; for example,
		// 0x00FA gives a temperature of 25.0.
		sensorData.setEc(ByteBuffer.wrap(new byte[]{0, 0, data[4], data[5]}).getInt() * 0.001f);
		// pH read
		sensorData.setPh(ByteBuffer.wrap(new byte[]{0, 0, data[6], data[7]}).getInt() * 0.01f);
		// Humidity
		sensorData.setHumidity(ByteBuffer.wrap(new byte[]{data[8], data[9]}).getShort());
		// Temperature
		sensorData.setTemperature(ByteBuffer.wrap(new byte[]{data[10], data[11]}).getShort() * 0.1f);
	}
}
