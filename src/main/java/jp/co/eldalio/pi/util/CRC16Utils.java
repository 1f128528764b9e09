/*
 * Computes a CRC-16/MODBUS checksum over a slice of a byte array, processing bits
 * least-significant first.
 */
package jp.co.eldalio.pi.util;

/**
 * CRC-16(Modbus)ユーティリティ
 */
public class CRC16Utils {

	private CRC16Utils() {}

	/**
	 * CRC-16/MODBUSを計算する。
	 * @param buf データ
	 * @param off 開始位置
	 * @param len 長さ
	 * @return CRC(下位16bit)
	 */
	public static int getCRC(byte[] buf, int off, int len) {
		// Starts from 0xFFFF. When len is 0 the loop does not run, and 0xFFFF is returned.
		int crc = 0xFFFF;
		for (int i = off; i < off + len; i++) {
			crc ^= (buf[i] & 0xFF);
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x0001) != 0) {
					// When the low bit is set, the value is shifted right and XORed with 0xA001,
					// the bit-reversed Modbus polynomial; otherwise it is only shifted. The result
					// always fits in 16 bits.
					crc = (crc >>> 1) ^ 0xA001;
				} else {
					crc >>>= 1;
				}
			}
		}
		return crc;
	}
}
