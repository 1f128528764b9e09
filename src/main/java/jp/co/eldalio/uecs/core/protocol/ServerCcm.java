/*
 * The reply to a search packet. A SERVER element carries the address attributes of the CCM that
 * was searched for, and its text is the IP address of the node that sends that CCM.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.net.InetAddress;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * サーチCCMへの応答CCM。
 */
public class ServerCcm extends XmlCcm {
	public static final String TAG_SERVER = "SERVER";

	private InetAddress ipAddress;

	@Override
	void appendXml(StringBuilder buffer) {
		buffer.append("<").append(TAG_SERVER);
		appendAddress(buffer);
		buffer.append(">");
		// With no address the element is written empty. importXml then passes no text, so the
		// parsed reply keeps a null address.
		if (ipAddress != null) {
			buffer.append(ipAddress.getHostAddress());
		}
		buffer.append("</").append(TAG_SERVER).append(">");
	}

	@Override
	public int getPort() {
		return UecsConstants.SEARCH_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		if (TAG_SERVER.equals(qName)) {
			setAddress(attr);
		}
	}

	@Override
	void setXmlValue(String tag, String value) throws Exception {
		// importXml has already trimmed the text, and empty text is skipped here as well, so
		// getByName is never given an empty string.
		if (TAG_SERVER.equals(tag) && value.length() != 0) {
			setIpAddress(InetAddress.getByName(value));
		}
	}

	/**
	 * CCMを送信するノードのIPアドレスを取得する。
	 */
	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}
}
