/*
 * Carries an int function code plus status and config MapParams. It does not implement
 * IConfigurable, so SortOrderComparator does not accept it.
 */
package jp.co.eldalio.pi.server.bean;

import jp.co.eldalio.uecs.core.util.MapParams;

public class SysRuntimeBean {

	private int function;
	private MapParams status;
	private MapParams config;
	
	public int getFunction() {
		return function;
	}
	public void setFunction(int function) {
		this.function = function;
	}
	
	public MapParams getStatus() {
		return status;
	}
	public void setStatus(MapParams status) {
		this.status = status;
	}
	
	public MapParams getConfig() {
		return config;
	}
	public void setConfig(MapParams config) {
		this.config = config;
	}
}
