/*
 * Transfer object for a component in the REST API. It implements IConfigurable through getConfig,
 * and it carries only the optional current value, mode and remaining time that the caller fills
 * in.
 */
package jp.co.eldalio.pi.server.bean;

import java.util.Date;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * A component as the REST API shows and receives it; id and config are copied from the component
 * by BeanUtils.copyProperties.
 */
public class ComponentBean implements IConfigurable {

	private Long id;
	private String componentType;
	/**
	 * Starts as an empty MapParams, so getConfig returns a usable map even before anything is
	 * copied or set, unless setConfig(null) is called.
	 */
	private MapParams config = new MapParams();
	/**
	 * Null while the component has no current value.
	 */
	private Double value;
	private Date updatedTime;
	private String mode;
	/**
	 * Primitive int, so components other than alerts read 0.
	 */
	private int remainTime;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}

	public String getComponentType() {
		return componentType;
	}
	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	@Override
	public MapParams getConfig() {
		return config;
	}
	public void setConfig(MapParams config) {
		this.config = config;
	}

	public Double getValue() {
		return value;
	}
	public void setValue(Double value) {
		this.value = value;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}

	/**
	 * The action mode name; set for actuators only.
	 */
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * The alert's remaining hold time; set for alerts only.
	 */
	public int getRemainTime() {
		return remainTime;
	}
	public void setRemainTime(int remainTime) {
		this.remainTime = remainTime;
	}
}
