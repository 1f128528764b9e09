/*
 * Builds the SDI-12 "R" request, sent as address, "R", group number and "!", so address "0" with
 * group 2 gives "0R2!".
 */
package jp.co.eldalio.pi.device.sdi12;

/**
 * 自動計測コマンド。
 */
public class ContinuousMeasurementsCommand extends SDI12Command {
	private static final String COMMAND = "R";

	/**
	 * コンストラクタ。
	 */
	public ContinuousMeasurementsCommand(String address, int groupNo) {
		super(COMMAND, address, "" + groupNo);
	}

	@Override
	public void parseResponse(byte[] data) {
	}

}
