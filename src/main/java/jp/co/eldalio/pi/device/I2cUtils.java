/*
 * Retry helpers for I2C transfers: the write overloads try up to tryCount times and rethrow the
 * last exception, and read polls until a full buffer arrives or waitTime milliseconds pass.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.io.i2c.I2C;

public class I2cUtils {
	
	private I2cUtils() {
		super();
	}
	
	public static void write(final I2C i2c, int tryCount,
			final byte data) throws Exception {
		Exception ex = null;
		// A tryCount of 3 allows three attempts; 0 or less makes no attempt and returns without
		// error.
		while (tryCount > 0) {
			try {
				i2c.write(data);
				return;
			} catch (Exception e) {
				ex = e;
				tryCount--;
			}
		}
		if (ex != null) {
			throw ex;
		}
	}
	
	public static void write(final I2C i2c, final int tryCount,
			final byte[] buffer) throws Exception {
		
		write(i2c, tryCount, buffer, 0, buffer.length);
	}
	
	public static void write(final I2C i2c, int tryCount,
			final byte[] buffer, int offset, int size) throws Exception {
		Exception ex = null;
		while (tryCount > 0) {
			try {
				i2c.write(buffer, offset, size);
				return;
			} catch (Exception e) {
				ex = e;
				tryCount--;
			}
		}
		if (ex != null) {
			throw ex;
		}		
	}
	
	public static int read(final I2C i2c, final long waitTime, final byte[] buffer, 
				final int offset, final int size) throws Exception {
		long timeLimit = System.currentTimeMillis() + waitTime;
		int len = 0;
		
		Exception ex = null;
		// Busy-polls with no pause; a read that returns fewer than size bytes is retried, and the
		// last partial length is returned when time runs out unless some attempt threw.
		while (System.currentTimeMillis() <= timeLimit) {
			try {
				len = i2c.read(buffer, offset, size);
				if (len >= size) {
					return len;
				}
			} catch (Exception e) {
				ex = e;
			}
		}
		
		// rethrow the last error
		if (ex != null) {
			throw ex;
		}
		return len;
	}
}
