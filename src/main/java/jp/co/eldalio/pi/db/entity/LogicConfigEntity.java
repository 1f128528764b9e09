/*
 * ORMLite mapping of the logic_config table, holding a logic's settings as rows of logic id, key
 * and value. The column-name constants let query code name columns without repeating string
 * literals. The logic id and key are required, but nothing in the mapping makes a key unique per
 * logic, so one key can appear in several rows.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One key/value setting of a logic. The row id is generated, so create and
 * createOrUpdate insert a new row for an entity without id. The value may be null.
 */
@DatabaseTable(tableName = "logic_config")
public class LogicConfigEntity implements Serializable {

	public static final String ID = "id";
	public static final String LOGIC_ID = "logic_id";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	/**
	 * There is no getter or setter for the id; ORMLite fills it by reflection after an insert.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private Long id;
	/**
	 * Indexed, which speeds up filtering rows by logic id.
	 */
	@DatabaseField(columnName = LOGIC_ID, canBeNull = false, index = true)
	private Long logicId;
	@DatabaseField(columnName = KEY, canBeNull = false)
	private String key;
	@DatabaseField(columnName = VALUE)
	private String value;

	public Long getLogicId() {
		return logicId;
	}

	public void setLogicId(Long logicId) {
		this.logicId = logicId;
	}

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
