/*
 * Spi that touches no hardware. Every transfer, read and write returns 0, isOpen returns false,
 * and open and close do nothing. Each accessor for config, name, description, provider, id,
 * metadata and the initialize/shutdown hooks returns null.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.common.Metadata;
import com.pi4j.context.Context;
import com.pi4j.exception.InitializeException;
import com.pi4j.exception.ShutdownException;
import com.pi4j.io.spi.Spi;
import com.pi4j.io.spi.SpiConfig;
import com.pi4j.io.spi.SpiProvider;

/**
 * Spiデバイスのモックインプリです。<br/>
 * マイコンプログラムのテスト時に使用します。<br/>
 * 
 *
 *
 */
public class SpiDeviceMockImpl implements Spi {

	public boolean isOpen() {
		return false;
	}

	public void open() {

	}

	public void close() {

	}

	/**
	 * Returns 0 without filling read, so callers see no bytes transferred and the read buffer
	 * keeps its previous contents.
	 */
	public int transfer(byte[] write, int writeOffset, byte[] read, int readOffset, int numberOfBytes) {
		return 0;
	}

	@Override
	public SpiConfig config() {
		return null;
	}

	@Override
	public Spi name(String name) {
		return null;
	}

	@Override
	public Spi description(String description) {
		return null;
	}

	@Override
	public SpiProvider provider() {
		return null;
	}

	public String id() {
		return null;
	}

	public String name() {
		return null;
	}

	public String description() {
		return null;
	}

	public Metadata metadata() {
		return null;
	}

	public Object initialize(Context context) throws InitializeException {
		return null;
	}

	public Object shutdown(Context context) throws ShutdownException {
		return null;
	}

	public int read() {
		return 0;
	}

	public int read(byte[] buffer, int offset, int length) {
		return 0;
	}

	public int write(byte b) {
		return 0;
	}

	public int write(byte[] data, int offset, int length) {
		return 0;
	}
}//end of class
