/*
 * Builds the SDI-12 address-change request, sent as current address, "A", new address and "!", for
 * example "0A1!".
 */
package jp.co.eldalio.pi.device.sdi12;

/**
 * アドレス変更コマンド。
 */
public class ChangeAddressCommand extends SDI12Command {
	private static final String COMMAND = "A";

	/**
	 * コンストラクタ。
	 */
	public ChangeAddressCommand(String address, String changeAddress) {
		super(COMMAND, address, changeAddress);
	}

	@Override
	public void parseResponse(byte[] data) {
	}

}
