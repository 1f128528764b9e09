/*
 * Maps one row of the compo_log table through ORMLite annotations. The string constants give
 * column names for query builders, and the log number is a primary key set by the caller rather
 * than generated.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "compo_log")
public class ComponentLogEntity implements Serializable {

	public static final String LOG_NO = "log_no";
	public static final String COMPONENT_ID = "compo_id";
	public static final String TIMESTAMP = "timestamp";
	public static final String MODE = "mode";
	public static final String VALUE = "value";

	private static final long serialVersionUID = 7516041297688970794L;

	/**
	 * Assigned by the caller: allowGeneratedIdInsert is off and no id generator is declared.
	 */
	@DatabaseField(columnName = LOG_NO, id = true, allowGeneratedIdInsert = false)
	private Long logNo;
	/**
	 * A primitive long, so a timestamp that is never set is written as 0 rather than null.
	 */
	@DatabaseField(columnName = TIMESTAMP, canBeNull = false)
	private long timestamp;
	/**
	 * Indexed for lookups by component, and nullable because it is a Long wrapper.
	 */
	@DatabaseField(columnName = COMPONENT_ID, index = true)
	private Long componentId;
	@DatabaseField(columnName = MODE)
	private Integer mode;
	@DatabaseField(columnName = VALUE)
	private Double value;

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

	public Long getComponentId() {
		return componentId;
	}

	public void setComponentId(Long componentId) {
		this.componentId = componentId;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}
}
