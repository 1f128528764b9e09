/*
 * Carries one data port's settings: an int type code, an id, current value, debounce, count
 * interval, unit and the names of assigned components.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;

public class DataPortBean implements Serializable {

	/**
	 * A primitive int, so an unset port type reads as 0 rather than null.
	 */
	private int portType;
	private String portId;
	/**
	 * Number lets integer and decimal values share these fields, and each may be null.
	 */
	private Number value;
	private Number debounce;
	private Number countInterval;
	private String unit;
	private String[] assignComponents;
	
	public int getPortType() {
		return portType;
	}
	public void setPortType(int portType) {
		this.portType = portType;
	}
	
	public String getPortId() {
		return portId;
	}
	public void setPortId(String portId) {
		this.portId = portId;
	}
	
	public Number getValue() {
		return value;
	}
	public void setValue(Number value) {
		this.value = value;
	}
	
	public Number getCountInterval() {
		return countInterval;
	}
	public void setCountInterval(Number countInterval) {
		this.countInterval = countInterval;
	}
	
	public Number getDebounce() {
		return debounce;
	}
	public void setDebounce(Number debounce) {
		this.debounce = debounce;
	}
	
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String[] getAssignComponents() {
		return assignComponents;
	}
	/**
	 * The array is stored as passed, so later changes to it by the caller show through this bean.
	 */
	public void setAssignComponents(String[] names) {
		this.assignComponents = names;
	}
}
