/*
 * Serializable snapshot of one CCM service. Its addressing fields are fixed from the Ccm when it
 * is built, and its value, time and expiry flag are filled in later through setters.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import jp.co.eldalio.uecs.core.Ccm;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * The state of one CCM service; the constructor copies the CCM's addressing, the caller sets time,
 * value and expiry.
 */
public class CcmBean implements Serializable {

	private String name;
	private String type;
	/**
	 * Single-character side, copied as-is from the Ccm.
	 */
	private char side;
	private int room;
	private int region;
	private int order;
	private int priority;
	private String level;
	private int cast;
	private String unit;
	private String value;
	/**
	 * ISO date-time format, used by Spring when this field is bound from or printed to text.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date time;
	/**
	 * False until setExpired is called, so a bean that was never checked reads as not expired.
	 */
	private boolean expired;
	
	/**
	 * Copies the addressing fields once. The name comes from the caller, not from the Ccm, and
	 * value and time stay null until they are set.
	 */
	public CcmBean(Ccm ccm, String name) {
		this.name = name;
		this.type = ccm.getType().toString();
		this.side = ccm.getSide();
		this.room = ccm.getRoom();
		this.region = ccm.getRegion();
		this.order = ccm.getOrder();
		this.priority = ccm.getPriority();
		// A Ccm without a level gives a null level string instead of throwing.
		this.level = (ccm.getLevel() != null) ? ccm.getLevel().toString() : null;
		this.cast = ccm.getCast();
		this.unit = ccm.getUnit();
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public char getSide() {
		return side;
	}
	
	public int getRoom() {
		return room;
	}
	
	public int getRegion() {
		return region;
	}
	
	public int getOrder() {
		return order;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public String getLevel() {
		return level;
	}
	
	public int getCast() {
		return cast;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	public boolean isExpired() {
		return expired;
	}
	public void setExpired(boolean expired) {
		this.expired = expired;
	}
}
