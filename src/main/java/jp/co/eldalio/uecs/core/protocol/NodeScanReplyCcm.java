/*
 * The reply to a node scan, describing one node. It is written as a NODE element whose children
 * hold the name, vendor, UECS id, IP address and MAC address, and each child is read back by its
 * tag from its text. It has no attributes of its own and is sent to the scan port.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.net.InetAddress;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * ノードスキャンCCMへの応答CCM。
 */
public class NodeScanReplyCcm extends XmlCcm {
	public static final String TAG_NODE = "NODE";
	public static final String TAG_NAME = "NAME";
	public static final String TAG_VENDER = "VENDER";
	public static final String TAG_UECSID = "UECSID";
	public static final String TAG_IP = "IP";
	public static final String TAG_MAC = "MAC";

	private String name;

	private String vender;

	private String uecsId;

	private InetAddress ipAddress;

	private String macAddress;

	@Override
	void appendXml(StringBuilder buffer) {
		buffer.append("<").append(TAG_NODE).append(">");
		appendElement(buffer, TAG_NAME, name);
		appendElement(buffer, TAG_VENDER, vender);
		appendElement(buffer, TAG_UECSID, uecsId);
		// A null address is written as an empty IP element. importXml passes no empty text on, so
		// parsing that element leaves the address null.
		appendElement(buffer, TAG_IP, ipAddress == null ? null : ipAddress.getHostAddress());
		appendElement(buffer, TAG_MAC, macAddress);
		buffer.append("</").append(TAG_NODE).append(">");
	}

	/**
	 * Every element is written even when its value is null, because escape turns null into an
	 * empty string.
	 */
	private void appendElement(StringBuilder buffer, String tag, String value) {
		buffer.append("<").append(tag).append(">").append(escape(value))
			.append("</").append(tag).append(">");
	}

	@Override
	public int getPort() {
		return UecsConstants.SCAN_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) {
		//no attributes
	}

	@Override
	void setXmlValue(String tag, String value) throws Exception {
		// Tags are matched exactly. NODE itself and any unknown tags are ignored.
		if (TAG_NAME.equals(tag)) {
			setName(value);
		} else if (TAG_VENDER.equals(tag)) {
			setVender(value);
		} else if (TAG_UECSID.equals(tag)) {
			setUecsID(value);
		} else if (TAG_IP.equals(tag)) {
			if (value.length() != 0) {
				// The host address text written by appendXml is parsed directly by getByName; a
				// name instead of an address would be looked up.
				setIpAddress(InetAddress.getByName(value));
			}
		} else if (TAG_MAC.equals(tag)) {
			// The MAC text is stored as received, with no check of its format.
			setMacAddress(value);
		}
	}

	/**
	 * ノード名称
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * ベンダ名
	 */
	public String getVender() {
		return vender;
	}

	public void setVender(String vender) {
		this.vender = vender;
	}

	public String getUecsID() {
		return uecsId;
	}

	public void setUecsID(String uecsId) {
		this.uecsId = uecsId;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * MACアドレス(16進表記)
	 */
	public String getMacAddress() {
		// In replies built by ScanProtocolHandler this has the form "00:1A:2B:3C:4D:5E".
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
