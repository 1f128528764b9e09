/*
 * The base class for CCMs exchanged as XML packets. toXml wraps the subclass's appendXml output in
 * a UECS root element with a ver attribute, and toXmlBytes encodes that text in the default
 * charset for the port that getPort names. For reading, importXml walks every element under the
 * root in document order and gives the subclass first the element's attributes and then its own
 * trimmed text, so state created from the attributes can be completed from the text. appendAddress
 * and setAddress write and read the shared type, room, region and order attributes, and escape
 * guards all free text.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.UecsConstants;

/**
 * XML形式で送受信するCCMの基底クラス。
 */
public abstract class XmlCcm extends Ccm {
	public static final String TAG_UECS = "UECS";

	public static final String ATTR_VER = "ver";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_ROOM = "room";
	public static final String ATTR_REGION = "region";
	public static final String ATTR_ORDER = "order";
	public static final String ATTR_PRIORITY = "priority";

	/** コンストラクタ。 */
	public XmlCcm() {
		super();
	}

	/**
	 * UECSタグを含むXML文字列を作成する。
	 */
	public String toXml() {
		StringBuilder buffer = new StringBuilder();
		// The result has the shape <?xml version="1.0"?><UECS ver="...">...</UECS>. The version is
		// escaped because it is free text.
		buffer.append("<?xml version=\"1.0\"?><").append(TAG_UECS).append(" ").append(ATTR_VER)
			.append("=\"").append(escape(getUecsVersion())).append("\">");
		appendXml(buffer);
		buffer.append("</").append(TAG_UECS).append(">");
		return buffer.toString();
	}

	/**
	 * 送信するパケットのバイト列を作成する。
	 */
	public byte[] toXmlBytes() {
		try {
			// getBytes throws UnsupportedEncodingException only for an unknown charset name. In
			// that case null is returned, and a UecsResponse given that data reports isValid
			// false.
			return toXml().getBytes(UecsConstants.DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 送信先のUDPポート番号を返す。
	 */
	public abstract int getPort();

	/**
	 * UECSタグの内側のXMLを追加する。
	 */
	abstract void appendXml(StringBuilder buffer);

	/**
	 * DOMから値を読み込む。各要素を文書順にsetXmlAttributes、setXmlValueへ渡す。
	 */
	void importXml(Document doc) throws Exception {
		// getElementsByTagName("*") lists all descendants of the root in document order, but not
		// the root itself, so the UECS element never reaches the subclass.
		NodeList list = doc.getDocumentElement().getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element elm = (Element)list.item(i);
			AttributesImpl attr = new AttributesImpl();
			NamedNodeMap map = elm.getAttributes();
			for (int j = 0; j < map.getLength(); j++) {
				Node a = map.item(j);
				// The attributes are copied into a SAX AttributesImpl so subclasses can look them
				// up with getValue by name. The node name is used as both the local and the
				// qualified name.
				attr.addAttribute("", a.getNodeName(), a.getNodeName(), "CDATA", a.getNodeValue());
			}
			// Attributes are handled first, so any state they create, such as CcmScanReplyCcm's
			// current CCM, already exists when the text arrives.
			setXmlAttributes(elm.getTagName(), attr);
			// Only the element's own text is passed, not that of its children.
			StringBuilder text = new StringBuilder();
			for (Node n = elm.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					text.append(n.getNodeValue());
				}
			}
			// An element with no text gets no setXmlValue call, while text made only of whitespace
			// is passed on as an empty string after trim.
			if (text.length() > 0) {
				setXmlValue(elm.getTagName(), text.toString().trim());
			}
		}
	}

	/**
	 * 開始タグの属性を設定する。
	 */
	abstract void setXmlAttributes(String qName, Attributes attr) throws Exception;

	/**
	 * 終了タグまでの内容を設定する。
	 */
	abstract void setXmlValue(String tag, String value) throws Exception;

	/**
	 * type, room, region, order属性を追加する。
	 */
	void appendAddress(StringBuilder buffer) {
		// The type goes through String.valueOf, so a null type is written as "null". Room, region
		// and order are plain ints.
		buffer.append(" ").append(ATTR_TYPE).append("=\"").append(escape(String.valueOf(getType())))
			.append("\" ").append(ATTR_ROOM).append("=\"").append(getRoom())
			.append("\" ").append(ATTR_REGION).append("=\"").append(getRegion())
			.append("\" ").append(ATTR_ORDER).append("=\"").append(getOrder()).append("\"");
	}

	/**
	 * type, room, region, order属性を読み込む。
	 */
	void setAddress(Attributes attr) {
		// All four attributes are required; a missing room, region or order makes parseInt throw
		// NumberFormatException.
		setType(new CcmID(attr.getValue(ATTR_TYPE)));
		setRoom(Integer.parseInt(attr.getValue(ATTR_ROOM)));
		setRegion(Integer.parseInt(attr.getValue(ATTR_REGION)));
		setOrder(Integer.parseInt(attr.getValue(ATTR_ORDER)));
	}

	/**
	 * XMLの特殊文字をエスケープする。nullは空文字とする。
	 */
	String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
