/*
 * Sends a fixed frame with its CRC to one address and waits for no reply.
 */
package jp.co.eldalio.pi.device.yieryi;

import jp.co.eldalio.pi.util.CRC16Utils;

public class ChangePhModeCommand extends Yr3178Command {
	private byte[] command = { (byte)0x00, 06, 00, 05, 00, 00, 00, 00 };
	
	/**
	 * コンストラクタ
	 * @param address
	 */
	public ChangePhModeCommand(int address){
		super(address, 0);
		command[0] = (byte)address;
		// CRC
		int cr = CRC16Utils.getCRC(command, 0, command.length - CRC_LEN);
		command[command.length - 1] = (byte)(cr >> 8);
		command[command.length - CRC_LEN] = (byte)cr;
	}
	
	@Override
	public byte[] toBytes() {
		// Marking the command complete before the frame is sent makes executeYr3178Command skip
		// its wait loop.
		this.setCompleted(true);
		return command;
	}
	
	/** (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.yieryi.Yr3178Command#parseResponse(byte[])
	 */
	@Override
	public void parseResponse(byte[] data) {
		
	}
}
