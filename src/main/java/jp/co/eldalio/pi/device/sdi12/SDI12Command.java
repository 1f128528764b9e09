/*
 * Base for every SDI-12 request: subclasses supply a command letter and parameters, toBytes frames
 * them for sending, and the coordinator later hands back the reply through setResponse, which
 * stores the bytes and then calls the subclass's parseResponse. Completion, short-response mode
 * and timeout are per-command state set by the coordinator around a single send-and-wait cycle.
 * getCRC computes the three-character CRC that replies carry in CRC mode.
 */
package jp.co.eldalio.pi.device.sdi12;

import jp.co.eldalio.pi.util.BytesUtils;

/**
 * SDI-12コマンド共通クラス。
 */
public abstract class SDI12Command {
	/**
	 * Used both to encode the outgoing request and to decode replies, so byte and char offsets
	 * match one to one.
	 */
	public static final String CHARSET = "us-ascii";
	/**
	 * Milliseconds the coordinator waits for a complete reply before treating the command as timed
	 * out.
	 */
	public static final long DEFAULT_TIMEOUT = 3000L;

	public static final String CMD_CHANGE_ADDRESS = "A";
	public static final String CMD_START_VERIFICATION = "V";

	/** 応答待ちのタイムアウト時間(ミリ秒) */
	private long timeout = DEFAULT_TIMEOUT;
	private String command;
	private String address;
	private String params;
	/** 応答データ */
	private byte[] response;
	/**
	 * Set to true by the coordinator once a CR and an LF have been received for this command; the
	 * waiting sender loops on this flag.
	 */
	private boolean completed;
	/**
	 * When true, parsers expect the reply to start with the bare address; when false they look for
	 * the echoed request followed by the address.
	 */
	private boolean shortResponse;

	/**
	 * コンストラクタ。
	 */
	public SDI12Command(String command, String address) {
		this(command, address, "");
	}
	
	/**
	 * コンストラクタ。
	 */
	public SDI12Command(String command, String address, String param) {
		this.command = command;
		this.address = address;
		this.params = param;
	}

	/**
	 * コマンド名を返す。
	 * @return コマンド名
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * コマンド対象のアドレスを返す
	 * @return address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * コマンドのパラメータを返す
	 * @return params
	 */
	public String getParams() {
		return params;
	}
	
	/**
	 * 応答のタイムアウト時間を返す。
	 * @return timeout 応答のタイムアウト時間(ミリ秒)
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * 応答のタイムアウト時間を設定する。
	 * @param timeout  応答のタイムアウト時間(ミリ秒)
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * 応答の受信が完了したかを返す。
	 * @return 応答の受信が完了したらtrue
	 */
	public boolean isCompleted() {
		return completed;
	}

	/**
	 * 応答の受信完了を設定する。
	 */
	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * 短縮モードかを返す。
	 * @return 短縮モードならtrue
	 */
	public boolean isShortResponse() {
		return shortResponse;
	}

	/**
	 * 短縮モードを設定する。
	 * @param shortResponse 短縮応答が必要ならtrue
	 */
	public void setShortResponse(boolean shortResponse) {
		this.shortResponse = shortResponse;
	}

	/**
	 * 応答データを返す。
	 * @return 応答データ
	 */
	public byte[] getResponse() {
		return response;
	}

	/**
	 * 応答データを設定する。
	 * @param response 応答データ
	 */
	public void setResponse(byte[] response) {
		// The response is stored before parsing so parseResponse implementations and callers see
		// the same bytes; the parsed getters are valid only after this returns.
		this.response = response;
		parseResponse(response);
	}

	/**
	 * コマンドデータをバイト列に変換する。
	 * @return コマンドのバイト列
	 */
	public byte[] toBytes() {
		// Frame is address, command, parameters and a closing "!", so address "0" with command "M"
		// and no parameters gives "0M!".
		return BytesUtils.toBytes(getAddress() + getCommand() + getParams() + "!", CHARSET);
	}

	/**
	 * 応答データを解釈する。
	 */
	public abstract void parseResponse(byte[] data);

	/**
	 * CRC算出。
	 * @param resp 応答文字列
	 * @return CRC(3文字)
	 */
	public String getCRC(String resp) {
		char[] crcStr = new char[3];
		int crc = 0;

		// CRC-16 with the reflected polynomial 0xA001 and a start value of 0, processed one
		// character and eight bit-shifts at a time; the result always fits in 16 bits.
		for (int i = 0; i < resp.length(); i++) {
			crc ^= resp.charAt(i);
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x0001) > 0) {
					crc >>= 1;
					crc ^= 0xa001;
				} else {
					crc >>= 1;
				}
			}
		}
		// The 16 bits are split into 4, 6 and 6 bits, each ORed with 0x40 to make a printable
		// character; for example crc 0x1234 gives 0x41, 0x48, 0x74, that is "AHt".
		crcStr[0] = (char) (0x40 | (crc >> 12));
		crcStr[1] = (char) (0x40 | ((crc >> 6) & 0x003F));
		crcStr[2] = (char) (0x40 | (crc & 0x003F));
		return "" + crcStr[0] + crcStr[1] + crcStr[2];
	}
}
