/*
 * ORMLite mapping of the dev_config table, holding a device's settings as rows of device id, key
 * and value. The column-name constants let query code name columns without repeating string
 * literals. The device id and key are required, but nothing in the mapping makes a key unique per
 * device, so one key can appear in several rows.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One key/value setting of a device. The row id is generated, so create and
 * createOrUpdate insert a new row for an entity without id. The value may be null.
 */
@DatabaseTable(tableName = "dev_config")
public class DeviceConfigEntity implements Serializable {

	public static final String ID = "id";
	public static final String DEVICE_ID = "dev_id";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	/**
	 * There is no getter or setter for the id; ORMLite fills it by reflection after an insert.
	 */
	@DatabaseField(columnName = ID, generatedId = true)
	private Long id;
	/**
	 * Indexed, which speeds up filtering rows by device id.
	 */
	@DatabaseField(columnName = DEVICE_ID, canBeNull = false, index = true)
	private Long deviceId;
	@DatabaseField(columnName = KEY, canBeNull = false)
	private String key;
	@DatabaseField(columnName = VALUE)
	private String value;

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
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
