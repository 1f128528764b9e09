/*
 * Network error kinds, each holding the message key that NwUtils looks up to build a readable
 * prefix.
 */
package jp.co.eldalio.pi.util;

public enum NwErrorCode {
	HTTP_401("nw.error.http401"),
	TIMEOUT("nw.error.timeout"),
	UNKNOWN_HOST("nw.error.unknownHost");

	private String code;

	private NwErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
