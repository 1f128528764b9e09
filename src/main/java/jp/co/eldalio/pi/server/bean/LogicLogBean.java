/*
 * Records one logic log entry: a log number, the owning logic id, a timestamp and free-form
 * MapParams contents.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.format.annotation.DateTimeFormat;

public class LogicLogBean implements Serializable {

	private Long logNo;
	private Long logicId;
	/**
	 * Spring binds and formats this timestamp in ISO-8601 date-time form, such as
	 * yyyy-MM-dd'T'HH:mm:ss.SSSXXX.
	 */
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date time;
	private MapParams contents;
	
	public Long getLogNo() {
		return logNo;
	}
	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}
	
	public Long getLogicId() {
		return logicId;
	}
	public void setLogicId(Long logicId) {
		this.logicId = logicId;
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
