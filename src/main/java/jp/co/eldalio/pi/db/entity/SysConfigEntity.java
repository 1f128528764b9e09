/*
 * ORMLite mapping of the sys_config table, a single flat map from string keys to nullable string
 * values. Because the key is the primary key, two entities with the same key refer to one row.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One system setting, keyed by its key, so createOrUpdate replaces an existing key. The value may be null.
 */
@DatabaseTable(tableName = "sys_config")
public class SysConfigEntity implements Serializable {

	public static final String KEY = "key";
	public static final String VALUE = "value";

	/**
	 * This column is the id, so update and delete locate the row by this value.
	 */
	@DatabaseField(columnName = KEY, id = true)
	private String key;
	@DatabaseField(columnName = VALUE)
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
