/*
 * Requests one data group, sent as address, "D", group number and "!", and parses the reply into a
 * list of doubles. After locating the reply header it checks the trailing three-character CRC when
 * enabled, then splits the remaining text at each sign into numbers. A rejected reply leaves the
 * list empty, which SDI12EndDevice treats as a failure.
 */
package jp.co.eldalio.pi.device.sdi12;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.util.BytesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 測定値送信コマンド。
 */
public class SendDataCommand extends SDI12Command {
	private static final String COMMAND = "D";

	private int groupNo;
	private List<Double> dataList = new ArrayList<Double>();
	private static final Log LOGGER = LogFactory.getLog(SendDataCommand.class);
	private boolean crc;

	/**
	 * コンストラクタ。
	 */
	public SendDataCommand(String address) {
		this(address, false);
	}

	public SendDataCommand(String address, boolean crc) {
		this(address, 0, crc);
	}

	/**
	 * コンストラクタ。
	 */
	public SendDataCommand(String address, int groupNo, boolean crc) {
		// The group number is both the request parameter and part of the echoed header, so group 3
		// at address "0" sends "0D3!".
		super(COMMAND, address, "" + groupNo);
		this.groupNo = groupNo;
		this.crc = crc;
	}

	/**
	 * データリストを返す。
	 * @return データリスト
	 */
	public List<Double> getDataList() {
		return dataList;
	}

	@Override
	public void parseResponse(byte[] data) {
		String res = BytesUtils.toString(data, CHARSET);
		String header = isShortResponse() ? getAddress()
				: (getAddress() + COMMAND + groupNo + "!" + getAddress());

		// In short mode the header is just the address, so its first occurrence marks the reply
		// start.
		int readIdx = res.indexOf(header);
		if (readIdx < 0) {
			LOGGER.warn("illegal response : [" + res + "]");
			return;
		}

		readIdx += header.length();
		if (crc) {
			// The CRC covers the reply's address character and values but not the three CRC
			// characters at the end.
			String crcStr = getCRC(res.substring(readIdx - 1, res.length() - 3));
			if (!res.substring(res.length() - 3).equals(crcStr)) {
				LOGGER.warn("CRC unmatched ("
						+ BytesUtils.toHexString(crcStr.getBytes()) + ") : data=[" 
						+ res + "], crc=["
						+ BytesUtils.toHexString(res.substring(res.length() - 3).getBytes()) + "]");
				// A mismatch returns with the list still empty.
				return;
			}
		}

		// In CRC mode the last three characters are CRC, not data; byte and char lengths match
		// because replies are decoded as US-ASCII.
		int len = this.crc ? (data.length - 3) : data.length;
		if (len > readIdx) {
			StringBuilder sb = new StringBuilder();
			while(readIdx < len) {
				char c = res.charAt(readIdx++);
				switch(c) {
				case '+':
				case '-':
					// + - がくるたびにリストにデータを追加する
					if (sb.length() > 1) {
						// Each sign starts a new number, so "+1.23-4.5" yields 1.23 and -4.5; a
						// lone sign with no digits is skipped.
						dataList.add(Double.parseDouble(sb.toString()));
					}
					sb.setLength(0);
					break;
				}
				sb.append(c);
			}
			// The last number has no following sign and is added after the loop.
			if (sb.length() > 1) {
				dataList.add(Double.parseDouble(sb.toString()));
			}
		}
	}
}
