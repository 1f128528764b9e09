/*
 * Maps the logic_log table: each row has a caller-assigned log number as primary key, a timestamp,
 * an indexed logic id and a non-null contents string. The name constants let query and delete
 * builders refer to columns without repeating the literals.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "logic_log")
public class LogicLogEntity implements Serializable {

	public static final String LOG_NO = "log_no";
	public static final String TIMESTAMP = "timestamp";
	public static final String LOGIC_ID = "logic_id";
	public static final String CONTENTS = "contents";

	private static final long serialVersionUID = 7516041297688970794L;

	@DatabaseField(columnName = LOG_NO, id = true, allowGeneratedIdInsert = false)
	private Long logNo;
	/**
	 * A primitive long, so a timestamp that is never set is stored as 0.
	 */
	@DatabaseField(columnName = TIMESTAMP, canBeNull = false)
	private long timestamp;
	/**
	 * Indexed for lookups by logic id; unlike contents, it may be null.
	 */
	@DatabaseField(columnName = LOGIC_ID, index = true)
	private Long logicId;
	@DatabaseField(columnName = CONTENTS, canBeNull = false)
	private String contents;

	public Long getLogNo() {
		return logNo;
	}

	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getLogicId() {
		return logicId;
	}

	public void setLogicId(Long logicId) {
		this.logicId = logicId;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

}
