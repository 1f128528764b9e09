/*
 * Builds the SDI-12 verification request, sent as address, "V" and "!", for example "0V!".
 */
package jp.co.eldalio.pi.device.sdi12;

/**
 * 認証開始コマンド。
 */
public class StartVerificationCommand extends SDI12Command {
	private static final String COMMAND = "V";

	/**
	 * コンストラクタ。
	 */
	public StartVerificationCommand(String address, String changeAddress) {
		super(COMMAND, address);
	}

	@Override
	public void parseResponse(byte[] data) {
	}

}
