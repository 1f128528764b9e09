/*
 * Holds a logic's id, type name and MapParams config, together with its ControlParams and
 * ControlStatus, and can be ordered through IConfigurable.
 */
package jp.co.eldalio.pi.server.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import jp.co.eldalio.pi.logic.ControlParams;
import jp.co.eldalio.pi.logic.ControlStatus;
import jp.co.eldalio.uecs.core.util.MapParams;

public class LogicBean implements IConfigurable {

	private Long id;
	private String logicType;
	private MapParams config;
	
	@JsonInclude(content=JsonInclude.Include.NON_NULL)
	private ControlStatus controlStatus;
	private ControlParams controlParams;

	public Long getId() {
		return id;
	}
	/**
	 * The id set here is the logic id.
	 */
	public void setId(Long logicId) {
		this.id = logicId;
	}
	
	public String getLogicType() {
		return logicType;
	}
	public void setLogicType(String logicType) {
		this.logicType = logicType;
	}

	@Override
	public MapParams getConfig() {
		return config;
	}
	public void setConfig(MapParams config) {
		this.config = config;
	}
	
	/**
	 * Jackson takes property names from getters, so these two fields are written as "params" and
	 * "status", not as the field names.
	 */
	public ControlParams getParams() {
		return controlParams;
	}
	public void setParams(ControlParams params) {
		this.controlParams = params;
	}
	
	public ControlStatus getStatus() {
		return controlStatus;
	}
	public void setStatus(ControlStatus controlStatus) {
		this.controlStatus = controlStatus;
	}
}
