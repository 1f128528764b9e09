/*
 * Maps the sys_log table: a caller-assigned log number as primary key, plus category, timestamp,
 * key and message columns. Every column is declared not null, so each field must be filled before
 * insert. Column-name constants are exposed for query builders.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "sys_log")
public class SysLogEntity implements Serializable {

	public static final String LOG_NO = "log_no";
	public static final String CATEGORY = "category";
	public static final String TIMESTAMP = "timestamp";
	public static final String KEY = "key";
	public static final String MESSAGE = "message";

	private static final long serialVersionUID = 7516041297688970794L;

	/**
	 * Not generated; the caller must supply a unique number.
	 */
	@DatabaseField(columnName = LOG_NO, id = true, allowGeneratedIdInsert = false)
	private Long logNo;
	@DatabaseField(columnName = CATEGORY, canBeNull = false)
	private String category;
	/**
	 * A primitive long, so it defaults to 0 when never set and can't be stored as null.
	 */
	@DatabaseField(columnName = TIMESTAMP, canBeNull = false)
	private long timestamp;
	@DatabaseField(columnName = KEY, canBeNull = false)
	private String key;
	@DatabaseField(columnName = MESSAGE, canBeNull = false)
	private String message;

	public Long getLogNo() {
		return logNo;
	}

	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
