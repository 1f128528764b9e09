/*
 * A request packet that names a CCM only by its type, room, region and order. It is written as a
 * self-closing REQUEST element, read back through setAddress, and sent to the data port. It
 * carries no value text.
 */
package jp.co.eldalio.uecs.core.protocol;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * リクエストCCM。
 */
public class RequestCcm extends XmlCcm {
	public static final String TAG_REQUEST = "REQUEST";

	@Override
	void appendXml(StringBuilder buffer) {
		buffer.append("<").append(TAG_REQUEST);
		appendAddress(buffer);
		buffer.append("/>");
	}

	@Override
	public int getPort() {
		return UecsConstants.DATA_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		if (TAG_REQUEST.equals(qName)) {
			setAddress(attr);
		}
	}

	@Override
	void setXmlValue(String tag, String value) {
		//no value
	}
}
