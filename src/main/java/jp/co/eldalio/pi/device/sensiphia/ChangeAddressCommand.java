/*
 * Builds an eight-byte Modbus frame with function 0x06 (write single register) to register 0x0000,
 * carrying a new node address for the device at the given address. The CRC is filled in at
 * construction, the reply buffer is eight bytes for the echoed frame, and parseResponse keeps
 * nothing from the reply.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.CRC16Utils;

public class ChangeAddressCommand extends Ros2Command {

	private static final int START_ADDRESS = 0x00;
	private byte[] command = { 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * constructor
	 * 
	 * @param address
	 * @param newAddress
	 */
	public ChangeAddressCommand(int address, int newAddress) {
		super(address, 8);
		command[0] = (byte) address;
		// アドレス
		command[5] = (byte) newAddress;
		// CRC調整
		int cr = CRC16Utils.getCRC(command, 0, command.length - Ros2Command.CRC_LEN);
		// The CRC is stored low byte first: 0xABCD puts 0xCD at index 6 and 0xAB at index 7. Only
		// the low byte of newAddress is sent, so 300 goes out as 44.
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
