/*
 * Serializable record of one device log entry, linked to its device by id, with a message that is
 * already text.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * One device log record, with its message already turned into text.
 */
public class DeviceLogBean implements Serializable {

	private Long logNo;
	private Long deviceId;
	/**
	 * ISO date-time format, used by Spring when binding or printing the time.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date time;
	private String message;
	
	public Long getLogNo() {
		return logNo;
	}
	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}
	
	public Long getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
	
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
