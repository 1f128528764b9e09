/*
 * Starts a measurement with "M", or "MC" when CRC mode is on, and parses the reply into the
 * seconds until data is ready and the number of values. The reply after the header is read as
 * three digits of seconds then one digit of count, so "00053" means 5 seconds and 3 values. Fields
 * missing from a short reply stay 0.
 */
package jp.co.eldalio.pi.device.sdi12;

import jp.co.eldalio.pi.util.BytesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 測定開始コマンド。
 */
public class StartMeasurementCommand extends SDI12Command {
	private static final String COMMAND = "M";
	private static final String COMMAND_CRC = "MC";

	private static final int READY_SEC_LEN = 3;

	private static final Log LOGGER = LogFactory.getLog(SendIdentificationCommand.class);

	/** 測定準備完了までの秒数 */
	private int readySec;
	private int dataNum;
	private boolean crc;

	/**
	 * コンストラクタ。
	 */
	public StartMeasurementCommand(String address) {
		this(address, false);
	}

	public StartMeasurementCommand(String address, boolean crc) {
		// The CRC variant changes only the command text, so address "0" sends "0MC!" instead of
		// "0M!".
		super(crc ? COMMAND_CRC : COMMAND, address);
		this.crc = crc;
	}

	/**
	 * 測定準備完了までの秒数を返す。
	 * @return 測定準備完了までの秒数
	 */
	public int getReadySec() {
		return readySec;
	}

	/**
	 * 測定データ数を返す。
	 * @return 測定データ数
	 */
	public int getDataNum() {
		return dataNum;
	}

	@Override
	public void parseResponse(byte[] data) {
		String res = BytesUtils.toString(data, CHARSET);
		String searchStr = isShortResponse() ? getAddress()
				: (getAddress() + (crc ? COMMAND_CRC : COMMAND) + "!" + getAddress());

		// A missing header leaves readySec and dataNum at 0, so callers neither wait nor create
		// ports.
		int readIdx = res.indexOf(searchStr);
		if (readIdx < 0) {
			LOGGER.warn("illegal response : [" + res + "]");
			return;
		}

		int len = 0;
		readIdx += searchStr.length();

		// Ready seconds
		len = READY_SEC_LEN;
		if (data.length >= readIdx + len) {
			// Three characters starting right after the address; "005" gives 5.
			readySec = Integer.parseInt(res.substring(readIdx, readIdx + len).trim());
			readIdx += len;
		}

		// 測定数
		if (data.length > readIdx) {
			// Only one character is read, so the count ranges 0 to 9.
			dataNum = Integer.parseInt(res.substring(readIdx, readIdx + 1).trim());
		}
	}
}
