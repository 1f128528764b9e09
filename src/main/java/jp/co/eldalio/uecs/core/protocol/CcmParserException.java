/*
 * Checked exception for CCM parse failures that keeps the raw CCM text next to the message and
 * cause.
 */
package jp.co.eldalio.uecs.core.protocol;

public class CcmParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private String ccmMessage;

	public CcmParserException(String message, Throwable cause, String ccmMessage) {
		super(message, cause);
		this.ccmMessage = ccmMessage;
	}

	public String getCcmMessage() {
		return ccmMessage;
	}
}
