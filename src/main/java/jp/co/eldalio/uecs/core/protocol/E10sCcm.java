/*
 * Holds a node's memo, name, URI, time, room:region:order position and IP address as a CCM tagged
 * with version 1.00-E10s, and converts them to and from XML. appendXml always writes a MEMO
 * element, with the UECS id as its id attribute when set, then NAME, URI, TIME, AT and IP only for
 * values that are present. Incoming XML arrives either as a DOM document through importXml or tag
 * by tag through setXmlAttributes and setXmlValue; both paths fill the same setters and share one
 * yyMMddHHmmss time layout.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class E10sCcm extends XmlCcm {
	public static final String TAG_MEMO = "MEMO";
	public static final String TAG_NAME = "NAME";
	public static final String TAG_URI = "URI";
	public static final String TAG_TIME = "TIME";
	public static final String TAG_AT = "AT";
	public static final String TAG_IP = "IP";

	public static final String ATTR_ID = "id";

	/**
	 * Two digits each for year, month, day, hour, minute and second, so TIME is twelve digits with
	 * no separators, read in the default time zone.
	 */
	private static final String TIME_FORMAT = "yyMMddHHmmss";

	private String memo;

	private String name;

	private String uri;

	private String uecsId;

	private Date time;

	private InetAddress ipAddress;

	public E10sCcm(){
		super();
		setUecsVersion("1.00-E10s");
	}

	@Override
	public byte[] toXmlBytes() {
		try {
			// UTF-8 is required on every Java platform, so the null branch is not expected to run.
			return toXml().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	void appendXml(StringBuilder buffer) {
		// With memo and id both null this still yields an empty MEMO element.
		buffer.append("<").append(TAG_MEMO);
		if (getUecsID() != null){
			buffer.append(" ").append(ATTR_ID).append("=\"")
				.append(escape(getUecsID())).append("\"");
		}
		buffer.append(">");
		if (memo != null){
			buffer.append(escape(getMemo()));
		}
		buffer.append("</").append(TAG_MEMO).append(">");

		if (name != null){
			buffer.append("<").append(TAG_NAME).append(">");
			buffer.append(escape(name));
			buffer.append("</").append(TAG_NAME).append(">");
		}
		if (uri != null){
			buffer.append("<").append(TAG_URI).append(">");
			buffer.append(escape(uri));
			buffer.append("</").append(TAG_URI).append(">");
		}
		if (time != null){
			SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
			buffer.append("<").append(TAG_TIME).append(">");
			buffer.append(format.format(time));
			buffer.append("</").append(TAG_TIME).append(">");
		}
		// AT appears only when room, region and order are all zero or more; room 1, region 2,
		// order 3 gives 1:2:3.
		if (getRoom() > -1 && getRegion() > -1 && getOrder() > -1){
			buffer.append("<").append(TAG_AT).append(">");
			buffer.append(getRoom()).append(':').append(getRegion()).append(':')
				.append(getOrder());
			buffer.append("</").append(TAG_AT).append(">");
		}
		if (ipAddress != null){
			buffer.append("<").append(TAG_IP).append(">");
			// getHostAddress writes the numeric form, never a host name.
			buffer.append(ipAddress.getHostAddress());
			buffer.append("</").append(TAG_IP).append(">");
		}
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	@Override
	void importXml(Document doc) throws Exception {
		// item(0) takes the first element with the tag; any later duplicates are ignored.
		Element elm = (Element)doc.getElementsByTagName(TAG_MEMO).item(0);
		String val = elm.getAttribute(ATTR_ID);
		// getAttribute gives an empty string, not null, for an absent attribute.
		if (val.length() != 0)setUecsID(val);
		val = textOf(elm);
		// Unlike the tags below, memo accepts empty text as well.
		if (val != null) setMemo(val);

		elm = (Element)doc.getElementsByTagName(TAG_NAME).item(0);
		val = textOf(elm);
		if (val != null && val.length() != 0)setName(val);

		elm = (Element)doc.getElementsByTagName(TAG_URI).item(0);
		val = textOf(elm);
		if (val != null && val.length() != 0)setURI(val);

		elm = (Element)doc.getElementsByTagName(TAG_TIME).item(0);
		val = textOf(elm);
		if (val != null && val.length() != 0){
			SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
			setTime(format.parse(val));
		}

		elm = (Element)doc.getElementsByTagName(TAG_AT).item(0);
		val = textOf(elm);
		if (val != null && val.length() != 0){
			// "1:2:3" sets room 1, region 2, order 3; "1:2" changes nothing; in "1:x:3" room is
			// set before parseInt throws NumberFormatException.
			String[] atArr = val.split(":");
			if (atArr.length == 3){
				setRoom(Integer.parseInt(atArr[0]));
				setRegion(Integer.parseInt(atArr[1]));
				setOrder(Integer.parseInt(atArr[2]));
			}
		}

		// Like the tags above, a missing or empty IP tag leaves the address unset.
		if (doc.getElementsByTagName(TAG_IP).getLength() > 0){
			elm = (Element)doc.getElementsByTagName(TAG_IP).item(0);
			val = textOf(elm);
			if (val != null && val.length() != 0){
				// A literal address needs no lookup, but a host name is resolved and may throw
				// UnknownHostException.
				setIpAddress(InetAddress.getByName(val));
			}
		}
	}

	/**
	 * Text of the element's first child; null when the element is missing or empty.
	 */
	private static String textOf(Element elm) {
		return (elm != null && elm.getFirstChild() != null) ? elm.getFirstChild().getNodeValue() : null;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public int getPort() {
		return 16525;
	}

	@Override
	void setXmlAttributes(String qName, Attributes attr) throws Exception {
		// An empty or absent id leaves the current UECS id untouched.
		if (TAG_MEMO.equals(qName)){
			String val = attr.getValue(ATTR_ID);
			if (val != null && val.length() != 0)setUecsID(val);
		}
	}

	@Override
	void setXmlValue(String tag, String value) throws Exception {
		// The parser passes trimmed text; each tag applies only when non-empty, using the same
		// TIME layout and AT split as importXml.
		if (TAG_MEMO.equals(tag)){
			if (value != null && value.length() != 0) setMemo(value);
		}else if (TAG_NAME.equals(tag)){
			if (value != null && value.length() != 0) setName(value);
		}else if (TAG_URI.equals(tag)){
			if (value != null && value.length() != 0) setURI(value);
		}else if (TAG_TIME.equals(tag)){
			if (value != null && value.length() != 0){
				SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
				setTime(format.parse(value));
			}
		}else if (TAG_AT.equals(tag)){
			if (value != null && value.length() != 0){
				String[] atArr = value.split(":");
				if (atArr.length == 3){
					setRoom(Integer.parseInt(atArr[0]));
					setRegion(Integer.parseInt(atArr[1]));
					setOrder(Integer.parseInt(atArr[2]));
				}
			}
		}else if (TAG_IP.equals(tag)){
			if (value != null && value.length() != 0){
				setIpAddress(InetAddress.getByName(value));
			}
		}
	}

	/**
	 * 設置場所・名称等のメモ
	 */
	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * ノード名称
	 * */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 担当者URL
	 */
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public String getUecsID() {
		return uecsId;
	}

	public void setUecsID(String uecsID) {
		this.uecsId = uecsID;
	}

	public Date getTime() {
		return time;
	}

	/**
	 * ノードの現在の時間
	 */
	public void setTime(Date time) {
		this.time = time;
	}

}
