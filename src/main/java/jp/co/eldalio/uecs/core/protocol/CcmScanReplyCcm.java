/*
 * The reply to a CCM scan, holding one page of a node's CCM list. It is written as a CCMNUM
 * element carrying the page number, the page count and the total number of CCMs, followed by one
 * CCM element per entry, keyed by that entry's number. When parsing, each CCM element's attributes
 * build a new Ccm that is stored as current, and the element's text, which arrives afterwards,
 * becomes its type. The map is returned live, so adding or removing entries changes what the next
 * toXml writes.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * CCMスキャンCCMへの応答CCM。1ページ分のCCM一覧を持つ。
 */
public class CcmScanReplyCcm extends XmlCcm {
	public static final String TAG_CCMNUM = "CCMNUM";
	public static final String TAG_CCM = "CCM";

	public static final String ATTR_PAGE = "page";
	public static final String ATTR_TOTAL = "total";
	public static final String ATTR_NO = "No";
	public static final String ATTR_CAST = "cast";
	public static final String ATTR_UNIT = "unit";
	public static final String ATTR_SR = "SR";
	public static final String ATTR_LV = "LV";

	/** ページ番号(1から) */
	private int page;

	/** 総ページ数 */
	private int total;

	/** ノードのCCM総数 */
	private int ccmNum;

	/** このページのCCM(No順) */
	private Map<Integer, Ccm> ccms = new LinkedHashMap<Integer, Ccm>();

	/** 受信中のCCMタグ */
	private Ccm current;

	@Override
	void appendXml(StringBuilder buffer) {
		// The CCM count is written as element text, not as an attribute, so on parsing it comes
		// back through setXmlValue rather than setXmlAttributes.
		buffer.append("<").append(TAG_CCMNUM).append(" ").append(ATTR_PAGE).append("=\"").append(page)
			.append("\" ").append(ATTR_TOTAL).append("=\"").append(total).append("\">")
			.append(ccmNum).append("</").append(TAG_CCMNUM).append(">");
		// Entries are written in the order they were inserted, with their keys as given. The
		// numbering across pages therefore depends on the numbers the caller added.
		for (Map.Entry<Integer, Ccm> e : ccms.entrySet()) {
			Ccm ccm = e.getValue();
			// Unit, level and type are escaped because they are free text. The numeric fields and
			// the side character are written as they are.
			buffer.append("<").append(TAG_CCM)
				.append(" ").append(ATTR_NO).append("=\"").append(e.getKey())
				.append("\" ").append(ATTR_ROOM).append("=\"").append(ccm.getRoom())
				.append("\" ").append(ATTR_REGION).append("=\"").append(ccm.getRegion())
				.append("\" ").append(ATTR_ORDER).append("=\"").append(ccm.getOrder())
				.append("\" ").append(ATTR_PRIORITY).append("=\"").append(ccm.getPriority())
				.append("\" ").append(ATTR_CAST).append("=\"").append(ccm.getCast())
				.append("\" ").append(ATTR_UNIT).append("=\"").append(escape(ccm.getUnit()))
				.append("\" ").append(ATTR_SR).append("=\"").append(ccm.getSide())
				.append("\" ").append(ATTR_LV).append("=\"").append(escape(String.valueOf(ccm.getLevel())))
				.append("\">").append(escape(String.valueOf(ccm.getType())))
				.append("</").append(TAG_CCM).append(">");
		}
	}

	@Override
	public int getPort() {
		return UecsConstants.SCAN_PORT;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		if (TAG_CCMNUM.equals(qName)) {
			// Both attributes are required; a missing one makes parseInt throw
			// NumberFormatException.
			setPage(Integer.parseInt(attr.getValue(ATTR_PAGE)));
			setTotal(Integer.parseInt(attr.getValue(ATTR_TOTAL)));
		} else if (TAG_CCM.equals(qName)) {
			Ccm ccm = new Ccm();
			// Only the first character of SR is used, and an empty SR makes charAt throw.
			ccm.setSide(attr.getValue(ATTR_SR).charAt(0));
			ccm.setLevel(new CcmLevel(attr.getValue(ATTR_LV)));
			ccm.setRoom(Integer.parseInt(attr.getValue(ATTR_ROOM)));
			ccm.setRegion(Integer.parseInt(attr.getValue(ATTR_REGION)));
			ccm.setOrder(Integer.parseInt(attr.getValue(ATTR_ORDER)));
			ccm.setPriority(Integer.parseInt(attr.getValue(ATTR_PRIORITY)));
			ccm.setCast(Integer.parseInt(attr.getValue(ATTR_CAST)));
			ccm.setUnit(attr.getValue(ATTR_UNIT));
			// Kept so that the element's text, which importXml hands over after the attributes,
			// can be set as this Ccm's type.
			current = ccm;
			// A repeated No replaces the earlier Ccm but keeps that entry's original position in
			// the linked map.
			addCcm(Integer.parseInt(attr.getValue(ATTR_NO)), ccm);
		}
	}

	@Override
	void setXmlValue(String tag, String value) throws Exception {
		if (TAG_CCMNUM.equals(tag)) {
			setCcmNum(Integer.parseInt(value));
		} else if (TAG_CCM.equals(tag)) {
			// Depends on setXmlAttributes having already run for this element, which importXml
			// ensures by calling it before setXmlValue.
			current.setType(new CcmID(value));
		}
	}

	/**
	 * CCMを追加する。
	 * @param no CCM番号(1から)
	 */
	public void addCcm(int no, Ccm ccm) {
		// The number is the map key. Output order follows the order of insertion, not the key
		// values.
		ccms.put(no, ccm);
	}

	/**
	 * CCMを取り除く。
	 */
	public void removeCcm(int no) {
		// Removing a number that is not present does nothing.
		ccms.remove(no);
	}

	/**
	 * このページのCCMをNo順に取得する。
	 */
	public Map<Integer, Ccm> getCcms() {
		// Returns the live map, not a copy.
		return ccms;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getCcmNum() {
		return ccmNum;
	}

	public void setCcmNum(int ccmNum) {
		this.ccmNum = ccmNum;
	}
}
