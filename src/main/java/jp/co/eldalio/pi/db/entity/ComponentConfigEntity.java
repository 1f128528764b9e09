/*
 * ORMLite mapping of the compo_config table, holding a component's settings as rows of component
 * id, key and value. The column-name constants let query code name columns without repeating
 * string literals. The component id and key are required, but nothing in the mapping makes a key
 * unique per component, so one key can appear in several rows.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One key/value setting of a component. The row id is generated, so create and
 * createOrUpdate insert a new row for an entity without id. The value may be null.
 */
@DatabaseTable(tableName = "compo_config")
public class ComponentConfigEntity implements Serializable {

	public static final String ID = "id";
	public static final String COMPONENT_ID = "compo_id";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	/**
	 * There is no getter or setter for the id; ORMLite fills it by reflection after an insert.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private Long id;
	/**
	 * Indexed, which speeds up filtering rows by component id.
	 */
	@DatabaseField(columnName = COMPONENT_ID, canBeNull = false, index = true)
	private Long componentId;
	@DatabaseField(columnName = KEY, canBeNull = false)
	private String key;
	@DatabaseField(columnName = VALUE)
	private String value;

	public Long getComponentId() {
		return componentId;
	}

	public void setComponentId(Long componentId) {
		this.componentId = componentId;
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
