/*
 * Holds a camera's id and its MapParams config, and through IConfigurable can be ordered by
 * SortOrderComparator.
 */
package jp.co.eldalio.pi.server.bean;

import jp.co.eldalio.uecs.core.util.MapParams;

public class CameraBean implements IConfigurable {

	private Long id;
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
}
