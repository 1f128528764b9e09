/*
 * Reads 1-Wire devices through the Linux sysfs tree under /sys/bus/w1/devices instead of driving
 * the bus: search turns device directory names into 8-byte ROMs, select opens that device's
 * w1_slave or page0 file, and read, write and busyWait act on the open file. The io field is the
 * state these calls share, so select must come before any of them.
 */
package jp.co.eldalio.pi.device.w1;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.util.BytesUtils;

public class W1BusLocalImpl extends W1Bus {
	private static final String DATA_FILE = "w1_slave";
	private static final String PAGE0_FILE = "page0";
	private static final String SYSTEM_DIR = "/sys/bus/w1/devices/";
	private File accessFile;
	RandomAccessFile io;

	/**
	 * 接続されているデバイスを列挙する。
	 * @return デバイス住所の配列リスト
	 * @throws IOException
	 */
	@Override
	public List<byte[]> search() throws IOException {
		List<byte[]> idList = new ArrayList<byte[]>();
		File sysdir = new File(SYSTEM_DIR);
		if (sysdir.exists() && sysdir.isDirectory()) {
			for (File f : sysdir.listFiles()) {
				if (f.isDirectory()) {
					String dname = f.getName();
					String adrStr = null;
					// Only directories whose name starts with the DS18B20 or DS2438 model ID
					// string are taken; substring(3) drops a two-character prefix and its dash, so
					// a name of the form <id>-0123456789cd gives <id>0123456789cd, seven bytes,
					// and crc8 over those supplies the eighth.
					if (dname.startsWith(W1ProductModel.MAXIM_DS18B20.getModelIDString())) {
						adrStr = W1ProductModel.MAXIM_DS18B20.getModelIDString() + dname.substring(3);
					} else if (dname.startsWith(W1ProductModel.MAXIM_DS2438.getModelIDString())) {
						adrStr = W1ProductModel.MAXIM_DS2438.getModelIDString() + dname.substring(3);
					}
					if (adrStr != null) {
						idList.add(BytesUtils.toHexBytes(adrStr + String.format("%02X", crc8(BytesUtils.toHexBytes(adrStr), 7))));
					}
				}
			}
		}
		return idList;
	}
	
	public File getDataFile(final byte[] address, final String fileName) {
		String addr = BytesUtils.toHexString(address).toLowerCase();
		// Reverses search: byte 0 becomes the prefix and bytes 1 to 6 the part after the dash, the
		// CRC byte is dropped, and the hex is lowered to match the directory name.
		String subdir = addr.substring(0, 2) + "-" + addr.substring(2, 14);
		return new File(SYSTEM_DIR, subdir + "/" + fileName);
	}
	
	/**
	 * 接続されている1つのデバイスを選択し、通信状態にする
	 * @param address デバイスのアドレス
	 * @throws IOException
	 */
	@Override
	public synchronized void select(final byte[] address) throws IOException {
		// Any file from an earlier select is closed first; page0 is opened only when there is no
		// w1_slave file, and either one is opened read-only.
		close();
		accessFile = getDataFile(address, DATA_FILE);
		if (accessFile.exists()) {
			io = new RandomAccessFile(accessFile, "r");
		} else {
			accessFile = getDataFile(address, PAGE0_FILE);
			io = new RandomAccessFile(accessFile, "r");
		}
	}

	@Override
	public int busyWait(final boolean setReadPtr) throws IOException {
		// Skips zero bytes and returns the first non-zero byte, or -1 at end of file; reading the
		// 1000th byte throws an IOException whatever its value.
		int n = 1000, status;
		// 0以外のバイトが読めるまで読み進める
		while((status = io.read()) > -1) {
			if (--n <= 0) {
				throw new IOException("timeout");
			}
			if (status != 0) {
				break;
			}
		}

		return status;
	}
	
	@Override
	public byte read() throws IOException {
		// At end of file io.read() gives -1, which casts to the byte 0xFF.
		return (byte) io.read();
	}

	@Override
	public int read(final byte[] b, final int offset, final int length) throws IOException {
		return io.read(b, offset, length);
	}

	@Override
	public void write(final byte... b) throws IOException {
		io.write(b);
	}

	@Override
	public void write(final byte[] b, final int offset, final int length) throws IOException {
		io.write(b, offset, length);
	}

	@Override
	public synchronized void close() throws IOException {
		if (io != null) {
			io.close();
		}
	}

}
