/*
 * Converts a parsed XML configuration document into device, component, logic, dashboard and config
 * rows, then hands the node settings to an overridable hook. It makes several passes in a fixed
 * order: Device, DeviceConfig, Component, ComponentConfig, GPIO port merging, and logic creation
 * for position and switch actuators. Earlier passes fill maps from old XML id strings to new
 * numeric ids, and every later pass reads those maps, so the passes cannot be reordered. Static
 * tables translate class names, name keywords, weather-station sensor types and logic keys into
 * the new types, icons, colours and config keys.
 */
package jp.co.eldalio.pi.db.conv;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.eldalio.pi.db.entity.ComponentEntity;
import jp.co.eldalio.pi.db.entity.DashboardEntity;
import jp.co.eldalio.pi.db.entity.DeviceEntity;
import jp.co.eldalio.pi.db.entity.LogicConfigEntity;
import jp.co.eldalio.pi.db.entity.LogicEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply the device-type, GPIO-type and GPIO-pin tables; the conversion steps and the
 * remaining lookup tables live here.
 */
public abstract class UecsPiConvertor extends UecsPiConvertorBase {
	
	/**
	 * Keyed by the simple class name of a Device element's javaClass; [0] is the new device type
	 * and [1] the stored DeviceName. A missing entry skips the device.
	 */
	protected abstract Map<String, String[]> getDeviceTypeMap();
	/**
	 * Keyed by a ComponentConfig key; [0] is the port label inside the DataPorts JSON, [1] the
	 * device PortType, and an optional [2] the PortType used when InverseMode is "true".
	 */
	protected abstract Map<String, String[]> getGpioTypeMap();
	/**
	 * Maps a GPIO config value to a pin name; values without an entry are used as the pin name
	 * unchanged.
	 */
	protected abstract Map<String, String> getGpioPinMap();
	
	/**
	 * DeviceConfig keys that are dropped instead of copied; it is filled by the static block at
	 * the end of the class.
	 */
	private static final Set<String> skipKeySet = new HashSet<>();
	
	/**
	 * @param document Document
	 * @throws Exception
	 */
	@Override
	public void convert(Document document, String mode) throws Exception {
		
		cleanup();
		
		// The node config is not used again until it is passed to afterConvert once everything
		// else has been written.
		MapParams nodeConfig = convertNodeConfig(document, mode);
		
		// Every Device element gets an entry here, including skipped ones, so later passes can
		// resolve their old ids. An element that creates no entity maps to the current devId,
		// which is the id the next created device will take.
		Map<String, Long> deviceIdMap = new LinkedHashMap<>();
		long devId = 1L;
		// Id of the one device that stands for all W1 entries; it stays null until the first W1
		// element, and the DeviceConfig and Component passes read it.
		Long wi1DevId = null;
		
		// Device
		NodeList nodes = document.getElementsByTagName("Device").item(0).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element children are converted; whitespace and text nodes between them are
			// ignored.
			if (node instanceof Element) {
				Element devElm = (Element) node;
				deviceIdMap.put(devElm.getAttribute("id"), devId);
				String javaClass = devElm.getAttribute("javaClass");
				// Keeps the text after the last dot, so "a.b.Foo" becomes "Foo"; with no dot,
				// lastIndexOf gives -1 and the whole string is kept.
				javaClass = javaClass.substring(javaClass.lastIndexOf(".") + 1);
				String[] devType = getDeviceTypeMap().get(javaClass);
				if (devType != null) { //スキップ対象の場合はnull
					// Neither an entity nor an increment happens here, so the board's config
					// entries land on device 1.
					if ("UniPiAdc".equals(devType[0])) { //UniPi基板はデバイスID 1 に固定
						deviceIdMap.put(devElm.getAttribute("id"), 1L);
					} else if ("SEN_SWT".equals(devType[0])) {// Di電圧
						// No entity is created and devId is not advanced, so this setting lands on
						// the id that the next created device receives.
						saveDeviceConfig(devId, "ValueType", "SWT");
					} else if ("W1".equals(devType[0])) {
						// Later W1 elements create nothing and keep the current devId in
						// deviceIdMap, not wi1DevId; the W1 component case uses wi1DevId directly.
						if (wi1DevId == null) { // W1は１デバイスにまとめる
							DeviceEntity devEntity = new DeviceEntity();
							devEntity.setDeviceId(devId);
							devEntity.setDeviceType(devType[0]);
							deviceDao.create(devEntity);
							saveDeviceConfig(devId, "DeviceName", devType[1]);
							wi1DevId = devId;
							devId += 1;
						}
					} else {
						DeviceEntity devEntity = new DeviceEntity();
						devEntity.setDeviceId(devId);
						devEntity.setDeviceType(devType[0]);
						deviceDao.create(devEntity);
						saveDeviceConfig(devId, "DeviceName", devType[1]);
						if ("UVCCAM".equals(devType[0])) {
							// Camera devices additionally get a scheduled cloud-upload setting.
							saveDeviceConfig(devId, "CloudUploadType", "schedule");
						}
						devId += 1;
					}
				}
			}
		}
		
		// New device id to OneWire address; the weather-station step later uses it to leave
		// components on OneWire devices untouched.
		Map<Long, String> w1Map = new HashMap<>();
		// Maps an old device id to its OneWire address.
		Map<String, String> w1AdrMap = new HashMap<>();
		// DeviceConfig
		nodes = document.getElementsByTagName("DeviceConfig").item(0).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element devConf = (Element) node;
				String oldDevId = devConf.getAttribute("deviceId");
				// Config rows whose device has no mapping are dropped.
				Long newDevId = deviceIdMap.get(oldDevId);
				if (newDevId != null) {
					String key = devConf.getAttribute("key");
					String value = devConf.getAttribute("value");
					// Keys are checked in this order and the first matching branch wins. Skipped
					// keys include DeviceName, which the device pass has already written.
					if (!skipKeySet.contains(key)) {
						if (key.startsWith("ScheduledHour")) {
							// "ScheduledHour3" yields index 3 and writes TimeType-3, TimeHour-3,
							// TimeDelay-3 and TimeEnabled-3. An empty or non-numeric suffix makes
							// parseInt throw.
							int idx = Integer.parseInt(key.substring("ScheduledHour".length()));
							saveDeviceConfig(newDevId, "TimeType-" + idx, "FIXED_TIME");
							saveDeviceConfig(newDevId, "TimeHour-" + idx, value);
							saveDeviceConfig(newDevId, "TimeDelay-" + idx, "0");
							saveDeviceConfig(newDevId, "TimeEnabled-" + idx, "true");
						} else if (key.startsWith("ScheduledMinute")) {
							int idx = Integer.parseInt(key.substring("ScheduledMinute".length()));
							saveDeviceConfig(newDevId, "TimeMinute-" + idx, value);
						} else if (key.startsWith("CloudLinkageEnabled")) {
							saveDeviceConfig(newDevId, "CloudLinkEnabled", value);
						} else if (value.endsWith("ttyUSB_SenSu")) {
							saveDeviceConfig(newDevId, key, "/dev/ttyUSB_WST");
						} else if (key.startsWith("I2cAddress")) {
							// Converts the decimal value to upper-case hex under a key with any
							// suffix removed; for example, "118" becomes "76".
							saveDeviceConfig(newDevId, "I2cAddress", Integer.toHexString(Integer.parseInt(value)).toUpperCase());
						} else if (key.startsWith("OneWireAddress")) {
							w1Map.put(newDevId, value);
							w1AdrMap.put(oldDevId, value);
							// The address is recorded twice: once by new id, for the
							// weather-station step, and once by old id, for the W1 component port.
							// The product goes on the merged W1 device.
							saveDeviceConfig(wi1DevId, "Product-" + value, "MAXIM_DS18B20");
						} else {
							saveDeviceConfig(newDevId, key, value);
						}
					}
				}
			}
		}
		
		// compoDevIdMap gives the new device of each new component and may hold null. compoIdMap
		// translates old component ids. logicTypeMap is a TreeMap, so logics are created in
		// ascending component-id order.
		Map<Long, Long> compoDevIdMap = new HashMap<>();
		Map<String, Long> compoIdMap = new HashMap<>();
		Map<Long, String> logicTypeMap = new TreeMap<>();
		long compoId = 1L;
		
		// Component
		nodes = document.getElementsByTagName("Component").item(0).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element confElm = (Element) node;
				String cid = confElm.getAttribute("id");
				String did = confElm.getAttribute("deviceId");
				String javaClass = confElm.getAttribute("javaClass");
				String name = confElm.getAttribute("name");
					// The id mappings are recorded, and compoId is advanced, even when the class
					// is unknown and no entity is created, so new ids keep one slot per Component
					// element.
					compoDevIdMap.put(compoId, deviceIdMap.get(did));
					compoIdMap.put(cid, compoId);
					Long deviceId = deviceIdMap.get(did);
					String[] compoType = deviceInfoMap.get(javaClass.substring(javaClass.lastIndexOf(".") + 1));
					if (compoType != null) {
						ComponentEntity entity = new ComponentEntity();
						entity.setComponentId(compoId);
					
						entity.setComponentType(compoType[0]);
						
						// Records whether a name keyword has already supplied the icon and colour;
						// if not, the defaults from compoType are written below.
						boolean iconSet = false;
						// The first keyword contained in the name wins. For example, a name with
						// "撹拌扇" matches that entry before the shorter "扇" and becomes ACT_SWT_CFN.
						if (entity.getComponentType().startsWith("ACT")) {
							for (String[] actuatorInfo : actuatorInfoList) {
								if (name.contains(actuatorInfo[0])) {
									entity.setComponentType(actuatorInfo[1]);
									saveComponentConfig(compoId, "Icon", actuatorInfo[2]);
									saveComponentConfig(compoId, "Color", actuatorInfo[3]);
									if (actuatorInfo.length >= 5) {
										saveComponentConfig(compoId, "Unit", actuatorInfo[4]);
									}
									iconSet = true;
									break;
								}
							}
						} else if (entity.getComponentType().equals("SEN")) {
							for (String[] sensorInfo : sensorInfoList) {
								if (name.contains(sensorInfo[0])) {
									entity.setComponentType(sensorInfo[1]);
									saveComponentConfig(compoId, "Icon", sensorInfo[2]);
									saveComponentConfig(compoId, "Color", sensorInfo[3]);
									saveComponentConfig(compoId, "Unit", sensorInfo[4]);
									saveComponentConfig(compoId, "Min", sensorInfo[5]);
									saveComponentConfig(compoId, "Max", sensorInfo[6]);
									iconSet = true;
									break;
								}
							}
						}
						// The entity is created after refinement, so the stored type is the
						// keyword type when one matched.
						compoDao.create(entity);
						saveComponentConfig(compoId, "ComponentName", name);
						if (!iconSet) {
							// Defaults come from compoType: [1] is the icon, [2] the colour, and
							// [4] the unit when present.
							saveComponentConfig(compoId, "Icon", compoType[1]);
							saveComponentConfig(compoId, "Color", compoType[2]);
							if (compoType.length >= 5) {
								saveComponentConfig(compoId, "Unit", compoType[4]);
							}
						}
						// The display order equals the new component id.
						saveComponentConfig(compoId, "SortOrder", "" + compoId);
						
						// DataSource, DataPorts, Others
						switch (compoType[3]) {
							case "T" :
									saveComponentConfig(compoId, "DataSource", "DEVICE");
									saveComponentConfig(compoId, "DataPorts", "{\"DataPort\":\"" + deviceId + ".TEMP\"}");
								saveComponentConfig(compoId, "Min", "-10");
								break;
							case "H":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								saveComponentConfig(compoId, "DataPorts", "{\"DataPort\":\"" + deviceId + ".HUMID\"}");
								break;
							case "TH":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								saveComponentConfig(compoId, "DataPorts", "{\"TempPort\":\"" + deviceId + ".TEMP\",\"HumidPort\":\"" + deviceId + ".HUMID\"}");
								break;
							case "CO2":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								saveComponentConfig(compoId, "DataPorts", "{\"DataPort\":\"" + deviceId + ".CO2\"}");
								break;
							// Position and switch actuators get no ports here; their ports come
							// from GPIO config keys later, and they are queued for logic creation
							// with a type prefix.
							case "GPIO_POS":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								logicTypeMap.put(compoId, "POS_");
								break;
							case "GPIO_SW":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								logicTypeMap.put(compoId, "SWT_");
								break;
							case "ADC":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								break;
							case "GPIO_IN":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								break;
								
							case "CCM":
								saveComponentConfig(compoId, "DataSource", "CCM");
								break;
							case "CMP":
								saveComponentConfig(compoId, "DataSource", "COMPONENT");
								break;
							// The four arithmetic codes share one component type and differ only
							// in the stored operator.
							case "ADD":
								saveComponentConfig(compoId, "CalcOperation", "+");
								break;
							case "DIF":
								saveComponentConfig(compoId, "CalcOperation", "-");
								break;
							case "MLT":
								saveComponentConfig(compoId, "CalcOperation", "*");
								break;
							case "DIV":
								saveComponentConfig(compoId, "CalcOperation", "/");
								break;
							case "AL":
								// Alarm rules get RAW evaluation for slots 1 through 5.
								for (int j = 1; j <= 5; j++) {
									saveComponentConfig(compoId, "RuleEvalCheck-" + j, "RAW");
								}
								break;
							case "PTN":
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								break;
							case "W1":
								// The address is looked up by this component's old device id, and
								// the port is on the merged device. With merged device 4 and
								// address "X", the port is "4.X-TEMP".
								String w1Adr = w1AdrMap.get(did);
								saveComponentConfig(compoId, "DataSource", "DEVICE");
								saveComponentConfig(compoId, "DataPorts", "{\"DataPort\":\"" + wi1DevId + "." + w1Adr + "-TEMP\"}");
								saveComponentConfig(compoId, "Min", "-10");
								break;
							// Codes such as MP and TM get nothing beyond the common settings.
							default:
								break;
						}
					}
					compoId++;
				}
			}
		
		// gpioSetMap collects port fragments per component in a TreeSet, which keeps them sorted
		// and unique. componentConfigMap groups the old settings so that related keys, such as
		// InverseMode or TempSensorId with HumidSensorId, can be read together.
		Map<Long, Set<String>> gpioSetMap = new HashMap<>();
		Map<Long, MapParams> componentConfigMap = new HashMap<>();
		nodes = document.getElementsByTagName("ComponentConfig").item(0).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				Element confElm = (Element) node;
				String cid = confElm.getAttribute("componentId");
				// Settings of components without a new id are ignored; compoId is reused here to
				// hold the translated id.
				if (compoIdMap.containsKey(cid)) {
					compoId = compoIdMap.get(cid);
					String key = confElm.getAttribute("key");
					String val = confElm.getAttribute("value");
					if (!componentConfigMap.containsKey(compoId)) {
						componentConfigMap.put(compoId, new MapParams());
					}
					componentConfigMap.get(compoId).setString(key, val);
				}
			}
		}
		
		// One pattern counter is shared by all pattern components, so Pattern-n indexes are unique
		// across the whole conversion. The numbering follows HashMap key order.
		int ptnNo = 1;
		for (Long cid : componentConfigMap.keySet()) {
			Long deviceId = compoDevIdMap.get(cid);
			MapParams params = componentConfigMap.get(cid);
			for (Object key : params.keySet()) {
				String val = params.getString(key.toString());
				// Each row of the inherited key table is [old key, new key]. Every row is checked,
				// so an old key named by several rows is written once per row.
				for (String[] values : convertInfoComponentConfig) {
					// In EXCLUDE_CLOUD mode, rows whose old key starts with "Cloud" are skipped,
					// so those settings are not carried over.
					if ("EXCLUDE_CLOUD".equals(mode)) {
						if (values[0].startsWith("Cloud")) {
							continue;
						}
					}
					if (key.equals(values[0])) {
						// These keys hold one old component id, which is saved as the new id;
						// unknown ids are not written.
						if (key.toString().contains("AlarmComponentId")
						|| key.toString().contains("MeanComponentId")
						|| key.toString().contains("TargetId")
						|| key.toString().contains("LeftId")
						|| key.toString().contains("RightId")) {
							if (compoIdMap.get(val) != null) {
								saveComponentConfig(cid, values[1], "" + compoIdMap.get(val));
							}
						} else if (key.toString().contains("RefComponentIds")) {
							
							// Builds a JSON array of quoted new ids, skipping blank and unknown
							// entries, with a comma only after the first. If "c1,,c9" maps c1 to 2
							// and c9 is unknown, the result is ["2"]; if nothing maps, it is "[]".
							String[] refIds = val.split(",");
							StringBuilder refIdsBuilder = new StringBuilder();
							refIdsBuilder.append("[");
							
							for (String refId : refIds) {
								if (!refId.isBlank() && compoIdMap.get(refId) != null) {
									
									if (refIdsBuilder.length() > 1) {
										refIdsBuilder.append(",");
									}
									refIdsBuilder.append("\"").append(compoIdMap.get(refId).toString()).append("\"");
								}
							}
							
							refIdsBuilder.append("]");
							saveComponentConfig(cid, values[1], refIdsBuilder.toString());
							
						} else {
							saveComponentConfig(cid, values[1], val);
						}
					}
				}
				// This runs whether or not the key table matched. Channel "1" on device 2 gives
				// the port "2.AI1".
				if (key.equals("AdcChannel")) {
					saveComponentConfig(cid, "DataPorts", "{\"DataPort\":\"" + deviceId + ".AI" + val + "\"}");
				} else if (getGpioTypeMap().containsKey(key)) {
					String[] portInfo = getGpioTypeMap().get(key);
					String pinName = getGpioPinMap().getOrDefault(val, val);
					// A component with several GPIO keys accumulates one fragment per key; they
					// are joined into one DataPorts object after the loop.
					Set<String> portSet = gpioSetMap.computeIfAbsent(cid, k1->new TreeSet<>());
					portSet.add("\"" + portInfo[0] + "\":\"" + deviceId + "." + pinName + "\"");
					// The inverse port type applies only when the table entry has a third element
					// and the component's InverseMode is "true".
					if (portInfo.length == 3 && params.getString("InverseMode", "false").equals("true")) {
						saveDeviceConfig(deviceId, "PortType-" + pinName, portInfo[2]);
					} else {
						saveDeviceConfig(deviceId, "PortType-" + pinName, portInfo[1]);
					}
				}
			}
			
			// These branches are exclusive and checked in this order. Humidity-derived components
			// need both TempSensorId and HumidSensorId to reach the first one.
			if (params.containsKey("TempSensorId") && params.containsKey("HumidSensorId")) {
				Long tid = compoIdMap.get(params.getString("TempSensorId", ""));
				Long hid = compoIdMap.get(params.getString("HumidSensorId", ""));
				saveComponentConfig(cid, "DataComponents", "{\"TempId\":\"" + tid + "\", \"HumidId\":\"" + hid + "\"}");
			} else if (params.containsKey("WindDirId")) {
				Long wid = compoIdMap.get(params.getString("WindDirId", ""));
				saveComponentConfig(cid, "DataComponents", "{\"DataId\":\"" + wid + "\"}");
				saveComponentConfig(cid, "DetectionMethod", "DIR");
			} else if (params.containsKey("RegexPattern")) {
				Long did = compoDevIdMap.get(cid);
				// The pattern is stored on the device under index n and the component reads
				// VALUE-n. For example, counter 1 on device 5 gives Pattern-1 and "5.VALUE-1".
				saveDeviceConfig(did, "Pattern-" + ptnNo, params.getString("RegexPattern", ""));
				saveComponentConfig(cid, "DataPorts", "{\"DataPort\":\"" + did + ".VALUE-" + ptnNo + "\"}");
				ptnNo++;
			} else if (params.containsKey("RefComponentId")) {
				Long refId = compoIdMap.get(params.getString("RefComponentId", ""));
				saveComponentConfig(cid, "DataComponents", "{\"DataId\":\"" + refId + "\"}");
			} else if (params.containsKey("SenseInterval")) {
				saveComponentConfig(cid, "DetectionInterval", params.getString("SenseInterval"));
			}
			
			// スキップ対象
			if (!w1Map.containsKey(deviceId)) {
				String[] wstInfo = wstInfoMap.get(params.getString("SensorType", ""));
				if (wstInfo != null) {
					ComponentEntity entity = new ComponentEntity();
					entity.setComponentId(cid);
					entity.setComponentType(wstInfo[1]);
					compoDao.create(entity);
					if (wstInfo[0] != null) {
						saveComponentConfig(cid, "DataPorts", "{\"DataPort\":\"" + deviceId + "." + wstInfo[0] + "\"}");
					} else {
						// 露点、絶対湿度、飽差
						saveComponentConfig(cid, "DataPorts", "{\"TempPort\":\"" + deviceId + ".TEMP\",\"HumidPort\":\"" + deviceId + ".HUMID\"}");
					}
					// This table's layout differs from the class table: [2] is the icon, [3] the
					// colour, [4] the min, [5] the max and [6] the unit.
					saveComponentConfig(cid, "Icon", wstInfo[2]);
					saveComponentConfig(cid, "Color", wstInfo[3]);
					saveComponentConfig(cid, "Min", wstInfo[4]);
					saveComponentConfig(cid, "Max", wstInfo[5]);
					saveComponentConfig(cid, "Unit", wstInfo[6]);
					saveComponentConfig(cid, "DataSource", "DEVICE");
				}
			}
		}
		
		for (Map.Entry<Long, Set<String>> entry : gpioSetMap.entrySet()) {
			Long cid = entry.getKey();
			Set<String> portSet = entry.getValue();
			// All fragments of one component become a single object, for example
			// {"A":"3.P1","B":"3.P2"}.
			String dataPorts = "{" + String.join(",", portSet) + "}";
			saveComponentConfig(cid, "DataPorts", dataPorts);
		}
		
		// Logic ids start at 1 in ascending component order, and each dashboard reuses its logic
		// id for both its id and its SortOrder.
		long logicId = 1L;
		for (Map.Entry<Long, String> entry : logicTypeMap.entrySet()) {
			Long cid = entry.getKey();
			String ltype = entry.getValue();
			// A queued component with no ComponentConfig rows has no entry here, and getString
			// would then throw.
			MapParams conf = componentConfigMap.get(cid);
			String autoLogic = conf.getString("AutoLogic", "");
			LogicEntity logicEntity = new LogicEntity();
			logicEntity.setLogicId(logicId);
			boolean isRule = false;
			// The prefix and suffix form the type: "POS_" plus RULE gives POS_RULE, "SWT_" plus
			// PID gives SWT_PID, and neither leaves just "POS_" or "SWT_".
			if (autoLogic.startsWith("RULE")) {
				ltype += "RULE";
				isRule = true;
			} else if (autoLogic.startsWith("PID")) {
				ltype += "PID";
			}
			logicEntity.setLogicType(ltype);
			logicDao.create(logicEntity);
			// The name is the old ComponentName setting followed by "制御", and it is used for both
			// the dashboard and the logic.
			String logicName = conf.getString("ComponentName", "") + "制御";
			DashboardEntity dashboardEntity = new DashboardEntity();
			dashboardEntity.setDashboardId(logicId);
			dashboardEntity.setDashboardType(ltype);
			dashboardEntity.setConfig("{\"DashboardName\":\"" + logicName + "\", \"LogicId\":\"" + logicId + "\", \"SortOrder\":\"" + logicId + "\"}");
			dashboadDao.create(dashboardEntity);
			
			saveLogicConfig(logicConfDao, logicId, "LogicName", logicName);
			// Each logic drives exactly one actuator: the component it was created for.
			saveLogicConfig(logicConfDao, logicId, "LinkedActuatorIds", "[" + cid + "]");
			for (Map.Entry<Object, Object> confEntry : conf.entrySet()) {
				String ckey = confEntry.getKey().toString();
				if (isRule) {
					boolean keyMatch = false;
					// The first table row whose old key prefixes the setting wins, and the
					// remaining suffix becomes the index. For example, "AutoActionType2" becomes
					// "ActionType-2".
					for (String[] logicConvInfo : ruleInfoLogicConfig) {
						String key = logicConvInfo[0];
						if (ckey.startsWith(key)) {
							String idx = ckey.substring(key.length());
							String k = logicConvInfo[1] + idx;
							String v = conf.getString(ckey, logicConvInfo[2]);
							saveLogicConfig(logicConfDao, logicId, k, v);
							keyMatch = true;
							// A start-type slot also gets a default condition name "Rule-i" and
							// AND evaluation for the same index.
							if (key.startsWith("AutoStartType")) {
								saveLogicConfig(logicConfDao, logicId, "ConditionName-" + idx, "Rule-"+ idx);
								saveLogicConfig(logicConfDao, logicId, "RuleEvalType-" + idx, "AND");
							}
							break;
						}
					}
					if (!keyMatch) {
						// AutoRelateId holds an old component id and is saved as RuleEvalId-i with
						// the new id; unknown ids are dropped.
						if (ckey.startsWith("AutoRelateId")) {
							Long id = compoIdMap.get(confEntry.getValue().toString());
							if (id != null) {
								saveLogicConfig(logicConfDao, logicId, "RuleEvalId-" + ckey.substring("AutoRelateId".length()), id.toString());
							}
						} else if (ckey.startsWith("AutoInactiveInterval")) {
							String v = confEntry.getValue().toString();
							// A blank interval is stored as "0".
							if (v.isBlank()) {
								v = "0";
							}
							// Position logics turn the inactive interval into a POSITION action
							// with a sleep interval, and switch logics turn it into an off
							// interval.
							if (ltype.startsWith("POS")) {
								saveLogicConfig(logicConfDao, logicId, "ActionType-" + ckey.substring("AutoInactiveInterval".length()), "POSITION");
								saveLogicConfig(logicConfDao, logicId, "SleepInterval-" + ckey.substring("AutoInactiveInterval".length()), v);
							} else {
								saveLogicConfig(logicConfDao, logicId, "OffInterval-" + ckey.substring("AutoInactiveInterval".length()), v);
							}
						}
					}
				} else {
					// Every non-rule logic takes this branch, including those with no PID marker.
					// There is no break, so every row whose prefix matches writes a setting.
					for (String[] logicConvInfo : pidInfoLogicConfig) {
						String key = logicConvInfo[0];
						if (ckey.startsWith(key)) {
							String k = logicConvInfo[1] + ckey.substring(key.length());
							String v = conf.getString(ckey, logicConvInfo[2]);
							saveLogicConfig(logicConfDao, logicId, k, v);
						}
					}
					 // The PID alarm id is translated like the rule ids and saved as AlertId-i.
					 if (ckey.startsWith("AutoPidAlarmId")) {
						Long id = compoIdMap.get(confEntry.getValue().toString());
						if (id != null) {
							saveLogicConfig(logicConfDao, logicId, "AlertId-" + ckey.substring("AutoPidAlarmId".length()), id.toString());
						}
					}
				}
			}
			
			if (!isRule) {
				// The related component is saved only when it is non-blank and resolves to a new
				// id.
				String relId = conf.getString("AutoPidRelateId", "");
				if (!relId.isBlank() && compoIdMap.get(relId) != null) {
					saveLogicConfig(logicConfDao, logicId, "PidRelateId", compoIdMap.get(relId).toString());
				}
				
				// The band is 100 divided by P, with the sign flipped when the sign setting is
				// PLUS, which is the default. P=2 with PLUS gives "-50.0"; with any other sign it
				// gives "50.0". When P is 0, no band is written.
				double p = conf.getDouble("AutoPidParamP", 0.0);
				String sign = conf.getString("AutoPidSign", "PLUS");
				if (p != 0.0) {
					p = "PLUS".equals(sign) ? -p : p;
					saveLogicConfig(logicConfDao, logicId, "PidBandP", Double.toString(100.0 / p));
				}
				
				String line = conf.getString("AutoPidCcmLine", "");
				// A non-blank line is appended after a dot, so info name "X" with line "2" gives
				// "X.2".
				if (!line.isBlank()) {
					saveLogicConfig(logicConfDao, logicId, "PidCcmInfoName", conf.getString("AutoPidCcmInfoName") + "." + line);
				} else {
					saveLogicConfig(logicConfDao, logicId, "PidCcmInfoName", conf.getString("AutoPidCcmInfoName"));
				}
			}
			
			logicId++;
		}
		
		// Runs last, after every row has been created, so an override can rely on all ids and
		// configs being present.
		afterConvert(nodeConfig);
	}
	
	/**
	 * Extension point that does nothing here; subclasses override it to act on the node settings
	 * after conversion.
	 */
	protected void afterConvert(MapParams nodeConfigMap) throws Exception {
	}
	
	/**
	 * Writes one key/value row for the logic per call; the DAO is passed in rather than read from
	 * a field.
	 */
	protected void saveLogicConfig(Dao<LogicConfigEntity, String> logicConfDao, Long logicId, String key, String value) throws Exception {
		LogicConfigEntity entity = new LogicConfigEntity();
		entity.setLogicId(logicId);
		entity.setKey(key);
		entity.setValue(value);
		logicConfDao.create(entity);
	}
	

	/**
	 * Keyed by simple class name: [0] is the component type, [1] the icon, [2] the colour, [3] the
	 * code that picks data source and ports, and an optional [4] the unit.
	 */
	private static final Map<String, String[]> deviceInfoMap = new HashMap<>();
	static {
		deviceInfoMap.put("Sht2xTempSensor", new String[] {"SEN_TMP", "air_temp", "#ff4500", "T", "℃"});
		deviceInfoMap.put("Sht2xHumidSensor", new String[] {"SEN_RH", "air_humid_rh", "#4169e1", "H", "%"});
		deviceInfoMap.put("Sht2xAbsHumidSensor", new String[] {"SEN_AH", "air_humid_ah", "#4169e1", "TH", "g/m3"});
		deviceInfoMap.put("Sht2xDewPointSensor", new String[] {"SEN_DP", "air_dew_point", "#4169e1", "TH", "℃"});
		deviceInfoMap.put("Sht2xHumidityDeficitSensor", new String[] {"SEN_HD", "air_humid_gm3", "#4169e1", "TH", "g/m3"});
		deviceInfoMap.put("EltCo2Sensor", new String[] {"SEN_CO2", "air_co2", "#a9d159", "CO2", "ppm"});
		deviceInfoMap.put("Elt300Co2Sensor", new String[] {"SEN_CO2", "air_co2", "#a9d159", "CO2", "ppm"});
		deviceInfoMap.put("ModbusSenseAirCO2Sensor", new String[] {"SEN_CO2", "air_co2", "#a9d159", "CO2", "ppm"});
		
		deviceInfoMap.put("Mcp342xAdcSensor", new String[] {"SEN_VLT", "volt_v", "#ffd700", "ADC"});
		deviceInfoMap.put("Mcp3422AdcSensor", new String[] {"SEN_VLT", "volt_v", "#ffd700", "ADC"});
		deviceInfoMap.put("VersatilePulseSensor", new String[] {"SEN_CNT", "pulse", "#f4a460", "GPIO_IN"});
		deviceInfoMap.put("VersatileDinSensor", new String[] {"SEN_SWT", "switch", "#6669e1", "GPIO_IN"});
		deviceInfoMap.put("VersatileSwitchActuator", new String[] {"ACT_SWT", "switch", "#b3a94e", "GPIO_SW"});
		deviceInfoMap.put("VersatilePositioningActuator", new String[] {"ACT_POS", "tachometer", "#ba5c86", "GPIO_POS", "%"});
		
		deviceInfoMap.put("CcmSensor", new String[] {"SEN", "tachometer", "#999999", "CCM"});
		deviceInfoMap.put("AlarmSensor", new String[] {"ALT_RULE", "bell", "#7CB342", "AL"});
		deviceInfoMap.put("MultiPointSensor", new String[] {"CAL_MP_MEAN", "calculator", "#7CB342", "MP"});
		deviceInfoMap.put("MeanSensor", new String[] {"CAL_TIME_MEAN", "calculator", "#7CB342", "TM"});
		deviceInfoMap.put("AddSensor", new String[] {"CAL_BASIC_OPERATION", "calculator", "#7CB342", "ADD"});
		deviceInfoMap.put("DiffSensor", new String[] {"CAL_BASIC_OPERATION", "calculator", "#7CB342", "DIF"});
		deviceInfoMap.put("MultiSensor", new String[] {"CAL_BASIC_OPERATION", "calculator", "#7CB342", "MLT"});
		deviceInfoMap.put("DivSensor", new String[] {"CAL_BASIC_OPERATION", "calculator", "#7CB342", "DIV"});
		deviceInfoMap.put("IntegrationSensor", new String[] {"CAL_INTEGRATION", "calculator", "#7CB342", "CMP"});
		deviceInfoMap.put("WindDirAveSensor", new String[] {"SEN_DIR", "wind_dir", "#87ceeb", "CMP"});
		deviceInfoMap.put("TimeDiffSensor", new String[] {"SEN", "calculator", "#999999", "CMP"});
		deviceInfoMap.put("AbsHumidSensor", new String[] {"SEN_AH", "air_humid_ah", "#4169e1", "CMP", "g/m3"});
		deviceInfoMap.put("HumidityDeficitSensor", new String[] {"SEN_HD", "air_humid_gm3", "#4169e1", "CMP", "g/m3"});
		deviceInfoMap.put("DewPointSensor", new String[] {"SEN_DP", "air_dew_point", "#4169e1", "CMP", "℃"});
		deviceInfoMap.put("PatternMatchingSensor", new String[] {"SEN", "calculator", "#7CB342", "PTN"});
		deviceInfoMap.put("W1Sensor", new String[] {"SEN_TMP", "air_temp", "#ff4500", "W1", "℃"});
	}
	
	/**
	 * Consulted only for type "SEN": [0] is a name keyword, [1] the type, [2] the icon, [3] the
	 * colour, [4] the unit, [5] the min and [6] the max. The first match wins.
	 */
	private static final List<String[]> sensorInfoList = new ArrayList<>();
	static {
		sensorInfoList.add(new String[] {"気温", "SEN_TMP", "air_temp", "#ff4500", "℃", "-10", "50"});
		sensorInfoList.add(new String[] {"相対湿度", "SEN_RH", "air_humid_rh", "#4169e1", "%", "0", "100"});
		sensorInfoList.add(new String[] {"絶対湿度", "SEN_AH", "air_humid_ah", "#4169e1", "g/m3", "0", "50"});
		sensorInfoList.add(new String[] {"飽差", "SEN_HD", "air_humid_ah", "#4169e1", "g/m3", "0", "50"});
		sensorInfoList.add(new String[] {"露点", "SEN_DP", "air_humid_ah", "#4169e1", "℃", "-10", "50"});
		sensorInfoList.add(new String[] {"CO2", "SEN_CO2", "air_co2", "#a9d159", "ppm", "0", "5000"});
		sensorInfoList.add(new String[] {"日射", "SEN_RAD", "rad_w", "#ff8c00", "kW/m3", "0", "1.5"});
	}
	
	/**
	 * Layout is [0] keyword, [1] type, [2] icon, [3] colour and an optional [4] unit. Order
	 * matters because keywords overlap: "天窓" and "側窓" must stay ahead of "窓".
	 */
	private static final List<String[]> actuatorInfoList = new ArrayList<>();
	static {
		actuatorInfoList.add(new String[] {"天窓", "ACT_POS_WIN", "ven_rf_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"側窓", "ACT_POS_WIN", "ven_sd_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"窓", "ACT_POS_WIN", "ven_sd_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"巻上", "ACT_POS_WIN", "ven_sd_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"巻き上げ", "ACT_POS_WIN", "ven_sd_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"サイド換気", "ACT_POS_WIN", "ven_sd_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"谷換気", "ACT_POS_WIN", "ven_sd_win", "#5985b3", "%"});
		actuatorInfoList.add(new String[] {"カーテン", "ACT_POS_CTN", "crtn", "#999999", "%"});
		actuatorInfoList.add(new String[] {"撹拌扇", "ACT_SWT_CFN", "ven_fan", "#7CB3CC"});
		actuatorInfoList.add(new String[] {"扇", "ACT_SWT_VFN", "ven_fan", "#7CB3CC"});
		actuatorInfoList.add(new String[] {"ファン", "ACT_SWT_VFN", "ven_fan", "#7CB3CC"});
		actuatorInfoList.add(new String[] {"CO2", "ACT_SWT_CO2", "co2_burn", "#7CB342"});
		actuatorInfoList.add(new String[] {"暖房", "ACT_SWT_HET", "air_heat", "#ba4b54"});
		actuatorInfoList.add(new String[] {"冷房", "ACT_SWT_COL", "air_cool", "#4c6cb3"});
		actuatorInfoList.add(new String[] {"ヒーター", "ACT_SWT_HET", "air_heat", "#ba4b54"});
		actuatorInfoList.add(new String[] {"クーラー", "ACT_SWT_COL", "air_cool", "#4c6cb3"});
		actuatorInfoList.add(new String[] {"ヒートポンプ", "ACT_SWT_HET", "air_heat", "#ba4b54"});
		actuatorInfoList.add(new String[] {"灌水", "ACT_SWT_IRR", "irri", "#007bbb"});
		actuatorInfoList.add(new String[] {"加湿", "ACT_SWT_HUM", "air_hum_fog", "#007bbb"});
		actuatorInfoList.add(new String[] {"ミスト", "ACT_SWT_HUM", "air_hum_fog", "#007bbb"});
		actuatorInfoList.add(new String[] {"除湿", "ACT_SWT_DHM", "air_dry", "#007bbb"});
		actuatorInfoList.add(new String[] {"バルブ", "ACT_SWT", "solenoid_valve", "#aaaaaa"});
		actuatorInfoList.add(new String[] {"ポンプ", "ACT_SWT", "solenoid_valve", "#aaaaaa"});
		actuatorInfoList.add(new String[] {"リレー", "ACT_SWT", "relay", "#aaaaaa"});
	}
	
	/**
	 * Keyed by SensorType. [0] is the port suffix; null means the value is derived from the
	 * device's TEMP and HUMID ports.
	 */
	private static final Map<String, String[]> wstInfoMap = new HashMap<>();
	static {
		wstInfoMap.put("TEMPARATURE", new String[] {"TEMP","SEN_TMP", "air_temp", "#8b0000", "-10", "50", "℃"});
		wstInfoMap.put("REL_HUMIDITY", new String[] {"HUMID","SEN_RH", "air_humid_rh", "#4169e1", "0", "100", "%"});
		wstInfoMap.put("WIND_SPEED", new String[] {"WIND_SPEED","SEN_SPD", "wind_speed", "#1e90ff", "0", "15", "m/s"});
		wstInfoMap.put("GUST_SPEED", new String[] {"GUST_SPEED","SEN_SPD", "wind_speed", "#1e90ff", "0", "15", "m/s"});
		wstInfoMap.put("WIND_DIR", new String[] {"WIND_DIR","SEN_DIR", "wind_dir", "#87ceeb", "0", "15", "d"});
		wstInfoMap.put("LUX", new String[] {"LUX","SEN", "rad_lux", "#ff8c00", "0", "120000", "lx"});
		wstInfoMap.put("UV", new String[] {"UV","SEN", "rad_uv", "#9400d3", "0", "7", "mW/cm2"});
		wstInfoMap.put("RAINFALL", new String[] {"RAIN","SEN", "rain", "#000080", "0", "100", "mm"});
		wstInfoMap.put("PRESSURE", new String[] {"PRESSURE","SEN", "air_pressure", "#696969", "0", "1200", "hP"}); 
		wstInfoMap.put("LOW_BATTERY", new String[] {"LOW_BATT","SEN_SWT", "battery", "#6669e1", "0", "1", ""});
		wstInfoMap.put("DEW_POINT", new String[] {null, "SEN_DP", "air_dew_point", "#4169e1", "0", "50", "℃"});
		wstInfoMap.put("ABS_HUMIDITY", new String[] {null, "SEN_AH", "air_humid_ah", "#4169e1", "0", "50", "g/m3"});
		wstInfoMap.put("HUMIDITY_DEFICIT", new String[] {null, "SEN_HD", "air_humid_gm3", "#4169e1", "0", "50", "g/m3"});
	}
	
	/**
	 * Each row is [old key prefix, new key prefix, default]. The old key's remaining suffix is
	 * appended, so a prefix without a dash, such as ExecuteInterval, gets the suffix directly.
	 */
	private static final List<String[]> ruleInfoLogicConfig = new ArrayList<>();
	static {
		ruleInfoLogicConfig.add(new String[] {"AutoCheckInterval", "ExecuteInterval", "10"});
		ruleInfoLogicConfig.add(new String[] {"AutoActionType", "ActionType-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoActiveInterval", "OnInterval-", "0"});
		ruleInfoLogicConfig.add(new String[] {"AutoActionAbortEnabled", "ActionAbortEnabled-", "false"});
		ruleInfoLogicConfig.add(new String[] {"AutoConditionName", "ConditionName-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoRelateType", "RuleEvalType-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoRelateSign", "RuleEvalSign-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoRelateValue", "RuleEvalValue-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoRelateCheck", "RuleEvalCheck-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoPosition", "Position-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoStepPosition", "PositionStep-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoStartType", "StartType-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoStartHour", "StartHour-", "0"});
		ruleInfoLogicConfig.add(new String[] {"AutoStartMinute", "StartMinute-", "0"});
		ruleInfoLogicConfig.add(new String[] {"AutoStartDelay", "StartDelay-", "0"});
		ruleInfoLogicConfig.add(new String[] {"AutoEndType", "EndType-", ""});
		ruleInfoLogicConfig.add(new String[] {"AutoEndHour", "EndHour-", "0"});
		ruleInfoLogicConfig.add(new String[] {"AutoEndMinute", "EndMinute-", "0"});
		ruleInfoLogicConfig.add(new String[] {"AutoEndDelay", "EndDelay-", "0"});
	}
	
	/**
	 * Same row layout as the rule table, but every matching row is applied rather than only the
	 * first.
	 */
	private static final List<String[]> pidInfoLogicConfig = new ArrayList<>();
	static {
		pidInfoLogicConfig.add(new String[] {"AutoCheckInterval", "ExecuteInterval", "10"});
		pidInfoLogicConfig.add(new String[] {"AutoPidTarget", "PidTarget-", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidPositionMin", "PidPositionMin-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidPositionMax", "PidPositionMax-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidSwitchIntervalMax", "PidSwitchIntervalMax-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidSwitchIntervalMin", "PidSwitchIntervalMin-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidPositionMax", "PidPositionMax-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidSleepInterval", "PidSleepInterval-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidTimeDelay", "StartDelay-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidIntervalI", "PidIntervalI", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidIntervalD", "PidIntervalD", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidParamIS", "PidSensitivity", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmNodeType", "PidCcmNodeType", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmCast", "PidCcmCast", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmLevel", "PidCcmLevel", "A-10S-0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmUnit", "PidCcmUnit", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmRoom", "PidCcmRoom", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmRegion", "PidCcmRegion",""});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmOrder", "PidCcmOrder",""});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmPriority", "PidCcmPriority", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidCcmEnabled", "PidCcmEnabled", "false"});
		
		pidInfoLogicConfig.add(new String[] {"AutoPidAlarmPosMax", "AlertPosMax-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidAlarmPosMin", "AlertPosMin-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidAlarmAdjust", "AlertAdjust-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidAlarmSleepless", "AlertPromptly-", "false"});
		pidInfoLogicConfig.add(new String[] {"AutoPidAlarmAction", "AlertAction-", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidTimeType", "StartType-", ""});
		pidInfoLogicConfig.add(new String[] {"AutoPidTimeHour", "StartHour-", "0"});
		pidInfoLogicConfig.add(new String[] {"AutoPidTimeMinute", "StartMinute-", "0"});
	}
	
	static {
		// Class initialization fills the set before any convert call, because skipKeySet is
		// created by its declaration above.
		skipKeySet.add("DeviceName");
		skipKeySet.add("ShtType");
		skipKeySet.add("I2cBus");
		skipKeySet.add("I2cClientClass");
		skipKeySet.add("DetectionMethod");
		skipKeySet.add("DisplayFormat1");
		skipKeySet.add("DisplayFormat2");
		skipKeySet.add("ItemComponentId1");
		skipKeySet.add("ItemComponentId2");
		skipKeySet.add("ItemComponentId3");
		skipKeySet.add("ItemComponentId4");
		skipKeySet.add("ItemComponentId5");
		skipKeySet.add("W1Product");
	}
}
