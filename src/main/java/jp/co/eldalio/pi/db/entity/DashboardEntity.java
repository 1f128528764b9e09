/*
 * Maps the dashboard table, pairing a caller-assigned id with a type string and a config string,
 * both declared not null. The accessors use Dashboard-prefixed names while the fields are id and
 * dashBoardType; ORMLite reads the annotated fields directly by default.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "dashboard")
public class DashboardEntity implements Serializable {

	public static final String DASHBOARD_ID = "das_id";
	public static final String DASHBOARD_TYPE = "das_type";
	public static final String CONFIG = "config";

	@DatabaseField(columnName = DASHBOARD_ID, id = true, allowGeneratedIdInsert = false)
	private Long id;
	@DatabaseField(columnName = DASHBOARD_TYPE, canBeNull = false)
	private String dashBoardType;
	@DatabaseField(columnName = CONFIG, canBeNull = false)
	private String config;

	public Long getDashboardId() {
		return id;
	}

	public void setDashboardId(Long id) {
		this.id = id;
	}

	public String getDashboardType() {
		return dashBoardType;
	}

	public void setDashboardType(String deviceType) {
		this.dashBoardType = deviceType;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}
}
