/*
 * Builds an eight-byte Modbus write-single-register frame (function 0x06) to register 0x0001,
 * which ReadTerminatorCommand reads back, holding the terminator setting for the device at the
 * given address. The reply buffer is eight bytes for the echoed frame, and the waiting time is ten
 * seconds.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.CRC16Utils;

public class ChangeTerminatorCommand extends Ros2Command {

	private static final int START_ADDRESS = 0x01;
	private byte[] command = { 0x00, 0x06, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * constructor
	 * 
	 * @param address
	 * @param terminator
	 */
	public ChangeTerminatorCommand(int address, int terminator) {
		super(address, 8);
		command[0] = (byte) address;
		// 終端抵抗
		command[5] = (byte) terminator;
		// CRC調整
		int cr = CRC16Utils.getCRC(command, 0, command.length - Ros2Command.CRC_LEN);
		// The CRC covers bytes 0 to 5 and is appended low byte first, the order that
		// Ros2Command.read checks on replies.
		command[command.length - 1] = (byte) (cr >> 8);
		command[command.length - 2] = (byte) cr;
	}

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
	 */
	@Override
	public void parseResponse(byte[] data) {
	}

}
