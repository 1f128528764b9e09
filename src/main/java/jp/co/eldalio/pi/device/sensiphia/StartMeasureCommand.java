/*
 * Builds the fixed 8-byte start-measurement request for one device address, with a CRC over the
 * first six bytes appended low byte first. Address 0 marks the command completed at once, and any
 * reply is ignored.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.CRC16Utils;

/** 測定開始コマンド */
public class StartMeasureCommand extends Ros2Command {

	private static final int START_ADDRESS = 2;
	private byte[] command = new byte[]{
			(byte) 0x00, (byte) 0x06, (byte) 0x00, (byte) START_ADDRESS, (byte) 0x00, (byte) 0x01, // Address
			(byte) 0x00, (byte) 0x00 // CRC
	};

	/**
	 * コンストラクタ. 送信先のアドレスを指定する.
	 *
	 * @param address
	 */
	public StartMeasureCommand(int address) {
		super(address, 8);
		if (address == 0)
			setCompleted(true);

		command[0] = (byte) address;

		int c = CRC16Utils.getCRC(command, 0, command.length - 2);
		// The CRC's high byte goes last and its low byte just before it, so the frame ends low
		// byte, high byte.
		command[command.length - 1] = (byte) (c >> 8);
		command[command.length - 2] = (byte) (c);
	}

	@Override
	public void parseResponse(byte[] data) {
		// No response
	}

	@Override
	public byte[] toBytes() {
		return command;
	}

}
