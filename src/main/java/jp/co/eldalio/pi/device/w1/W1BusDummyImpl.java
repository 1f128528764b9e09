/*
 * Stands in for the bus when SysRuntime reports development mode: search invents one ROM per
 * W1ProductModel value, with the model ID as family byte, zeros in the middle and a running
 * counter 0, 1, 2 in the last byte, while each other operation does nothing and returns 0.
 */
package jp.co.eldalio.pi.device.w1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class W1BusDummyImpl extends W1Bus {
	@Override
	public List<byte[]> search() throws IOException {
		List<byte[]> idList = new ArrayList<byte[]>();
		byte no = 0;
		for (W1ProductModel model : W1ProductModel.values()) {
			idList.add(new byte[]{model.getModelID(), 0, 0, 0, 0, 0, 0, no++});
		}
		return idList;
	}
	@Override
	public synchronized void select(final byte[] address) throws IOException {}

	@Override
	public int busyWait(final boolean setReadPtr) throws IOException {return 0;}
	
	@Override
	public byte read() throws IOException {return 0;}

	@Override
	public int read(final byte[] b, final int offset, final int length) throws IOException {
		return 0;
	}

	@Override
	public void write(final byte... b) throws IOException {}

	@Override
	public void write(final byte[] b, final int offset, final int length) throws IOException {}

	@Override
	public void close() throws IOException {}
}
