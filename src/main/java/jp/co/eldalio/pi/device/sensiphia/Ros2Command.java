/*
 * Base for one Modbus request and reply. A subclass supplies the frame (toBytes) and the decoding
 * (parseResponse). read() collects incoming chunks into a buffer sized to the expected reply and
 * rejects an exception reply as soon as five bytes are present. Once the buffer is full it checks
 * the CRC, parses and sets completed, which the coordinator's waiting thread polls. readIndex is
 * never reset, so each instance serves one exchange.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.CRC16Utils;

public abstract class Ros2Command {

	/**
	 * CRCデータ長
	 */
	public static final int CRC_LEN = 2;

	/**
	 * デフォルトのタイムアウト値
	 */
	public static final long DEFAULT_TIMEOUT = 1500;

	public static final String CMD_CHANGE_ADDRESS = "A";
	public static final String CMD_START_VERIFICATION = "V";

	/**
	 * Milliseconds the coordinator waits for completion; subclasses that override getTimeout
	 * bypass this field.
	 */
	private long timeout = DEFAULT_TIMEOUT;

	private int address;
	private boolean completed;
	private byte[] readBuffer;
	private int readIndex;

	/**
	 * @param address
	 * @param bufferSize
	 */
	public Ros2Command(int address, int bufferSize) {
		this.address = address;
		// The buffer length is the exact reply length, so a reply is treated as complete by byte
		// count alone.
		this.readBuffer = new byte[bufferSize];
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * @return the completed
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * @param completed
	 *            the completed to set
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * @return the response
	 */
	public byte[] getResponse() {
		return readBuffer;
	}

	/**
	 * 送信バイト配列を取得
	 * 
	 * @return byte[]
	 */
	public abstract byte[] toBytes();

	/**
	 * データ受信
	 * 
	 * @param data
	 * @throws Ros2Exception
	 */
	public void read(byte[] data) throws Ros2Exception {
		// A chunk that would overrun the buffer is rejected whole, and none of its bytes are
		// copied.
		if (readIndex + data.length > readBuffer.length) {
			// バッファオーバー
			throw new Ros2Exception("buffer overflow.");
		}
		System.arraycopy(data, 0, readBuffer, readIndex, data.length);
		readIndex += data.length;
		// エラーチェック
		if (readIndex >= 5) {
			// A Modbus exception reply is five bytes: address, function code with 0x80 added,
			// exception code and CRC. A function byte above 0x80 from this address raises the
			// error with both codes, for example 0x84 and 0x02.
			if (readBuffer[0] == getAddress() && (readBuffer[1] & 0xff) > 0x80) {
				throw new Ros2Exception("modbus error.", String.format("0x%02X", readBuffer[1]),
						String.format("0x%02X", readBuffer[2]));
			}
		}
		if (readIndex >= readBuffer.length) {
			// CRCチェック
			int crc = CRC16Utils.getCRC(readBuffer, 0, readBuffer.length - CRC_LEN);
			// The CRC is over all but the last two bytes, low byte at length-2. The message shows
			// the computed CRC low byte first.
			if (!(readBuffer[readBuffer.length - 1] == (byte) (crc >> 8)
					&& readBuffer[readBuffer.length - 2] == (byte) crc)) {
				throw new Ros2Exception(
						"bad CRC : " + BytesUtils.toHexString(new byte[] { (byte) crc, (byte) (crc >> 8) }) + ", data="
								+ BytesUtils.toHexString(readBuffer));
			}
			// レスポンス解析
			parseResponse(readBuffer);
			// This is set only after parseResponse returns, so a parse exception leaves the
			// command incomplete.
			setCompleted(true);
		}
	}

	/**
	 * データ受信
	 * 
	 * @param data データ
	 * @throws Ros2Exception
	 */
	public abstract void parseResponse(byte[] data) throws Ros2Exception;

}
