/*
 * Holds one daily work record: a sequence id, a work id string, a date and MapParams contents.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.format.annotation.DateTimeFormat;

public class WorkDailyBean implements Serializable {

	private Long seqId;
	private String workId;
	/**
	 * Spring binds and formats this date in ISO-8601 date-time form, so a time of day is expected
	 * as well as the day.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date date;
	private MapParams contents;
	
	public Long getSeqId() {
		return seqId;
	}
	public void setSeqId(Long seqId) {
		this.seqId = seqId;
	}
	
	public String getWorkId() {
		return workId;
	}
	public void setWorkId(String workId) {
		this.workId = workId;
	}
	
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	
	public MapParams getContents() {
		return contents;
	}
	public void setContents(MapParams contents) {
		this.contents = contents;
	}
}
