/*
 * A search packet that names a CCM only by its type, room, region and order. It is written as a
 * self-closing SEARCH element, sent to the search port, and parsed back through setAddress; any
 * text is ignored.
 */
package jp.co.eldalio.uecs.core.protocol;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * サーチCCM。
 */
public class SearchCcm extends XmlCcm {
	public static final String TAG_SEARCH = "SEARCH";

	@Override
	void appendXml(StringBuilder buffer) {
		buffer.append("<").append(TAG_SEARCH);
		appendAddress(buffer);
		buffer.append("/>");
	}

	@Override
	public int getPort() {
		return UecsConstants.SEARCH_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		if (TAG_SEARCH.equals(qName)) {
			setAddress(attr);
		}
	}

	@Override
	void setXmlValue(String tag, String value) {
		//no value
	}
}
