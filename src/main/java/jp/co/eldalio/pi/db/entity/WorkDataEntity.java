/*
 * Maps the work_data table, which keeps only the latest numeric value and its time for each work
 * id. work_id is the primary key, and WorkDao.saveWorkData upserts on it.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "work_data")
public class WorkDataEntity implements Serializable {

	private static final long serialVersionUID = 4054245888388737720L;

	public static final String WORK_ID = "work_id";
	public static final String TIME = "time";
	public static final String VALUE = "value";

	@DatabaseField(columnName = WORK_ID, id = true)
	private String workId;
	/**
	 * Indexed time column; like value, it is a wrapper type, so a row may hold null here.
	 */
	@DatabaseField(columnName = TIME, index = true)
	private Long time;
	@DatabaseField(columnName = VALUE)
	private Double value;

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

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
