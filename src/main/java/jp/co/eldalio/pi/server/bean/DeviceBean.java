/*
 * Describes one device: its id, state, device, interface and data set type names, the ports it
 * exposes as DataPortBean entries, and its MapParams config. Through IConfigurable it can be
 * ordered by SortOrderComparator.
 */
package jp.co.eldalio.pi.server.bean;

import jp.co.eldalio.uecs.core.util.MapParams;

public class DeviceBean implements IConfigurable {

	private Long id;
	/**
	 * Boxed, so a device whose state was never set reads as null rather than 0.
	 */
	private Integer state;
	private String deviceType;
	private String interfaceType;
	private String dataSetType;
	private DataPortBean[] dataPorts;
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

	public Integer getState() {
		return state;
	}
	public void setState(Integer state) {
		this.state = state;
	}

	public String getInterfaceType() {
		return interfaceType;
	}
	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getDataSetType() {
		return dataSetType;
	}
	public void setDataSetType(String dataSetType) {
		this.dataSetType = dataSetType;
	}

	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
	public DataPortBean[] getDataPorts() {
		return dataPorts;
	}
	/**
	 * The array is kept by reference, not copied.
	 */
	public void setDataPorts(DataPortBean[] dataPorts) {
		this.dataPorts = dataPorts;
	}
}
