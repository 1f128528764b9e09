package jp.co.eldalio.pi.device.unipi;

/**
 * Neuron周辺で発生する実行時例外を表します。
 *
 */
public class NeuronRuntimeException extends RuntimeException {

	/**
	 * コンストラクタです。詳細は{@link RuntimeException#RuntimeException()}を確認してください。
	 */
	public NeuronRuntimeException() {
		// Message and cause both stay null.
		super();
	}

	/**
	 * コンストラクタです。詳細は{@link RuntimeException#RuntimeException(String)}を確認してください。
	 *
	 * @param message
	 */
	public NeuronRuntimeException(String message) {
		super(message);
	}

	/**
	 * コンストラクタです。詳細は{@link RuntimeException#RuntimeException(Throwable)}を確認してください。
	 *
	 * @param cause
	 */
	public NeuronRuntimeException(Throwable cause) {
		// The message becomes cause.toString(), or null when cause is null.
		super(cause);
	}

	/**
	 * コンストラクタです。詳細は{@link RuntimeException#RuntimeException(String, Throwable)}を確認してください。
	 *
	 * @param message
	 * @param cause
	 */
	public NeuronRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * コンストラクタです。詳細は{@link RuntimeException#RuntimeException(String, Throwable, boolean, boolean)}を確認してください。
	 *
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public NeuronRuntimeException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		// With enableSuppression false, addSuppressed records nothing. With writableStackTrace
		// false, the stack trace is not filled in.
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
