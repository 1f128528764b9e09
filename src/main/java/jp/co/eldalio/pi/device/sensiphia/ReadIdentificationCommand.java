/*
 * Reads five input registers from 0x0009 and splits the reply into a 32-bit serial number and
 * three 16-bit version words. The getters expose these fields with the same names as
 * Ros2EndDevice's setters, which is what lets the coordinator copy them across by property.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * ID
 */
public class ReadIdentificationCommand extends Ros2Command {

	private static final int START_ADDRESS = 0x09;
	private static final int HEADER_LEN = 3; // address, code, data_len(1byte)
	private static final int DATA_LEN = 5; // number of data address
	/**
	 * Function 0x04 with start register 0x0009 and a count of 5, the same as DATA_LEN.
	 */
	private byte[] command = { 0x00, 0x04, 0x00, 0x09, 0x00, 0x05, 0x00, 0x00 };
	private int majorVersion;
	private int minorVersion;
	private int patch;
	private int serialNo;

	/**
	 * constructor
	 * 
	 * @param address
	 */
	public ReadIdentificationCommand(int address) {
		// The reply length is 3 + 10 + 2 = 15 bytes.
		super(address, HEADER_LEN + 2 * DATA_LEN + Ros2Command.CRC_LEN);
		command[0] = (byte) address;
		int cr = CRC16Utils.getCRC(command, 0, command.length - Ros2Command.CRC_LEN);
		command[command.length - 1] = (byte) (cr >> 8);
		command[command.length - 2] = (byte) cr;
	}

	/**
	 * 送信バイト配列を取得
	 * 
	 * @return byte[]
	 */
	@Override
	public byte[] toBytes() {
		return command;
	}

	/**
	 * データ受信
	 * 
	 * @param data
	 * @throws Ros2Exception
	 */
	@Override
	public void parseResponse(byte[] data) throws Ros2Exception {
		// Registers 0x0009 and 0x000A form the serial number, high word first, in data bytes 3-6.
		// A first byte of 0x80 or more gives a negative int.
		serialNo = ((((int) data[3]) & 0xff) << 24) | ((((int) data[4]) & 0xff) << 16)
				| ((((int) data[5]) & 0xff) << 8) | ((int) data[6]) & 0xFF;
		// The remaining registers give major (bytes 7-8), minor (9-10) and patch (11-12). All four
		// fields stay 0 until a reply has been parsed.
		majorVersion = ((((int) data[7]) & 0xff) << 8) | (int) (data[8]) & 0xFF;
		minorVersion = ((((int) data[9]) & 0xff) << 8) | (int) (data[10]) & 0xFF;
		patch = ((((int) data[11]) & 0xff) << 8) | (int) (data[12]) & 0xFF;
	}

	/**
	 * @return the majorVersion
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @return the minorVersion
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @return the patch
	 */
	public int getPatch() {
		return patch;
	}

	/**
	 * @return the serialNo
	 */
	public int getSerialNo() {
		return serialNo;
	}

}
