/*
 * Maps the crawler_log table, with one row per crawler id holding a type, three flags and a
 * start/end pair. Column names appear only as literals in the annotations, so queries must spell
 * them out.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "crawler_log")
public class CrawlerLogConfEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The primary key is supplied by the caller, not generated.
	 */
	@DatabaseField(columnName = "crawler_id", id = true, allowGeneratedIdInsert = false)
	private Long crawlerId;
	/**
	 * Every column except the id is declared not null, so each field must be set before the row is
	 * written.
	 */
	@DatabaseField(columnName = "type", canBeNull = false)
	private Short type;
	@DatabaseField(columnName = "is_enabled", canBeNull = false)
	private Boolean isEnabled;
	@DatabaseField(columnName = "is_uploaded", canBeNull = false)
	private Boolean isUploaded;
	@DatabaseField(columnName = "is_crawled", canBeNull = false)
	private Boolean isCrawled;
	@DatabaseField(columnName = "start", canBeNull = false)
	private Long start;
	@DatabaseField(columnName = "end", canBeNull = false)
	private Long end;

	public Long getCrawlerId() {
		return crawlerId;
	}

	public void setCrawlerId(Long crawlerId) {
		this.crawlerId = crawlerId;
	}

	public Short getType() {
		return type;
	}

	public void setType(Short type) {
		this.type = type;
	}

	public Boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Boolean getIsUploaded() {
		return isUploaded;
	}

	public void setIsUploaded(Boolean isUploaded) {
		this.isUploaded = isUploaded;
	}

	public Boolean getIsCrawled() {
		return isCrawled;
	}

	public void setIsCrawled(Boolean isCrawled) {
		this.isCrawled = isCrawled;
	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}

	public Long getEnd() {
		return end;
	}

	public void setEnd(Long end) {
		this.end = end;
	}

}
