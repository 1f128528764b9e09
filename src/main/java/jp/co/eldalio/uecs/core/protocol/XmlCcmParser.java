/*
 * Turns a CCM XML message into the matching XmlCcm subclass, using a SAX parser with this object
 * as the handler. Inside the UECS root, the first child element's tag picks the CCM type through
 * createCcmCcm. Every element, that one included, then hands its attributes to setXmlAttributes,
 * and on closing passes its trimmed text to setXmlValue. Handler state lives in fields, so
 * startDocument resets it for each parse and the public parse methods are synchronized.
 */
package jp.co.eldalio.uecs.core.protocol;

import java.io.CharArrayWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlCcmParser extends DefaultHandler{

	/** SAXParserFactory */
	private static SAXParserFactory spfactory = SAXParserFactory.newInstance();

	static {
		// 外部エンティティの読み込みを無効化
		try {
			spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// 未対応のパーサではそのまま使用する
		}
	}

	/**
	 * パース対象XML、UECSタグのバージョン
	 */
	private String version;

	/**
	 * パース対象XMLの開始ドキュメントフラグ
	 */
	private boolean isUecs;

	/**
	 * 現在のパース対象ccmインスタンス
	 */
	private XmlCcm xmlCcm;

	/**
	 * 現在のコンテントバッファ
	 */
	private CharArrayWriter buffer;


	/**
	 * ISO-8859-1 maps each byte to the char of equal value; null or empty input returns null
	 * without parsing.
	 */
	public synchronized XmlCcm parseBytes(byte[] xmlBytes) throws CcmParserException{
		if (xmlBytes == null || xmlBytes.length == 0){
			return null;
		}
		String ccm = null;
		try{
			ccm = new String(xmlBytes,"iso-8859-1");
			return parseXml(ccm);
		}catch(UnsupportedEncodingException ee){
			throw new CcmParserException(ee.getMessage(),ee,ccm);
		}
	}

	public synchronized XmlCcm parseXml(String xmlBody) throws CcmParserException{
		if (xmlBody == null || xmlBody.length() == 0){
			return null;
		}
		SAXParser saxParser = null;
		try{
			// Each call gets its own parser; a factory failure is rethrown unchecked, while parse
			// failures become CcmParserException holding the XML text.
			saxParser = spfactory.newSAXParser();
		}catch(Exception sage){
			throw new RuntimeException(sage);
		}
		InputSource source = new InputSource(new StringReader(xmlBody));
		try{
			saxParser.parse(source, this);
		}catch(Exception e){
			throw new CcmParserException("CCM parse error.",e,xmlBody);
		}
		// Reached when no element chose a CCM type, such as a UECS root with no child.
		if (xmlCcm == null){
			throw new CcmParserException("unknown CCM.",null,xmlBody);
		}
		return xmlCcm;
	}

	public void startDocument(){
		xmlCcm = null;
		version = null;
		buffer = new java.io.CharArrayWriter();
	}


	public void startElement(
			String uri, String localName, String qName, Attributes attributes
			) throws SAXException {
		if (xmlCcm == null && "UECS".equals(qName)){
			isUecs = true;
			// Absent ver gives null, which is still copied onto the created CCM, replacing the
			// version its constructor set.
			version = attributes.getValue("ver");
			return;
		}
		if (!isUecs){
			return;
		}
		if (xmlCcm == null){
			XmlCcm ccm = createCcmCcm(qName);
			xmlCcm = ccm;
			ccm.setUecsVersion(version);
		}
		try {
			xmlCcm.setXmlAttributes(qName, attributes);
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	public void endElement(
			String uri, String localName, String qName) throws SAXException {
		if (xmlCcm != null && buffer.size() > 0){
			// The buffer holds text since the last reset, whitespace between tags included, so
			// trimming turns a newline plus abc into abc.
			String content = buffer.toString().trim();
			try {
				xmlCcm.setXmlValue(qName,content);
			} catch (Exception e) {
				throw new SAXException(e);
			}
			buffer.reset();
		}
	}

	public void characters(char[] ch, int offset, int length) {
		buffer.write(ch, offset, length);
	}


	private static XmlCcm createCcmCcm(String tag) throws SAXException{
		if (tag == null || tag.length() == 0) return null;
		XmlCcm ccm = null;
		if ("DATA".equals(tag)){
			ccm = new DataCcm();
		}else if ("REQUEST".equals(tag)){
			ccm = new RequestCcm();
		}else if ("SEARCH".equals(tag)){
			ccm = new SearchCcm();
		}else if ("SERVER".equals(tag)){
			ccm = new ServerCcm();
		}else if ("NODESCAN".equals(tag)){
			ccm = new NodeScanCcm();
		}else if ("NODE".equals(tag)){
			ccm = new NodeScanReplyCcm();
		}else if ("CCMSCAN".equals(tag)){
			ccm = new CcmScanCcm();
		}else if ("CCMNUM".equals(tag)){
			ccm = new CcmScanReplyCcm();
		}else if ("MEMO".equals(tag)){
			ccm = new E10sCcm();
		}else{
			throw new SAXException("can't find CCM type tag.");
		}
		return ccm;
	}

}
