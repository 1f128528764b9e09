/*
 * Drives a 1-Wire bus through an I2C bridge at address 0x18 on I2C bus 1, turning each bus
 * operation into bridge commands sent over the Pi4J I2C device. Each public operation first polls
 * the status register through busyWait until the busy bit clears, then writes a command and, for
 * reads, moves the read pointer before reading. search walks the 64-bit ROM tree with the triplet
 * command, select addresses one device with MATCH ROM, and the byte read and write methods carry
 * the data that follows. W1Bus.createInstance probes the bridge with busyWait(true) and uses the
 * sysfs bus instead when that throws.
 */
package jp.co.eldalio.pi.device.w1;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.util.BytesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class W1BusDs2482Impl extends W1Bus {
	/** I2Cアドレス */
	private static final int I2C_ADDRESS = 0x18;
	// コンフィグレーションレジスタのビット割り当て
	private static final int DS2482_CONFIG_APU = 0x01;	// 1ビット：アクティブプルアップ
	private static final int DS2482_CONFIG_PPM = 0x02;	// 2ビット：プリビジーパルス
	private static final int DS2482_CONFIG_SPU = 0x04;	// 4ビット：ストロングプルアップ
	private static final int DS2484_CONFIG_WS = 0x08;	// 8ビット：スピードコントロール
	
	private static final int DS2482_STATUS_BUSY = 0x01; // 0ビット
	private static final int DS2482_STATUS_PPD  = 0x02; // 1ビット
	private static final int DS2482_STATUS_SD   = 0x04; // 2ビット
	private static final int DS2482_STATUS_LL   = 0x08; // 3ビット
	private static final int DS2482_STATUS_RST  = 0x10; // 4ビット
	private static final int DS2482_STATUS_SBR  = 0x20; // 5ビット
	private static final int DS2482_STATUS_TSB  = 0x40; // 6ビット
	private static final int DS2482_STATUS_DIR  = (int)0x80L; 	// 7ビット
	
	// 使用するコマンド
	private static final byte DS2482_CMD_DEVICE_RESET = (byte) 0xF0;
	private static final byte DS2482_CMD_READ_BYTE = (byte) 0x96;
	private static final byte DS2482_CMD_WRITE_BYTE = (byte) 0xA5;
	private static final byte DS2482_CMD_TRIPLET = (byte) 0x78;
	private static final byte DS2482_CMD_1W_RESET = (byte) 0xB4;

	// 使用するポインタ
	private static final byte PTR_STATUS = (byte) 0xF0;	// ステータスレジスタ
	private static final byte PTR_READ = (byte) 0xE1;	// リードデータレジスタ
	private static final byte PTR_CONFIG = (byte) 0xC3;	// コンフィグレーションレジスタ
	
	// 使用する1-wireコマンド
	private static final byte W1_CMD_READ_ROM = (byte) 0x33;
	private static final byte W1_CMD_MATCH_ROM = (byte) 0x55;
	private static final byte W1_CMD_SKIP_ROM = (byte) 0xCC;
	private static final byte W1_CMD_SEARCH_ROM = (byte) 0xF0;
	private static Context pi4jContext = Pi4J.newAutoContext();
	private I2C i2cDevice;

	private static final Log logger = LogFactory.getLog(W1BusDs2482Impl.class);

	/**
	 * Opens the bridge on I2C bus 1 at I2C_ADDRESS through the linuxfs-i2c provider; the id joins
	 * the int value in decimal, so it reads "I2C-24@1".
	 */
	public W1BusDs2482Impl(Context context) {
		i2cDevice = context.create(I2C.newConfigBuilder(context)
                .provider("linuxfs-i2c")
                .id("I2C-" + I2C_ADDRESS + '@' + 1)
                .name(getClass().getSimpleName())
                .bus(1)
                .device(I2C_ADDRESS)
                .build());
	}

	public I2C getI2cDevice() {
		return i2cDevice;
	}

	/**
	 * 接続されているデバイスを列挙する。
	 * @return デバイスIDのリスト
	 */
	@Override
	public List<byte[]> search() throws IOException {
		logger.debug("start");
		List<byte[]> results = new ArrayList<byte[]>();

		// 探索失敗か、失敗許容回数を超えたとき
		boolean searchExhausted = false;

		// 最後に0を選んで最後に1を選択した以前のビット位置
		// リセットするとこの値は無効になる
		int searchLastDiscrepancy = -1;

		// 失敗許容回数
		int fetchCount = 50;

		// Holds the ROM being built, bit i at byte i/8 with mask 1<<(i%8); it carries over between
		// passes so that bits below the last discrepancy can be replayed.
		byte[] searchAddress = new byte[8];

		int romBit;

		// 何も見つからない、または失敗許容回数を超えるまで
		while (!searchExhausted && fetchCount-- > 0) {
			// Highest bit where both values were seen and 0 was taken. It becomes the next pass's
			// discrepancy. If it stays -1, the search ends after this pass.
			int last_zero = -1;
			// No presence pulse means no device answered the reset, so the search ends with the
			// ROMs already collected.
			if (!reset()) {
				break;
			}
			// ビット
			boolean direction = false;
			// サーチコマンド
			busyWait(true); // デフォルトポインタが新しいステータスなので
			write(W1_CMD_SEARCH_ROM); // 出力のみ（読み取りなし）
			// 64ビット読み込みまたは0が発生するまで
			int i=0;
			while (i < 64) {
				// 64ビットからデバイスアドレスを順次選択する
				// searchAddress[0] と searchAddress[1]は LSB（0ビット）
				// searchAddress[6] と searchAddress[7]を MSB（63ビット）

				// 前回0が発生後のrorno_idビット（i）：書き込む
				// その後、01の直線の探索を使用する
				// それ以外の、rom_idビット（i）：書き戻す

				final int romByte = i / 8;
				// For example, i = 13 gives romByte 1 and romBit 0x20.
				romBit = 1 << (i & 0x7);

				// 直線探索中か？
				if( i < searchLastDiscrepancy ) {
					direction = (searchAddress[romByte] & romBit) != 0;
				} else { // 現在のbitで決定する
					direction = (i == searchLastDiscrepancy);
				}
				// 次のビットを読む (result = ステータスレジスタ)
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("i=%d, last_zero=%d, direction=%b, romByte=%d, romBit=%d", i, last_zero, direction, romByte, romBit));
				}
				busyWait(false);
				// The requested direction goes in bit 7 of the triplet's data byte; the direction
				// actually taken comes back in the DIR status bit and is what gets stored.
				i2cDevice.write(DS2482_CMD_TRIPLET, (byte) (direction ? 0x80 : 0x00));

				// ステータスを読み込む
				final int status = busyWait(false);

				// SBR and TSB hold the bit and its complement as read from the bus; both set means
				// no device answered this bit, which ends the pass.
				boolean id = (status & DS2482_STATUS_SBR) != 0;
				boolean comp_id = (status & DS2482_STATUS_TSB) != 0;
				direction = (status & DS2482_STATUS_DIR) != 0;
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("i=%d, direction=%b, id=%b, comp_id=%b", i, direction, id, comp_id));
				}

				if (id && comp_id) {
					// ROMアドレスの自動検索(W1_CMD_SEARCH_ROM)が終了
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("break i=%d, id=%b, comp_id=%b", i, id, comp_id));
					}
					break;
				} else {
					// Both bits 0 means the devices differ here; taking 0 marks this as a branch
					// whose 1 side a later pass must visit.
					if (!id && !comp_id && !direction) {
						// 不一致 : 現在のbitにゼロを書き込む、まるで最後のディスクリプションのよう
						last_zero = i;
						if (logger.isDebugEnabled()) {
							logger.debug("last_zero=" + last_zero);
						}
					}
				}

				// ROMアドレスの現在のビットを直接読み出し配列に保存する
				// (最初は全ゼロにしておく)
				if (direction) {
					// Bits are overwritten in both directions because the array still holds the
					// previous pass's ROM.
					searchAddress[romByte] |= romBit;
				} else {
					searchAddress[romByte] &= (byte)(~romBit);
				}
				i++;
			} // 64ビットを超える
			// ID訂正のための最後の位置から最後のビットに保存、次の検索
			searchLastDiscrepancy = last_zero;

			// 誤り回数
			if (last_zero < 0) {
				// これ以上検索なし
				searchExhausted = true;
				logger.debug("search exhausted.");
			}
			// 不良CRCが発生しないことを確認
			if (crc8(searchAddress, 7) == searchAddress[7]) {
				// 見つけたROMをリストに保存
				byte[] rom = new byte[searchAddress.length];
				// A copy is stored because searchAddress is reused by the next pass.
				System.arraycopy(searchAddress, 0, rom, 0, rom.length);
				results.add(rom);
				logger.debug("ROM=" + BytesUtils.toHexString(rom));
			} else {
				logger.warn("ROM CRC8 error : " + BytesUtils.toHexString(searchAddress));
			}
		} // 何も見つからない、または失敗許容回数を超えるまで
		logger.debug("end. list=" + results.size());
		return results;
	}

	/**
	 * 接続されている1つのデバイスを選択し、通信状態にする
	 * @param address デバイスのアドレス
	 * @throws IOException
	 */
	@Override
	public void select(byte[] address) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("select ROM=" + BytesUtils.toHexString(address));
		}
		// The reset result is not checked; MATCH ROM is followed by every byte of address, so it
		// must hold the whole 8-byte ROM including its CRC.
		reset();
		write(W1_CMD_MATCH_ROM);
		for (int i = 0; i < address.length; i++) {
			write(address[i]);
		}
	}

	/**
	 * 現在のステータスの取得
	 * @param setPtr true:ステータスポインタ更新 false:ポインタ更新なし
	 * @return 
	 * @throws IOException
	 */
	private int readStatus(boolean setPtr) throws IOException {
		// With setPtr the read pointer is moved to the status register first; without it the read
		// returns whichever register the pointer already selects.
		if (setPtr) {
			// ステータスポインタセット
			setReadPtr(PTR_STATUS);
		}
		int b = i2cDevice.read();
		if (logger.isDebugEnabled()) {
			logger.debug("status = " + String.format("%02X", b));
		}
		return b;
	}

	/**
	 * ビジー状態待ち
	 * @param setReadPtr true:ステータスポインタ更新 false:ポインタ更新なし
	 * @throws IOException
	 */
	@Override
	public int busyWait(boolean setReadPtr) throws IOException {
		int status;
		int n = 1000;
		// With setReadPtr true the pointer is rewritten on every poll; after 1000 polls that still
		// show busy, an unchecked RuntimeException is thrown rather than an IOException.
		while (((status = readStatus(setReadPtr)) & DS2482_STATUS_BUSY) != 0) {
			if (--n <= 0) {
				throw new RuntimeException("timeout");
			}
		}
		return status;
	}

	/**
	 * 1-wireバスをリセット
	 * @return
	 * @throws IOException
	 */
	private boolean reset() throws IOException {
		logger.debug("reset");
		busyWait(true);

		i2cDevice.write(DS2482_CMD_1W_RESET);

		// Waits for the reset to finish without moving the pointer; the PPD bit of that final
		// status tells whether any device sent a presence pulse.
		int status = busyWait(false);

		// デバイスの存在確認はビットチェックで行う
		return (status & DS2482_STATUS_PPD) != 0;
	}

	/**
	 * 1byte取得
	 * @return 
	 * @throws IOException
	 */
	@Override
	public byte read() throws IOException {
		busyWait(true);
		i2cDevice.write(DS2482_CMD_READ_BYTE);
		busyWait(false);
		// After READ_BYTE completes, the pointer is moved to the read data register so the next
		// plain I2C read returns the received byte rather than the status.
		setReadPtr(PTR_READ);
		return (byte) i2cDevice.read();
	}

	private void setReadPtr(byte readPtr) throws IOException {
		// Sends PTR_READ followed by the target register pointer, which picks the register
		// returned by later plain I2C reads.
		i2cDevice.write(PTR_READ, readPtr);
	}

	/**
	 * データ取得
	 * @param b バッファ領域
	 * @param offset バッファ位置オフセット
	 * @param length 読み込み数
	 * @return 読み込んだ数
	 * @throws IOException
	 */
	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		// Fills b[offset] to b[offset+length-1] with one bus byte each and always reports length;
		// a length of 0 leaves b untouched.
		for (int cnt = offset; cnt < offset + length; cnt++) {
			b[cnt] = read();
		}
		return length;
	}


	/**
	 * データ出力
	 * @param bytes バイト列
	 * @throws IOException
	 */
	@Override
	public void write(final byte... bytes) throws IOException {
		// Each byte waits for idle with the pointer on status before WRITE_BYTE; the wait after
		// the last byte is left to the next operation's busyWait.
		for (byte b : bytes) {
			busyWait(true);
			i2cDevice.write(DS2482_CMD_WRITE_BYTE, b);
		}
	}

	@Override
	public void write(byte[] b, int offset, int length) throws IOException {
		// Same sequence as the varargs write, over b[offset] to b[offset+length-1].
		for (int cnt = offset; cnt < offset + length; cnt++) {
			busyWait(true);
			i2cDevice.write(DS2482_CMD_WRITE_BYTE, b[cnt]);
		}
	}

	/**
	 * デバイスファイルを閉じる
	 */
	@Override
	public synchronized void close() throws IOException {
		// なにもしない
	}

}
