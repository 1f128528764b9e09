/*
 * Reads holding register 0x0001, the register ChangeTerminatorCommand writes, and keeps the
 * terminator value from the seven-byte reply.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.CRC16Utils;

public class ReadTerminatorCommand extends Ros2Command {

	private static final int START_ADDRESS = 0x01;
	private static final int HEADER_LEN = 3; // address, code, data_len(1byte)
	private static final int DATA_LEN = 1; // number of data address
	/**
	 * Function 0x03 (read holding registers) with a count of one, unlike the 0x04 input-register
	 * reads of the other read commands.
	 */
	private byte[] command = { 0x00, 0x03, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00 };

	private int terminator;

	/**
	 * constructor
	 * 
	 * @param address
	 */
	public ReadTerminatorCommand(int address) {
		super(address, HEADER_LEN + 2 * DATA_LEN + Ros2Command.CRC_LEN);

		command[0] = (byte) address;
		int cr = CRC16Utils.getCRC(command, 0, command.length - Ros2Command.CRC_LEN);
		command[command.length - 1] = (byte) (cr >> 8);
		command[command.length - 2] = (byte) cr;
	}

	/**
	 * Replaces the 1500 ms default with ten seconds. Because this method does not return the
	 * timeout field, setTimeout has no effect on this command.
	 */
	@Override
	public long getTimeout() {
		return 10 * 1000;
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
		// The big-endian word sits in bytes 3-4 after the address, function and byte-count header.
		terminator = ((((int) data[3]) & 0xff) << 8) | (int) (data[4]) & 0xFF;
	}

	/**
	 * 終端抵抗を取得
	 * 
	 * @return 終端抵抗
	 */
	public int getTerminator() {
		return terminator;
	}

}
