/*
 * Moves the node's configuration tables between the database and an XML document in both
 * directions. exportConfigXml reads each table through its DAO and writes one section element per
 * table under an EldalioPi root. The importConfigXml overloads parse a stream or string into a DOM
 * and pass it to the Document overload. That overload dispatches on the root tag, either to
 * importEldalioPiConfig or to a UecsPi convertor chosen by the file's UecsId. It then writes
 * SysRuntime's fixed keys back and empties the work tables. removeElements is shared by export and
 * import to drop Cloud-prefixed keys when the mode is EXCLUDE_CLOUD.
 */
package jp.co.eldalio.pi.db;

import com.j256.ormlite.dao.Dao;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.conv.LoraGatewayConvertor;
import jp.co.eldalio.pi.db.conv.UecsPiBasicConvertor;
import jp.co.eldalio.pi.db.conv.UecsPiConvertorBase;
import jp.co.eldalio.pi.db.conv.UecsPiNeuronConvertor;
import jp.co.eldalio.pi.db.conv.UecsPiUniConvertor;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.db.entity.ComponentConfigEntity;
import jp.co.eldalio.pi.db.entity.ComponentEntity;
import jp.co.eldalio.pi.db.entity.DashboardEntity;
import jp.co.eldalio.pi.db.entity.DeviceConfigEntity;
import jp.co.eldalio.pi.db.entity.DeviceEntity;
import jp.co.eldalio.pi.db.entity.LogicConfigEntity;
import jp.co.eldalio.pi.db.entity.LogicEntity;
import jp.co.eldalio.pi.db.entity.NodeConfigEntity;
import jp.co.eldalio.pi.db.entity.SysConfigEntity;
import jp.co.eldalio.pi.db.entity.WorkDailyEntity;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.db.entity.WorkLogEntity;
import jp.co.eldalio.pi.db.entity.WorkTempEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 設定ファイルの変換・インポート・エクスポートユーティリティ
 */
public class ConfigFileUtils {

	/**
	 * Only MODE_EXCLUDE_CLOUD is compared in this class, so MODE_ALL, null or any other string all
	 * keep every entry.
	 */
	public static final String MODE_ALL = "ALL";
	public static final String MODE_EXCLUDE_CLOUD = "EXCLUDE_CLOUD";

	/**
	 * Holds only static methods, so no instances are created.
	 */
	private ConfigFileUtils() {
	}

	/**
	 * 設定情報をXMLファイルにエクスポートする
	 * 
	 * @param out
	 * @param mode
	 * @throws Exception
	 */
	public static void exportConfigXml(OutputStream out, String mode) throws Exception {
		// DocumentBuilderの生成.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A plain factory is enough here because nothing is parsed; the builder only supplies a
		// DOMImplementation to create an empty document.
		DocumentBuilder builder = factory.newDocumentBuilder();
		// ドキュメントの新規生成.
		DOMImplementation domImpl = builder.getDOMImplementation();
		// The root name "EldalioPi" is what importConfigXml dispatches on. Changing it stops
		// exported files from being re-imported as this format.
		Document document = domImpl.createDocument("", "EldalioPi", null);
		// One section is appended per table in a fixed order; importEldalioPiConfig finds sections
		// by tag name, so their order in the file does not matter.
		Element rootElm = document.getDocumentElement();

		// RuntimeConfig
		Element runtimeConfElm = document.createElement("RuntimeConfig");
		Dao<SysConfigEntity, String> runtimeDao = DatabaseManager.createDao(SysConfigEntity.class);
		// Each row becomes an Entity whose key and value attributes are exactly the names
		// importEldalioPiConfig reads back.
		for (SysConfigEntity entity : runtimeDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("key", entity.getKey());
			entityElm.setAttribute("value", entity.getValue());
			runtimeConfElm.appendChild(entityElm);
		}
		rootElm.appendChild(runtimeConfElm);

		// NodeConfig
		Element nodeConfElm = document.createElement("NodeConfig");
		Dao<NodeConfigEntity, String> nodeDao = DatabaseManager.createDao(NodeConfigEntity.class);
		for (NodeConfigEntity entity : nodeDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("key", entity.getKey());
			entityElm.setAttribute("value", entity.getValue());
			nodeConfElm.appendChild(entityElm);
		}
		rootElm.appendChild(nodeConfElm);

		// Component
		Element compoElm = document.createElement("Component");
		// Component rows carry id and type but no key, and removeElements is only run on the
		// config sections, so these rows are never filtered.
		Dao<ComponentEntity, String> compoDao = DatabaseManager.createDao(ComponentEntity.class);
		for (ComponentEntity entity : compoDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			// The id is written with toString and read back with Long.parseLong, so it must stay a
			// plain decimal number for the file to re-import.
			entityElm.setAttribute("id", entity.getComponentId().toString());
			entityElm.setAttribute("type", entity.getComponentType());
			compoElm.appendChild(entityElm);
		}
		rootElm.appendChild(compoElm);

		// ComponentConfig
		Element compoConfElm = document.createElement("ComponentConfig");
		Dao<ComponentConfigEntity, String> compoConfDao = DatabaseManager.createDao(ComponentConfigEntity.class);
		for (ComponentConfigEntity entity : compoConfDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("id", entity.getComponentId().toString());
			entityElm.setAttribute("key", entity.getKey());
			entityElm.setAttribute("value", entity.getValue());
			compoConfElm.appendChild(entityElm);
		}
		rootElm.appendChild(compoConfElm);

		// Strategy
		Element strategyElm = document.createElement("Logic");
		// Every Logic row is exported, but on import only ids referenced by some dashboard are
		// restored, so an unreferenced logic is lost on a round trip.
		Dao<LogicEntity, String> strategyDao = DatabaseManager.createDao(LogicEntity.class);
		for (LogicEntity entity : strategyDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("id", entity.getLogicId().toString());
			entityElm.setAttribute("type", entity.getLogicType());
			strategyElm.appendChild(entityElm);
		}
		rootElm.appendChild(strategyElm);

		// StrategyConfig
		Element strategyConfElm = document.createElement("LogicConfig");
		Dao<LogicConfigEntity, String> strategyConfDao = DatabaseManager.createDao(LogicConfigEntity.class);
		for (LogicConfigEntity entity : strategyConfDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("id", entity.getLogicId().toString());
			entityElm.setAttribute("key", entity.getKey());
			entityElm.setAttribute("value", entity.getValue());
			strategyConfElm.appendChild(entityElm);
		}
		rootElm.appendChild(strategyConfElm);

		// Device
		Element devElm = document.createElement("Device");
		Dao<DeviceEntity, String> deviceDao = DatabaseManager.createDao(DeviceEntity.class);
		for (DeviceEntity entity : deviceDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("id", entity.getDeviceId().toString());
			entityElm.setAttribute("type", entity.getDeviceType());
			devElm.appendChild(entityElm);
		}
		rootElm.appendChild(devElm);

		// DeviceConfig
		Element devConfElm = document.createElement("DeviceConfig");
		Dao<DeviceConfigEntity, String> devConfDao = DatabaseManager.createDao(DeviceConfigEntity.class);
		for (DeviceConfigEntity entity : devConfDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("id", entity.getDeviceId().toString());
			entityElm.setAttribute("key", entity.getKey());
			entityElm.setAttribute("value", entity.getValue());
			devConfElm.appendChild(entityElm);
		}
		rootElm.appendChild(devConfElm);

		// Dashboard
		Element dasElm = document.createElement("Dashboard");
		// The config attribute holds the dashboard's JSON text; on import its LogicId field
		// decides which Logic and LogicConfig rows survive.
		Dao<DashboardEntity, String> dasDao = DatabaseManager.createDao(DashboardEntity.class);
		for (DashboardEntity entity : dasDao.queryForAll()) {
			Element entityElm = document.createElement("Entity");
			entityElm.setAttribute("id", entity.getDashboardId().toString());
			entityElm.setAttribute("type", entity.getDashboardType());
			entityElm.setAttribute("config", entity.getConfig());
			dasElm.appendChild(entityElm);
		}
		rootElm.appendChild(dasElm);

		// Filtering runs on the finished DOM. A key such as "CloudToken" is removed because it
		// starts with "Cloud", while "MyCloud" is kept.
		if (MODE_EXCLUDE_CLOUD.equals(mode)) {
			// クラウド設定を除外
			removeElements(document, "RuntimeConfig", "Cloud");
			removeElements(document, "NodeConfig", "Cloud");
			removeElements(document, "ComponentConfig", "Cloud");
			removeElements(document, "DeviceConfig", "Cloud");
			removeElements(document, "LogicConfig", "Cloud");
		}

		// DOMを出力ストリームに書き出す（トランスフォーマーの利用）.
		TransformerFactory transFactory = TransformerFactory.newInstance();
		// newTransformer() with no stylesheet is an identity transform, so the DOM is serialized
		// as built to the caller's stream.
		Transformer transformer = transFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(out);
		transformer.transform(source, result);
	}

	/**
	 * 設定情報をXMLファイルからインポートする
	 * 
	 * @param input
	 * @param mode
	 * @throws Exception
	 */
	public static void importConfigXml(InputStream input, String mode) throws Exception {
		// Parsing goes through newSecureFactory so that external entities are not fetched; the
		// Document overload then does all the work.
		Document document = newSecureFactory().newDocumentBuilder().parse(input);
		importConfigXml(document, mode);
	}

	/**
	 * 設定情報をXMLファイルからインポートする
	 * 
	 * @param xmlString
	 * @param mode
	 * @throws Exception
	 */
	public static void importConfigXml(String xmlString, String mode) throws Exception {
		// Wraps the string in a StringReader so the same parser setup as the stream overload
		// applies.
		Document document = newSecureFactory().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xmlString)));
		importConfigXml(document, mode);
	}

	/**
	 * With EXCLUDE_CLOUD in EldalioPi format, the passed document is modified in place: its Cloud
	 * entries are removed.
	 */
	public static void importConfigXml(final Document document, String mode) throws Exception {
		// The XPath is only used in the UecsPi branch to read the UecsId that selects the
		// convertor.
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		// フォーマット
		if (document.getDocumentElement().getTagName().equals("EldalioPi")) {
			// EldalioPi形式
			importEldalioPiConfig(document, mode);
		} else if (document.getDocumentElement().getTagName().equals("UecsPiNode")) {
			// UecsPi形式
			UecsPiConvertorBase convertor = null;
			// XPath string evaluation of a missing attribute yields an empty string, which matches
			// none of the IDs below and so reaches the exception.
			String uid = xpath.evaluate("/UecsPiNode/NodeConfig/Entity[@key='UecsId']/@value", document);
			if ("011001001001".equals(uid)) {
				convertor = new UecsPiBasicConvertor();
			} else if ("011001001004".equals(uid)) {
				convertor = new UecsPiUniConvertor();
			} else if ("011001001005".equals(uid)) {
				convertor = new UecsPiNeuronConvertor();
			} else if ("011001001006".equals(uid)) {
				convertor = new LoraGatewayConvertor();
			}
			// An unknown UecsId throws before any table is touched, so the database stays as it
			// was.
			if (convertor == null) {
				throw new Exception("UECS ID unmatched. ID=" + uid);
			}
			convertor.convert(document, mode);
		}

		// 固定設定値を再保存
		MapParams conf = SysRuntime.getConfig();
		// Runs after the tables were overwritten. Each fixed key is saved with the value from the
		// running configuration held by SysRuntime, so the current device's values replace
		// whatever the file contained for those keys.
		for (String key : SysRuntime.getSysFixKeys()) {
			SystemDao.saveConfig(key, conf.getString(key));
		}
		// Same step for node-level fixed keys, reading from the node's in-memory config rather
		// than from the just-imported table.
		conf = SysRuntime.getNode().getConfig();
		for (String key : SysRuntime.getNodeFixKeys()) {
			NodeDao.saveConfig(key, conf.getString(key));
		}

		// ワークデータ関連を全部クリア
		DatabaseManager.createDao(WorkDataEntity.class).deleteBuilder().delete();
		// deleteBuilder().delete() with no where clause removes every row. These deletes run after
		// either import branch succeeds.
		DatabaseManager.createDao(WorkLogEntity.class).deleteBuilder().delete();
		DatabaseManager.createDao(WorkTempEntity.class).deleteBuilder().delete();
		DatabaseManager.createDao(WorkDailyEntity.class).deleteBuilder().delete();
	}

	/**
	 * First checks that the file belongs to this node, then runs the version hook and the Cloud
	 * filter. Then it replaces each table in turn: it deletes all rows and inserts one per child
	 * element of the matching section. Every section must exist, since item(0) is dereferenced
	 * directly. Dashboard is handled before Logic and LogicConfig because it fills the set of
	 * logic ids those two sections are filtered by.
	 */
	private static void importEldalioPiConfig(final Document document, String mode) throws Exception {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();

		// ノード情報比較
		String uecsId = SysRuntime.getNode().getUecsID();
		// The ID check is skipped entirely when this node has no UECS ID, so any EldalioPi file
		// is accepted then.
		if (uecsId != null && !uecsId.isEmpty()) {
			// The file's UecsId must equal this node's exactly; a file exported from a node with
			// another ID is rejected before any table changes.
			String uid = xpath.evaluate("/EldalioPi/NodeConfig/Entity[@key='UecsId']/@value", document);
			if (uid == null) {
				throw new Exception("illegal format file.");
			}
			if (!uecsId.equals(uid)) {
				throw new Exception("UECS ID unmatched. ID=" + uid);
			}
		}

		// バージョン比較
		String fwVersion = SysRuntime.getConfig().getString("Version");
		// The check is only made when the running config has a Version. Whenever the file's value
		// differs, including when it is absent, convertConfigProcess receives the file's version
		// string.
		if (fwVersion != null && !fwVersion.isEmpty()) {
			String fver = xpath.evaluate("/EldalioPi/RuntimeConfig/Entity[@key='Version']/@value", document);
			if (fver != null && !fver.equals(fwVersion)) {
				convertConfigProcess(document, fver);
			}
		}

		// Filtering edits the passed document before any rows are inserted, so Cloud keys from the
		// file never reach the tables.
		if (MODE_EXCLUDE_CLOUD.equals(mode)) {
			// クラウド設定を除外
			removeElements(document, "RuntimeConfig", "Cloud");
			removeElements(document, "NodeConfig", "Cloud");
			removeElements(document, "ComponentConfig", "Cloud");
			removeElements(document, "DeviceConfig", "Cloud");
			removeElements(document, "LogicConfig", "Cloud");
		}

		// RuntimeConfig
		Dao<SysConfigEntity, String> runtimeDao = DatabaseManager.createDao(SysConfigEntity.class);
		// Each table is cleared right before its section is read, so an exception in a later
		// section leaves earlier tables already replaced and later ones untouched.
		runtimeDao.deleteBuilder().delete();
		NodeList runtimeConfElms = document.getElementsByTagName("RuntimeConfig").item(0).getChildNodes();
		for (int i = 0; i < runtimeConfElms.getLength(); i++) {
			Node node = runtimeConfElms.item(i);
			// Child nodes include whitespace text between elements, so only Element nodes become
			// rows.
			if (node instanceof Element) {
				Element confElm = (Element) node;
				SysConfigEntity entity = new SysConfigEntity();
				entity.setKey(confElm.getAttribute("key"));
				entity.setValue(confElm.getAttribute("value"));
				runtimeDao.create(entity);
			}
		}

		// NodeConfig
		Dao<NodeConfigEntity, String> nodeDao = DatabaseManager.createDao(NodeConfigEntity.class);
		nodeDao.deleteBuilder().delete();
		NodeList nodeConfElms = document.getElementsByTagName("NodeConfig").item(0).getChildNodes();
		for (int i = 0; i < nodeConfElms.getLength(); i++) {
			Node node = nodeConfElms.item(i);
			if (node instanceof Element) {
				Element confElm = (Element) node;
				NodeConfigEntity entity = new NodeConfigEntity();
				entity.setKey(confElm.getAttribute("key"));
				entity.setValue(confElm.getAttribute("value"));
				nodeDao.create(entity);
			}
		}

		// Component
		Dao<ComponentEntity, String> compoDao = DatabaseManager.createDao(ComponentEntity.class);
		compoDao.deleteBuilder().delete();
		NodeList compoElms = document.getElementsByTagName("Component").item(0).getChildNodes();
		for (int i = 0; i < compoElms.getLength(); i++) {
			Node node = compoElms.item(i);
			if (node instanceof Element) {
				Element compoElm = (Element) node;
				ComponentEntity entity = new ComponentEntity();
				// An empty or non-numeric id attribute makes Long.parseLong throw
				// NumberFormatException, which aborts the rest of the import.
				entity.setComponentId(Long.parseLong(compoElm.getAttribute("id")));
				entity.setComponentType(compoElm.getAttribute("type"));
				compoDao.create(entity);
			}
		}

		// ComponentConfig
		Dao<ComponentConfigEntity, String> compoConfDao = DatabaseManager.createDao(ComponentConfigEntity.class);
		compoConfDao.deleteBuilder().delete();
		NodeList compoConfElms = document.getElementsByTagName("ComponentConfig").item(0).getChildNodes();
		for (int i = 0; i < compoConfElms.getLength(); i++) {
			Node node = compoConfElms.item(i);
			if (node instanceof Element) {
				Element compoConfElm = (Element) node;
				ComponentConfigEntity entity = new ComponentConfigEntity();
				entity.setComponentId(Long.parseLong(compoConfElm.getAttribute("id")));
				entity.setKey(compoConfElm.getAttribute("key"));
				entity.setValue(compoConfElm.getAttribute("value"));
				compoConfDao.create(entity);
			}
		}

		// Device
		Dao<DeviceEntity, String> deviceDao = DatabaseManager.createDao(DeviceEntity.class);
		deviceDao.deleteBuilder().delete();
		NodeList devElms = document.getElementsByTagName("Device").item(0).getChildNodes();
		for (int i = 0; i < devElms.getLength(); i++) {
			Node node = devElms.item(i);
			if (node instanceof Element) {
				Element devElm = (Element) node;
				DeviceEntity entity = new DeviceEntity();
				entity.setDeviceId(Long.parseLong(devElm.getAttribute("id")));
				entity.setDeviceType(devElm.getAttribute("type"));
				deviceDao.create(entity);
			}
		}

		// DeviceConfig
		Dao<DeviceConfigEntity, String> devConfDao = DatabaseManager.createDao(DeviceConfigEntity.class);
		devConfDao.deleteBuilder().delete();
		NodeList devConfElms = document.getElementsByTagName("DeviceConfig").item(0).getChildNodes();
		for (int i = 0; i < devConfElms.getLength(); i++) {
			Node node = devConfElms.item(i);
			if (node instanceof Element) {
				Element devConfElm = (Element) node;
				DeviceConfigEntity entity = new DeviceConfigEntity();
				entity.setDeviceId(Long.parseLong(devConfElm.getAttribute("id")));
				entity.setKey(devConfElm.getAttribute("key"));
				entity.setValue(devConfElm.getAttribute("value"));
				devConfDao.create(entity);
			}
		}

		// Holds LogicId values as strings and is compared to the Logic id attribute by string
		// equality, so a dashboard LogicId "7" does not match an id "07".
		HashSet<String> logicIds = new HashSet<>();

		// Dashboard
		Dao<DashboardEntity, String> dasDao = DatabaseManager.createDao(DashboardEntity.class);
		dasDao.deleteBuilder().delete();
		NodeList dasElms = document.getElementsByTagName("Dashboard").item(0).getChildNodes();
		for (int i = 0; i < dasElms.getLength(); i++) {
			Node node = dasElms.item(i);
			if (node instanceof Element) {
				Element dasElm = (Element) node;
				DashboardEntity entity = new DashboardEntity();
				entity.setDashboardId(Long.parseLong(dasElm.getAttribute("id")));
				entity.setDashboardType(dasElm.getAttribute("type"));
				entity.setConfig(dasElm.getAttribute("config"));
				dasDao.create(entity);
				MapParams param = new MapParams();
				// The config text is parsed as JSON; a dashboard without a LogicId field adds
				// nothing, so it keeps no logic alive.
				param.importJSON(entity.getConfig());
				if (param.containsKey("LogicId")) {
					logicIds.add(param.getString("LogicId"));
				}
			}
		}

		// Strategy
		Dao<LogicEntity, String> strategyDao = DatabaseManager.createDao(LogicEntity.class);
		strategyDao.deleteBuilder().delete();
		NodeList strategyElms = document.getElementsByTagName("Logic").item(0).getChildNodes();
		for (int i = 0; i < strategyElms.getLength(); i++) {
			Node node = strategyElms.item(i);
			if (node instanceof Element) {
				Element strategyElm = (Element) node;
				String logicId = strategyElm.getAttribute("id");
				// Example: if the dashboards reference only LogicId 3, then Logic 5 from the file
				// is skipped, and so is every LogicConfig row with id 5.
				if (logicIds.contains(logicId)) {
					LogicEntity entity = new LogicEntity();
					entity.setLogicId(Long.parseLong(logicId));
					entity.setLogicType(strategyElm.getAttribute("type"));
					strategyDao.create(entity);
				}
			}
		}

		// StrategyConfig
		Dao<LogicConfigEntity, String> strategyConfDao = DatabaseManager.createDao(LogicConfigEntity.class);
		strategyConfDao.deleteBuilder().delete();
		NodeList strategyConfElms = document.getElementsByTagName("LogicConfig").item(0).getChildNodes();
		for (int i = 0; i < strategyConfElms.getLength(); i++) {
			Node node = strategyConfElms.item(i);
			if (node instanceof Element) {
				Element strategyConfElm = (Element) node;
				String logicId = strategyConfElm.getAttribute("id");
				// Applies the same filter as the Logic section, so a logic's config rows are kept
				// exactly when the logic itself is.
				if (logicIds.contains(logicId)) {
					LogicConfigEntity entity = new LogicConfigEntity();
					entity.setLogicId(Long.parseLong(logicId));
					entity.setKey(strategyConfElm.getAttribute("key"));
					entity.setValue(strategyConfElm.getAttribute("value"));
					strategyConfDao.create(entity);
				}
			}
		}
	}

	/**
	 * Receives the version string found in the file, not the running one; this body leaves the
	 * document unchanged, and subclasses may override it.
	 */
	protected static void convertConfigProcess(final Document document, String fwVersion) throws Exception {
		// DO NOTHING
	}

	private static void removeElements(final Document document, String tagName, String keyWord) {
		// Uses the first element with that tag; the section must exist, or getChildNodes is called
		// on null.
		Node nodeElm = document.getElementsByTagName(tagName).item(0);
		NodeList childElms = nodeElm.getChildNodes();
		List<Element> removeElms = new ArrayList<Element>();
		for (int i = 0; i < childElms.getLength(); i++) {
			Node node = childElms.item(i);
			if (node instanceof Element) {
				Element confElm = (Element) node;
				String key = confElm.getAttribute("key");
				// getAttribute returns an empty string when the attribute is absent, and that
				// never starts with the keyword, so keyless entries are kept.
				if (key != null && key.startsWith(keyWord)) {
					removeElms.add(confElm);
				}
			}
		}
		// Removal waits until the scan ends because the child NodeList is live; removing during
		// the loop would shift indexes and skip the node after each removed one.
		removeElms.forEach(elm -> nodeElm.removeChild(elm));
	}

	private static DocumentBuilderFactory newSecureFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 外部エンティティの読み込みを無効化
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are left as reference nodes instead of being replaced by their
		// expanded content.
		factory.setExpandEntityReferences(false);
		return factory;
	}
}
