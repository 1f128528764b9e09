/*
 * Checked exception for failures in the control logic, built from either a message or a wrapped
 * cause.
 */
package jp.co.eldalio.pi.logic;

/**
 * ロジック例外
 */
public class LogicException extends Exception {

	/** コンストラクタ。 */
	public LogicException(String message) {
		super(message);
	}

	/** コンストラクタ。 */
	public LogicException(Throwable cause) {
		super(cause);
	}
}
