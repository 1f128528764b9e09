/*
 * A data packet that carries one CCM value. The DATA element holds the type, room, region, order
 * and priority as attributes and the value as text, and it may be followed by an IP element. When
 * parsing, the cast is taken from the number of decimal places in the text. The receive time is
 * the moment this object was constructed.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.net.InetAddress;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * データCCM。
 */
public class DataCcm extends XmlCcm {
	public static final String TAG_DATA = "DATA";
	public static final String TAG_IP = "IP";

	/**
	 * 作成時刻。受信したCCMでは受信時刻となる。
	 */
	private long receivedTime = System.currentTimeMillis();

	private InetAddress ipAddress;

	@Override
	void appendXml(StringBuilder buffer) {
		buffer.append("<").append(TAG_DATA);
		appendAddress(buffer);
		// Priority is written after the address attributes, and setXmlAttributes reads it back
		// from the same element.
		buffer.append(" ").append(ATTR_PRIORITY).append("=\"").append(getPriority()).append("\">");
		// The value text comes from getStringValue and is escaped, because it is free text.
		buffer.append(escape(getStringValue()));
		buffer.append("</").append(TAG_DATA).append(">");
		// The IP element is written only when an address has been set.
		if (ipAddress != null) {
			buffer.append("<").append(TAG_IP).append(">");
			buffer.append(ipAddress.getHostAddress());
			buffer.append("</").append(TAG_IP).append(">");
		}
	}

	@Override
	public int getPort() {
		return UecsConstants.DATA_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		if (TAG_DATA.equals(qName)) {
			setAddress(attr);
			setPriority(Integer.parseInt(attr.getValue(ATTR_PRIORITY)));
		}
	}

	@Override
	void setXmlValue(String tag, String value) throws Exception {
		if (TAG_DATA.equals(tag)) {
			// The cast is the number of digits after the decimal point of the received text.
			int idx = value.indexOf('.');
			// Example: "23.50" gives idx 2 and length 5, so the cast is 5 - 2 - 1 = 2; "17" gives
			// cast 0.
			setCast(idx < 0 ? 0 : value.length() - idx - 1);
			setValue(value);
		} else if (TAG_IP.equals(tag)) {
			if (value.length() != 0) {
				// An empty IP element leaves the address null. Otherwise getByName parses the text
				// or looks up the name, and throws UnknownHostException if that fails.
				setIpAddress(InetAddress.getByName(value));
			}
		}
	}

	/**
	 * CCMの値を設定する。
	 */
	@Override
	public void setValue(Number number) {
		super.setValue(number);
	}

	/**
	 * 送信元IPアドレスを取得する。
	 */
	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * 受信時刻(ms)を取得する。
	 */
	public long getReceivedTime() {
		// Set when the field is initialised, so it is the time this object was constructed.
		return receivedTime;
	}
}
