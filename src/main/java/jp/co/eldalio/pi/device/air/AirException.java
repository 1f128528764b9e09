/*
 * Checked exception for API-level failures in the air device code; its five constructors pass the
 * message, cause and suppression options straight to Exception, and AirGatewayCommand.receive
 * wraps charset failures in it.
 */
package jp.co.eldalio.pi.device.air;

/**
 * APIレベルでの例外を定義します。
 */
public class AirException extends Exception {

	public AirException() {
		super();
	}

	public AirException(String message) {
		super(message);
	}

	public AirException(Throwable cause) {
		super(cause);
	}

	public AirException(String message, Throwable cause) {
		super(message, cause);
	}

	public AirException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
