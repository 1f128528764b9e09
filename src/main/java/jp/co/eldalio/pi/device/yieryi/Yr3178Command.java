/*
 * Base class for a request-response command: the subclass supplies the outgoing bytes through
 * toBytes and fixes the reply size. read gathers reply chunks until that size is reached, then
 * checks the trailing CRC, passes the bytes to parseResponse and sets completed, which the sender
 * checks after waking. readIndex is never reset, so each instance serves one exchange.
 */
package jp.co.eldalio.pi.device.yieryi;

import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.murata.Slt5009Exception;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.CRC16Utils;

public abstract class Yr3178Command {
	public static final int CRC_LEN = 2;
	public static final long DEFAULT_TIMEOUT = 1000; // ms
	private long timeout = DEFAULT_TIMEOUT;
	private int address;
	private boolean completed;
	private byte[] readBuffer;
	private int readIndex;
	
	/**
	 * コンストラクタ
	 * @param address
	 */
	public Yr3178Command(int address, int bufferSize){
		this.address = address;
		readBuffer = new byte[bufferSize];
	}

	
	/**
	 * @return address
	 */
	public int getAddress() {
		return address;
	}


	/**
	 * @return timeout
	 */
	public long getTimeout() {
		return timeout;
	}


	/**
	 * @param timeout セットする timeout
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}


	/**
	 * @return completed
	 */
	public boolean isCompleted() {
		return this.completed;
	}


	/**
	 * @param completed セットする completed
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * @return response
	 */
	public byte[] getResponse(){
		return readBuffer;
	}
	
	/**
	 * コマンドのバイト列変換
	 * @return
	 */
	public abstract byte[] toBytes();

	/**
	 * 受信データ
	 * @param data
	 * @throws Slt5009Exception
	 */
	public void read(byte[] data) throws DeviceException {
		if(readIndex + data.length > readBuffer.length){
			throw new DeviceException("buffer overflow.");
		}
		System.arraycopy(data, 0, readBuffer, readIndex, data.length);
		readIndex += data.length;
		// エラーのチェック
		if(readIndex >= 5 && readBuffer[0] == getAddress() && (readBuffer[1] & 0xff) > 0x80){
			throw new DeviceException("modbus error.");
		}
		if(readIndex < readBuffer.length){
			return;
		}

		// CRCチェック
		int crc = CRC16Utils.getCRC(readBuffer, 0, readBuffer.length - CRC_LEN);
		// The CRC covers all but the last two bytes and is stored low byte first, so a CRC of
		// 0x1234 must end the reply with 0x34 0x12.
		if(readBuffer[readBuffer.length -1] != (byte)( crc >> 8 ) || readBuffer[readBuffer.length -CRC_LEN] != (byte)crc){
			// CRCのバイトが間違っていた場合は異常とする
			throw new Slt5009Exception("bad CRC : " + BytesUtils.toHexString(new byte[]{(byte)crc, (byte)(crc >> 8)}) + ", data=" + BytesUtils.toHexString(readBuffer));
		}
		parseResponse(readBuffer);
		this.setCompleted(true);
	}

	/**
	 * 応答データのパース
	 * @param data
	 * @throws Slt5009Exception
	 */
	public abstract void parseResponse(byte[] data) throws Slt5009Exception;
}
