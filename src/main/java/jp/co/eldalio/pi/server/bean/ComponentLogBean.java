/*
 * Serializable record that holds either one logged entry or a component's current datum. Its boxed
 * fields let an absent log number, value or mode stay null.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * One component log record, or a component's current datum; value and mode may be null.
 */
public class ComponentLogBean implements Serializable {

	private Long logNo;
	private Long componentId;
	/**
	 * ISO date-time format, used by Spring when binding or printing the time.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date time;
	private Double value;
	/**
	 * Boxed, so that a component without a mode shows null rather than 0.
	 */
	private Integer mode;
	
	public Long getLogNo() {
		return logNo;
	}
	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}
	
	public Long getComponentId() {
		return componentId;
	}
	public void setComponentId(Long componentId) {
		this.componentId = componentId;
	}
	
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	public Double getValue() {
		return value;
	}
	public void setValue(Double value) {
		this.value = value;
	}
	
	public Integer getMode() {
		return mode;
	}
	public void setMode(Integer mode) {
		this.mode = mode;
	}
}
