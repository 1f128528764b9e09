/*
 * Serializable record of one system log entry for the crawler: a category, a time and text that is
 * already formatted.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * One system log record shown to the crawler, with its message already turned into text.
 */
public class CrawlerLogBean implements Serializable {

	private String category;
	/**
	 * ISO date-time format, used by Spring when binding or printing the time.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date time;
	private String message;
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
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
