/*
 * Lists the supported relay board models, each pairing a Modbus connection type (rtu or tcp) with
 * its coil count.
 */
package jp.co.eldalio.pi.device.waveshare;

public enum WaveshareDeviceModel {
	RTURelay16ch("rtu", 16),
	TCPRelay16ch("tcp", 16),
	;
	WaveshareDeviceModel(String type, int size) {
		this.connectionType = type;
		this.size = size;
	}
	private final String connectionType;
	private final int size;
	public String getConnectionType() {
		return connectionType;
	}
	public int getCoilSize() {
		return size;
	}
}
