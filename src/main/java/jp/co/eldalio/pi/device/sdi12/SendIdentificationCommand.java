/*
 * Sends the SDI-12 identification request, address "I" "!", and splits the reply into fixed-width
 * fields: a two-digit SDI-12 version, an 8-character vendor, a 6-character sensor model, a
 * 3-character sensor version and a free-length serial number. Each field is read only if enough
 * bytes remain, so a short reply leaves the later fields null. The parsed values are exposed
 * through getters whose names match SDI12EndDevice's properties, which lets
 * BeanUtils.copyProperties move them across.
 */
package jp.co.eldalio.pi.device.sdi12;

import jp.co.eldalio.pi.util.BytesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 識別コマンド。
 */
public class SendIdentificationCommand extends SDI12Command {
	private static final String COMMAND = "I";

	private static final int SDI12_VERSION_LEN = 2;
	private static final int VENDOR_LEN = 8;
	private static final int SENSOR_MODEL_LEN = 6;
	private static final int SENSOR_VERSION_LEN = 3;

	/**
	 * Filled only by parseResponse; null until a reply long enough for that field arrives.
	 */
	private String vendor;
	private String sensorModel;
	private String sdi12Version;
	private String sensorVersion;
	private String serialNo;
	private static final Log LOGGER = LogFactory.getLog(SendIdentificationCommand.class);

	/**
	 * コンストラクタ。
	 */
	public SendIdentificationCommand(String address) {
		super(COMMAND, address);
	}

	@Override
	public void parseResponse(byte[] data) {
		String res = BytesUtils.toString(data, CHARSET);
		// In full mode the reply is expected to start with the echoed request "0I!" followed by
		// the address, for example "0I!0".
		String header = isShortResponse() ? getAddress() : (getAddress() + COMMAND + "!" + getAddress());

		int readIdx = res.indexOf(header);
		if (readIdx < 0) {
			LOGGER.warn("illegal response : [" + res + "]");
			return;
		}

		int len = 0;
		// readIdx now points just past the address; for "013ABCDEFGHMOD123100XYZ" it is 1.
		readIdx += header.length();

		// SDI-12 Version
		len = SDI12_VERSION_LEN;
		if (data.length >= readIdx + len) {
			// The two version digits are joined with a dot, so "13" becomes "1.3"; SDI12EndDevice
			// parses this as a number.
			sdi12Version = res.charAt(readIdx) + "." + res.charAt(readIdx + 1);
			readIdx += len;
		}

		// Vendor
		len = VENDOR_LEN;
		if (data.length >= readIdx + len) {
			// Fixed-width fields are trimmed, so padding spaces are removed; in the example above
			// vendor is "ABCDEFGH", model "MOD123" and sensor version "100".
			vendor = res.substring(readIdx, readIdx + len).trim();
			readIdx += len;
		}

		// Sensor Model
		len = SENSOR_MODEL_LEN;
		if (data.length >= readIdx + len) {
			sensorModel = res.substring(readIdx, readIdx + len).trim();
			readIdx += len;
		}

		// Sensor Version
		len = SENSOR_VERSION_LEN;
		if (data.length >= readIdx + len) {
			sensorVersion = res.substring(readIdx, readIdx + len).trim();
			readIdx += len;
		}
		
		// Serial No
		if (data.length > readIdx) {
			// Everything left after the fixed fields is the serial number, "XYZ" in the example.
			serialNo = res.substring(readIdx).trim();
		}
	}

	/**
	 * @return vendor
	 */
	public String getVendor() {
		return vendor;
	}

	/**
	 * @return sensorModel
	 */
	public String getSensorModel() {
		return sensorModel;
	}

	/**
	 * @return sdi12Version
	 */
	public String getSdi12Version() {
		return sdi12Version;
	}

	/**
	 * @return sensorVersion
	 */
	public String getSensorVersion() {
		return sensorVersion;
	}

	/**
	 * @return serialNo
	 */
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * @param vendor セットする vendor
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	/**
	 * @param sensorModel セットする sensorModel
	 */
	public void setSensorModel(String sensorModel) {
		this.sensorModel = sensorModel;
	}

	/**
	 * @param sdi12Version セットする sdi12Version
	 */
	public void setSdi12Version(String sdi12Version) {
		this.sdi12Version = sdi12Version;
	}

	/**
	 * @param sensorVersion セットする sensorVersion
	 */
	public void setSensorVersion(String sensorVersion) {
		this.sensorVersion = sensorVersion;
	}

	/**
	 * @param serialNo セットする serialNo
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
