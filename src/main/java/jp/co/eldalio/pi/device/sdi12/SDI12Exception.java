/*
 * SDI-12 failure type extending DeviceException, so callers catching DeviceException also catch
 * bus timeouts and wrapped send errors.
 */
package jp.co.eldalio.pi.device.sdi12;

import jp.co.eldalio.pi.device.DeviceException;

/**
 * SDI-12関連の例外。
 */
public class SDI12Exception extends DeviceException {

	public SDI12Exception() {
	}

	public SDI12Exception(String message) {
		super(message);
	}

	public SDI12Exception(Throwable cause) {
		super(cause);
	}

	public SDI12Exception(String message, Throwable cause) {
		super(message, cause);
	}

}
