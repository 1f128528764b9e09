/*
 * Plain transfer object for a node. Most of its properties are copied by matching getter and
 * setter names, so renaming one of them silently stops that copy; the address fields and javaClass
 * are set by the caller.
 */
package jp.co.eldalio.pi.server.bean;

/**
 * Node information; name, UECS ID, version, vendor and status are copied from the node by
 * BeanUtils.copyProperties, the address fields are set as text by the caller.
 */
public class NodeBean {

	/**
	 * Not among the copied properties, so it stays null unless the caller sets it.
	 */
	private String javaClass;
	private String name;
	/**
	 * The property name is uecsID, with "ID" in capitals, and it has to match the source's
	 * property name for the copy to happen.
	 */
	private String uecsID;
	private String uecsVersion;
	/**
	 * Spelled "vender", and the copy depends on that exact spelling.
	 */
	private String vender;
	/**
	 * Primitive int, so a node with no status copied reads 0.
	 */
	private int status;
	/**
	 * The three network fields are plain text, already formatted by the caller.
	 */
	private String ipAddress;
	private String macAddress;
	private String networkInterface;

	public String getJavaClass() {
		return javaClass;
	}
	public void setJavaClass(String javaClass) {
		this.javaClass = javaClass;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getUecsID() {
		return uecsID;
	}
	public void setUecsID(String uecsID) {
		this.uecsID = uecsID;
	}

	public String getUecsVersion() {
		return uecsVersion;
	}
	public void setUecsVersion(String uecsVersion) {
		this.uecsVersion = uecsVersion;
	}

	public String getVender() {
		return vender;
	}
	public void setVender(String vender) {
		this.vender = vender;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getNetworkInterface() {
		return networkInterface;
	}
	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}
}
