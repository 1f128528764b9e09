/*
 * Reads the single input register 0x0000 and keeps it as an unsigned 16-bit status. The end device
 * polls this after starting a measurement, and 0 there means data can be read.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * ステータス取得コマンド
 */
public class ReadStatusCommand extends Ros2Command {

	private static final int START_ADDRESS = 0x00;
	private static final int HEADER_LEN = 3; // address, code, data_len(1byte)
	private static final int DATA_LEN = 1; // number of data address
	private byte[] command = { 0x00, 0x04, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00 };
	/**
	 * Stays 0 until a reply is parsed, so reading it before then looks like a ready status.
	 */
	private int status = 0;

	/**
	 * constructor
	 * 
	 * @param address
	 */
	public ReadStatusCommand(int address) {
		// The expected reply is 3 + 2 + 2 = 7 bytes.
		super(address, HEADER_LEN + 2 * DATA_LEN + Ros2Command.CRC_LEN);
		command[0] = (byte) address;
		int cr = CRC16Utils.getCRC(command, 0, command.length - Ros2Command.CRC_LEN);
		command[command.length - 1] = (byte) (cr >> 8);
		command[command.length - 2] = (byte) cr;
	}

	public int getStatus() {
		return status;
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
	 */
	@Override
	public void parseResponse(byte[] data) {
		// Big-endian word from bytes 3-4: 0x01, 0x02 gives 258.
		status = ((((int) data[3]) & 0xff) << 8) | (int) (data[4]) & 0xFF;
	}

}
