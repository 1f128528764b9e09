/*
 * Holds a dashboard's id, a type name and its MapParams config, and can be ordered through
 * IConfigurable.
 */
package jp.co.eldalio.pi.server.bean;

import jp.co.eldalio.uecs.core.util.MapParams;

public class DashboardBean implements IConfigurable {

	/**
	 * This key name is public so callers can look up the logic id in the config without repeating
	 * the literal.
	 */
	public static final String KEY_LOGIC_ID = "LogicId";
	
	private Long id;
	private String dashboardType;
	private MapParams config;

	public Long getId() {
		return id;
	}
	public void setId(Long nodeId) {
		this.id = nodeId;
	}

	@Override
	public MapParams getConfig() {
		return config;
	}
	public void setConfig(MapParams config) {
		this.config = config;
	}

	public String getDashboardType() {
		return dashboardType;
	}
	public void setDashboardType(String dashboardType) {
		this.dashboardType = dashboardType;
	}
}
