package jp.co.eldalio.pi.device.w1;

import com.pi4j.context.Context;

import java.io.IOException;
import java.util.List;

import jp.co.eldalio.pi.SysRuntime;

/**
 * Base for 1-Wire bus access. Implementations drive a DS2482 bridge over I2C, use the kernel's
 * sysfs w1 files, or return fixed data in development mode.
 */
public abstract class W1Bus {
	/**
	 * バスオブジェクトファクトリメソッド
	 * @param context
	 * @return
	 */
	public static final W1Bus createInstance(Context context) {
		W1Bus instance;
		if (SysRuntime.isDevelopmentMode()) {
			instance = new W1BusDummyImpl();
		} else {
			// Any exception from construction or from the first status poll selects the sysfs
			// implementation instead. This includes the timeout RuntimeException.
			try {
				instance = new W1BusDs2482Impl(context);
				// 存在しないデバイスの場合は例外発生
				instance.busyWait(true);
			} catch (Exception e) {
				instance = new W1BusLocalImpl();
			}
		}
		return instance;
	}

	/**
	 * 接続されているデバイスを列挙する
	 * @return 接続されているデバイスIDのリスト
	 * @throws IOException
	 */
	public abstract List<byte[]> search() throws IOException;

	/**
	 * デバイスを選択する
	 * @param address デバイスアドレス
	 * @throws IOException
	 */
	public abstract void select(byte[] address) throws IOException;

	/**
	 * ビジー状態待ち
	 * @param setReadPtr true:ステータスポインタ更新 false:ポインタ更新なし
	 * @return 
	 * @throws IOException
	 */
	public abstract int busyWait(boolean setReadPtr) throws IOException;

	/**
	 * 1byte取得
	 * @return 
	 * @throws IOException
	 */
	public abstract byte read() throws IOException;

	/**
	 * データ取得
	 * @param b バッファ領域
	 * @param offset バッファ位置オフセット
	 * @param length 読み込み数
	 * @return 読み込んだ数
	 * @throws IOException
	 */
	public abstract int read(byte[] b, int offset, int length) throws IOException;

	/**
	 * データ出力
	 * @param bytes バイト列
	 * @throws IOException
	 */
	public abstract void write(final byte... bytes) throws IOException;

	/**
	 * データ出力
	 * @param b バイト列
	 * @param offset バッファ位置オフセット
	 * @param length 出力数
	 * @throws IOException
	 */
	public abstract void write(byte[] b, int offset, int length) throws IOException;

	/**
	 * バスオブジェクトを閉じる
	 */
	public abstract void close() throws IOException;

	/**
	 * CRC8 (DS18B20 ROM CRC 0x8C)
	 * 
	 * @param addr アドレスデータ領域
	 * @param len アドレスデータ長
	 * @return チェックサム
	 */
	public byte crc8(byte[] addr, int len) {
		// Reflected CRC-8 with polynomial 0x8C, fed LSB first. Example: {0x01} gives 0x5E. len 0
		// returns 0. Callers compare the CRC of bytes 0-6 with byte 7.
		int crc = 0;

		for (int i = 0; i < len; i++) {
			int inbyte = addr[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				int mix = (crc ^ inbyte) & 1;
				crc = crc >> 1;
				if (mix != 0) {
					crc ^= 0x8c;
				}
				inbyte >>= 1;
			}
		}
		return (byte) crc;
	}

}
