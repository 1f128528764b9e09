/*
 * Device exception for this bus. When the function and error codes of a Modbus exception reply are
 * supplied, it adds them to the message.
 */
package jp.co.eldalio.pi.device.sensiphia;

import jp.co.eldalio.pi.device.DeviceException;

/**
 * ROS2例外
 */
public class Ros2Exception extends DeviceException {

	private String functionCode;
	private String errorCode;

	public Ros2Exception() {
		super();
	}

	public Ros2Exception(String message) {
		super(message);
	}

	public Ros2Exception(Throwable cause) {
		super(cause);
	}

	public Ros2Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public Ros2Exception(String message, String functionCode, String errorCode) {
		super(message);
		this.functionCode = functionCode;
		this.errorCode = errorCode;
	}

	@Override
	public String getMessage() {
		// Only the three-argument constructor sets both codes: "modbus error." with 0x84 and 0x02
		// becomes "modbus error. : function_code=0x84, error_code=0x02".
		if (functionCode != null && errorCode != null) {
			return super.getMessage() + " : function_code=" + functionCode + ", error_code=" + errorCode;
		}
		return super.getMessage();
	}

}
