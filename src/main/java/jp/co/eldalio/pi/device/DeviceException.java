/*
 * Checked exception for device failures; each of its four constructors passes its message and
 * cause straight to Exception.
 */
package jp.co.eldalio.pi.device;

/**
 * デバイス例外
 */
public class DeviceException extends Exception {

	/** コンストラクタ。 */
	public DeviceException() {
		super();
	}

	/** コンストラクタ。 */
	public DeviceException(String message) {
		super(message);
	}

	/** コンストラクタ。 */
	public DeviceException(Throwable cause) {
		super(cause);
	}

	/** コンストラクタ。 */
	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}
}
