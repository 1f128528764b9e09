/*
 * Maps the logic table, holding a caller-assigned id and a non-null type string; the accessors are
 * named getLogicId and getLogicType rather than after the fields.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "logic")
public class LogicEntity implements Serializable {

	public static final String LOGIC_ID = "logic_id";
	public static final String LOGIC_TYPE = "logic_type";

	@DatabaseField(columnName = LOGIC_ID, id = true, allowGeneratedIdInsert = false)
	private Long id;
	@DatabaseField(columnName = LOGIC_TYPE, canBeNull = false)
	private String type;

	public Long getLogicId() {
		return id;
	}

	public void setLogicId(Long id) {
		this.id = id;
	}

	public String getLogicType() {
		return type;
	}

	public void setLogicType(String type) {
		this.type = type;
	}

}
