/*
 * ORMLite mapping of the sequence_num table, one row per named counter. This class only carries
 * the name and the value; reading, incrementing and writing back are up to the caller, and those
 * steps must run together if two callers can draw from one counter.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One named counter, keyed by its name; the value is the last number handed out.
 */
@DatabaseTable(tableName = "sequence_num")
public class SequenceNumEntity implements Serializable {

	public static final String NAME = "name";
	public static final String VALUE = "value";

	@DatabaseField(columnName = NAME, id = true)
	private String name;
	/**
	 * A primitive long, so a new entity stores 0 unless its value is set.
	 */
	@DatabaseField(columnName = VALUE, canBeNull = false)
	private long value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
