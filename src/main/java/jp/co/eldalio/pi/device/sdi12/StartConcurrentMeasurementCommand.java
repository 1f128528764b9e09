/*
 * Builds the SDI-12 concurrent-measurement request, sent as address, "C" and "!", for example
 * "0C!".
 */
package jp.co.eldalio.pi.device.sdi12;

/**
 * 同時計測コマンド。
 */
public class StartConcurrentMeasurementCommand extends SDI12Command {
	private static final String COMMAND = "C";

	/**
	 * コンストラクタ。
	 */
	public StartConcurrentMeasurementCommand(String address) {
		super(COMMAND, address);
	}

	@Override
	public void parseResponse(byte[] data) {
	}

}
