/*
 * CCM whose XML body is the single empty NODESCAN element and which reads nothing back from
 * incoming XML.
 */
package jp.co.eldalio.uecs.core.protocol;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

public class NodeScanCcm extends XmlCcm {
	public static final String TAG_NODESCAN = "NODESCAN"; 

	@Override
	void appendXml(StringBuilder buffer) {
		buffer.append("<").append(TAG_NODESCAN).append("/>");
	}

	/**
	 * The element's tag alone selects this type in XmlCcmParser, so no content needs reading.
	 */
	@Override
	void importXml(Document doc) throws Exception {
	}

	@Override
	public int getPort() {
		return 16529;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) {
		//no attributes
	}

	@Override
	void setXmlValue(String tag, String value) {
		//no value
	}

}
