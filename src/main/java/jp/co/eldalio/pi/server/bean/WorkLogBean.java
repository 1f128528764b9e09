/*
 * Serializable record of one work log entry. Its contents are held as MapParams, read from the
 * stored JSON, and the time carries ISO formatting for Spring.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * One work log record; contents are the stored JSON read into parameters.
 */
public class WorkLogBean implements Serializable {

	private Long logNo;
	private String workId;
	/**
	 * ISO date-time format, used by Spring when binding or printing the time.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date time;
	/**
	 * Null until it is set, unlike ComponentBean's config, which starts as an empty MapParams.
	 */
	private MapParams contents;
	
	public Long getLogNo() {
		return logNo;
	}
	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}
	
	public String getWorkId() {
		return workId;
	}
	public void setWorkId(String workId) {
		this.workId = workId;
	}
	
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
	
	public MapParams getContents() {
		return contents;
	}
	public void setContents(MapParams contents) {
		this.contents = contents;
	}
}
