/*
 * Maps the device table, holding a caller-assigned id and a non-null type string, with column-name
 * constants for query builders.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "device")
public class DeviceEntity implements Serializable {

	public static final String DEVICE_ID = "dev_id";
	public static final String DEVICE_TYPE = "dev_type";

	/**
	 * The primary key is supplied by the caller because allowGeneratedIdInsert is off and no
	 * generator is declared.
	 */
	@DatabaseField(columnName = DEVICE_ID, id = true, allowGeneratedIdInsert = false)
	private Long id;
	@DatabaseField(columnName = DEVICE_TYPE, canBeNull = false)
	private String devType;

	public Long getDeviceId() {
		return id;
	}

	public void setDeviceId(Long id) {
		this.id = id;
	}

	public String getDeviceType() {
		return devType;
	}

	public void setDeviceType(String deviceType) {
		this.devType = deviceType;
	}
}
