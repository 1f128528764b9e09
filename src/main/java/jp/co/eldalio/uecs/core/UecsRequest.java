/*
 * Holds one received UECS packet: the sender address, the port it arrived on, the raw bytes and
 * the receipt time. All four are set once by the constructor and are only read back through the
 * getters, since there are no setters.
 */
package jp.co.eldalio.uecs.core;

import java.net.InetAddress;

/**
 * 受信したUECSパケット.
 */
public class UecsRequest {

	private InetAddress address;
	private int port;
	private byte[] data;
	private long time;

	/**
	 * コンストラクタ.
	 * @param from 送信元アドレス
	 * @param port 受信ポート
	 * @param data 受信データ
	 * @param time 受信時刻
	 */
	public UecsRequest(InetAddress from, int port, byte[] data, long time) {
		this.address = from;
		this.port = port;
		this.data = data;
		this.time = time;
	}

	/**
	 * 送信元アドレスを取得する.
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * 受信ポートを取得する.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 受信データを取得する.
	 */
	public byte[] getData() {
		// Returns the same array that was given to the constructor, so any change made to it is
		// seen by every later reader.
		return data;
	}

	/**
	 * 受信時刻を取得する.
	 */
	public long getTime() {
		return time;
	}
}
