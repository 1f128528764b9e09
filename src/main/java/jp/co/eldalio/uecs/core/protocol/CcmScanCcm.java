/*
 * A scan request that asks a node for one page of its CCM list. It is written as a self-closing
 * CCMSCAN element with a page attribute and is read back from that attribute; any text in the
 * element is ignored.
 */
package jp.co.eldalio.uecs.core.protocol;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * CCMスキャンCCM。
 */
public class CcmScanCcm extends XmlCcm {
	public static final String TAG_CCMSCAN = "CCMSCAN";

	public static final String ATTR_PAGE = "page";

	/**
	 * 要求するページ番号(1から)。
	 */
	private int page = 1;

	@Override
	void appendXml(StringBuilder buffer) {
		// Example: page 3 is written as <CCMSCAN page="3"/>.
		buffer.append("<").append(TAG_CCMSCAN).append(" ").append(ATTR_PAGE).append("=\"")
			.append(page).append("\"/>");
	}

	@Override
	public int getPort() {
		// Scan requests and scan replies use the same scan port.
		return UecsConstants.SCAN_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		// Without a page attribute the first page is asked for.
		if (TAG_CCMSCAN.equals(qName)) {
			String val = attr.getValue(ATTR_PAGE);
			if (val != null) {
				// A page value that is not a number makes parseInt throw NumberFormatException.
				setPage(Integer.parseInt(val));
			}
		}
	}

	@Override
	void setXmlValue(String tag, String value) {
		//no value
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
