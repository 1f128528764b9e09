/*
 * Enumerates the message kinds the program reports, from login and save results through node,
 * cloud, device, OS, calibration and logic events. Each constant carries a key string beginning
 * with message. that getCode returns.
 */
package jp.co.eldalio.pi.util;

public enum MessageCode {

	DEBUG("message.debug"),

	LOGIN_FAILED("message.loginFailed"),
	SAVED("message.saved"),
	ADDED("message.added"),
	DELETED("message.deleted"),
	UPDATED("message.updated"),
	CLEARED("message.cleared"),
	SENT("message.sent"),

	NODATA("message.nodata"),
	ERROR("message.error"),
	ERROR_DETAIL("message.errorDetail"),

	ALERT("message.alert"),
	/**
	 * The key here is message.attention, spelled unlike the constant name, so code that needs the
	 * key should use getCode rather than name().
	 */
	ATTENSION("message.attention"),
	NODE_STARTED("message.nodeStarted"),
	NODE_STOPPED("message.nodeStopped"),
	NODE_RESTARTED("message.nodeRestarted"),
	NODE_UPDATE_CONF("message.nodeConfUpdated"),
	COMPONENT_CHANGED("message.componentChanged"),

	CLOUD_COMM_OK("message.cloudOk"),
	CLOUD_COMM_ERROR("message.cloudError"),

	DATA_UPDATED("message.dataUpdated"),
	DEVICE_ERROR("message.deviceError"),
	DEVICE_STARTED("message.deviceStarted"),
	DEVICE_STOPPED("message.deviceStopped"),
	SENSOR_ERROR("message.sensorError"),

	OS_SHUTDOWN("message.osShutdown"),
	OS_REBOOT("message.osReboot"),
	IP_CHANGED("message.ipChanged"),
	DATETIME_ADJUSTED("message.datetimeAdjusted"),
	LICENSE_ERROR("message.licenseError"),
	WATCHDOG_TIMEOUT("message.watchdogTimeout"),
	CONFIG_FILE_ERROR("message.configFileError"),
	AUTO_ACTION("message.autoAction"),
	OBJECT_ERROR("message.objectError"),

	CALIBRATION_START("message.calibrationStart"),
	CALIBRATION_END("message.calibrationEnd"),
	CALIBRATION_RESERVED("message.calibrationReserved"),

	LOGIC_STARTED("message.logicStarted"),
	LOGIC_STOPPED("message.logicStopped"),
	LOGIC_ERROR("message.logicError");

	/**
	 * Fixed at construction; keys do not follow constant names mechanically, for example
	 * CLOUD_COMM_OK uses message.cloudOk and NODE_UPDATE_CONF uses message.nodeConfUpdated.
	 */
	private String code;

	private MessageCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
