/*
 * Static helpers that convert between byte arrays and uppercase hex text, and between byte arrays
 * and strings in a charset given by name.
 */
package jp.co.eldalio.pi.util;

import java.nio.charset.Charset;

/**
 * バイト配列ユーティリティ
 */
public class BytesUtils {

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private BytesUtils() {}

	/**
	 * 16進文字列(大文字、区切りなし)に変換する。
	 */
	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, "");
	}

	/**
	 * 16進文字列(大文字)に区切り文字を挟んで変換する。
	 */
	public static String toHexString(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// The separator goes only between bytes; for example {0x0A, 0xFF} with ":" gives
			// "0A:FF", and an empty array gives "".
			if (i > 0) {
				sb.append(separator);
			}
			// %02X prints a negative byte as its unsigned value, so -1 becomes "FF".
			sb.append(String.format("%02X", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * 16進文字列をバイト配列に変換する。
	 */
	public static byte[] toHexBytes(String hex) {
		// Reads two characters per byte, so an odd trailing digit is not read. A non-hex pair
		// throws NumberFormatException from parseInt, and "7F80" gives {0x7F, (byte) 0x80}.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * バイト配列を文字列に変換する。
	 */
	public static String toString(byte[] bytes, String charset) {
		// Charset.forName throws for an unknown or malformed charset name instead of falling back
		// to a default.
		return new String(bytes, Charset.forName(charset));
	}

	/**
	 * バイト配列の一部を文字列に変換する。
	 */
	public static String toString(byte[] bytes, int offset, int length, String charset) {
		return new String(bytes, offset, length, Charset.forName(charset));
	}

	/**
	 * 文字列をバイト配列に変換する。
	 */
	public static byte[] toBytes(String str, String charset) {
		return str.getBytes(Charset.forName(charset));
	}
}
