/*
 * A mutable reply packet that a protocol handler fills in. The address, port and data start as
 * null, 0 and null, and isValid reports whether all three have been given before the reply is
 * sent.
 */
package jp.co.eldalio.uecs.core;

import java.net.InetAddress;

/**
 * 返信するUECSパケット.
 */
public class UecsResponse {

	private InetAddress address;
	private int port;
	private byte[] data;

	/**
	 * 送信先アドレスを取得する.
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * 送信先アドレスを設定する.
	 */
	public void setAddress(InetAddress address) {
		this.address = address;
	}

	/**
	 * 送信先ポートを取得する.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 送信先ポートを設定する.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 送信データを取得する.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * 送信データを設定する.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * 送信先とデータが設定されている場合、trueを返す.
	 */
	public boolean isValid() {
		// Port 0 counts as unset, so a response whose port was never set is invalid even when the
		// address and data are present.
		return address != null && port > 0 && data != null;
	}
}
