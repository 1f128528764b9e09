/*
 * I2C device that does nothing, used by I2cDeviceBase in development mode: every transfer returns
 * 0 without touching hardware, isOpen reports false and each accessor returns null.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.common.Metadata;
import com.pi4j.context.Context;
import com.pi4j.exception.InitializeException;
import com.pi4j.exception.ShutdownException;
import com.pi4j.io.i2c.I2C;
import com.pi4j.io.i2c.I2CConfig;
import com.pi4j.io.i2c.I2CProvider;
import com.pi4j.io.i2c.I2CRegister;

public class I2CMockImpl implements I2C {

	@Override
	public void close() {

	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public I2CRegister getRegister(final int register) {
		// Returns null, so a caller asking for a register object gets nothing it can use.
		return null;
	}

	@Override
	public I2CConfig config() {
		return null;
	}

	@Override
	public I2C name(final String name) {
		// name and description return null rather than this object, so calls chained on their
		// result throw NullPointerException.
		return null;
	}

	@Override
	public I2C description(final String name) {
		return null;
	}

	@Override
	public I2CProvider provider() {
		return null;
	}

	@Override
	public String id() {
		return null;
	}

	@Override
	public String name() {
		return null;
	}

	@Override
	public String description() {
		return null;
	}

	@Override
	public Metadata metadata() {
		return null;
	}

	@Override
	public Object initialize(final Context context) throws InitializeException {
		return null;
	}

	@Override
	public Object shutdown(final Context context) throws ShutdownException {
		return null;
	}

	@Override
	public int read() {
		// Reads report 0 bytes and leave the buffer untouched, so I2cUtils.read keeps polling
		// until its wait time runs out and then returns 0.
		return 0;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int size) {
		return 0;
	}

	@Override
	public int write(final byte data) {
		// Writes report 0 and never throw, so I2cUtils.write returns after its first attempt.
		return 0;
	}

	@Override
	public int write(final byte[] buffer, final int offset, final int size) {
		return 0;
	}

	@Override
	public int readRegister(final int register) {
		return 0;
	}

	@Override
	public int readRegister(final byte[] command, final byte[] buffer, final int offset, final int size) {
		return 0;
	}
	
	@Override
	public int readRegister(final int register, final byte[] buffer, final int offset, final int size) {
		return 0;
	}

	@Override
	public int writeRegister(final int register, final byte data) {
		return 0;
	}

	@Override
	public int writeRegister(final int register, final byte[] buffer, final int offset, final int size) {
		return 0;
	}

	@Override
	public int writeRegister(final byte[] command, final byte[] buffer, final int offset, final int size) {
		return 0;
	}
}
