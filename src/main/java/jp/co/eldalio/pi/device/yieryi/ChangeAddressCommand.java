/*
 * Builds a fixed 8-byte frame with the new address in byte 1. Any reply longer than three bytes
 * that repeats the frame's first three bytes counts as success.
 */
package jp.co.eldalio.pi.device.yieryi;

import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.util.BytesUtils;

public class ChangeAddressCommand extends Yr3178Command {
	private byte[] command = { (byte)0xfe, 00, (byte)0xDF, 00, 00, 00, 00, 00 };
	
	/**
	 * コンストラクタ
	 * @param address
	 * @param newAddress 新しいアドレスを指定
	 */
	public ChangeAddressCommand(int address, int newAddress){
		super(address, 0);
		command[1] = (byte) newAddress;
	}
	
	@Override
	public byte[] toBytes() {
		return command;
	}

	/**
	 * This override bypasses the base buffer (size 0 here) and its CRC check. A mismatch throws,
	 * so the command never completes.
	 */
	@Override
	public void read(byte[] data) throws DeviceException {
		// 同じデータかチェック
		if(data.length <= 3 || data[0] != command[0] || data[1] != command[1] || data[2] != command[2]){
			throw new DeviceException("illegal response : " + BytesUtils.toHexString(data));
		}
		// 完了
		this.setCompleted(true);
	}
	
	/** (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.yieryi.Yr3178Command#parseResponse(byte[])
	 */
	@Override
	public void parseResponse(byte[] data) {
		
	}
}
