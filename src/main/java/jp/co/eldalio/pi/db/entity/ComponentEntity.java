/*
 * ORMLite mapping of the component table, one row per component holding only its id and type. The
 * id is the primary key and is not generated, so the caller must set it before create. The
 * accessors say "component" while the fields are named id and compoType.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One component, keyed by a caller-supplied compo_id. The component type is required.
 */
@DatabaseTable(tableName = "component")
public class ComponentEntity implements Serializable {

	public static final String COMPONENT_ID = "compo_id";
	public static final String COMPONENT_TYPE = "compo_type";

	@DatabaseField(columnName = COMPONENT_ID, id = true, allowGeneratedIdInsert = false)
	private Long id;
	@DatabaseField(columnName = COMPONENT_TYPE, canBeNull = false)
	private String compoType;

	public Long getComponentId() {
		return id;
	}

	public void setComponentId(Long id) {
		this.id = id;
	}

	public String getComponentType() {
		return compoType;
	}

	public void setComponentType(String componentType) {
		this.compoType = componentType;
	}
}
