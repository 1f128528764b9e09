/*
 * Maps the work_temp table, which keeps one JSON contents string and its time per work id because
 * work_id is the primary key. WorkDao.saveWorkTemp serializes and upserts the row, and getWorkTemp
 * reads it back.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "work_temp")
public class WorkTempEntity implements Serializable {

	public static final String WORK_ID = "work_id";
	public static final String TIME = "time";
	public static final String CONTENTS = "contents";

	@DatabaseField(columnName = WORK_ID, id = true)
	private String workId;
	/**
	 * Indexed time column; it can be null because it is a Long wrapper.
	 */
	@DatabaseField(columnName = TIME, index = true)
	private Long time;
	@DatabaseField(columnName = CONTENTS)
	private String contents;

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

}
