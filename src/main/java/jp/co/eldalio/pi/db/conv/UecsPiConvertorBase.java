/*
 * Holds the key-mapping tables and database access shared by the converters that turn an XML
 * settings document into rows of the Pi database. Subclasses implement convert. convertNodeConfig
 * reads the first NodeConfig element, writes each recognised key to the sys or node config table
 * under its new name, and returns every raw key/value pair it read. The constructor opens one DAO
 * per entity table, and the save helpers insert single rows through those fields. cleanup empties
 * the device, component, logic, dashboard and log tables, while convertNodeConfig empties the two
 * config tables itself.
 */
package jp.co.eldalio.pi.db.conv;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.ComponentConfigEntity;
import jp.co.eldalio.pi.db.entity.ComponentEntity;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.pi.db.entity.DashboardEntity;
import jp.co.eldalio.pi.db.entity.DeviceConfigEntity;
import jp.co.eldalio.pi.db.entity.DeviceEntity;
import jp.co.eldalio.pi.db.entity.LogicConfigEntity;
import jp.co.eldalio.pi.db.entity.LogicEntity;
import jp.co.eldalio.pi.db.entity.LogicLogEntity;
import jp.co.eldalio.pi.db.entity.NodeConfigEntity;
import jp.co.eldalio.pi.db.entity.SysConfigEntity;
import jp.co.eldalio.pi.db.entity.WorkLogEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract so each converter variant supplies its own convert; the instance DAOs are created once
 * per object and shared by all helper methods.
 */
public abstract class UecsPiConvertorBase {

    /**
     * Each entry is {key in the source XML, key written to the database, target table}. The third
     * element must be "sys" or "node", because convertNodeConfig's switch has no other case and
     * writes nothing for any other value. Every source key appears once, so entry order does not
     * change the result.
     */
    static final List<String[]> convertInfoNodeConfig = new ArrayList<>();
    /**
     * Assigned in the static block below, which a static final field needs exactly once. Entries
     * are two-element key pairs whose first elements are all distinct. Second elements repeat
     * across groups, for example CalcTargetId for RefComponentIds, IntegrationTargetId and
     * MeanComponentId, so a lookup on the second element alone can match more than one entry.
     */
    static final List<String[]> convertInfoComponentConfig;

    /**
     * Filled by the constructor; the save helpers write through these fields rather than creating
     * their own DAOs.
     */
    Dao<SysConfigEntity, String> sysConfDao;
    Dao<NodeConfigEntity, String> nodeConfDao;
    Dao<DeviceEntity, String> deviceDao;
    Dao<DeviceConfigEntity, String> deviceConfDao;
    Dao<ComponentEntity, String> compoDao;
    Dao<ComponentConfigEntity, String> compoConfDao;
    Dao<LogicEntity, String> logicDao;
    Dao<LogicConfigEntity, String> logicConfDao;
    Dao<DashboardEntity, String> dashboadDao;
    Dao<ComponentLogEntity, String> compLogDao;
    Dao<LogicLogEntity, String> logicLogDao;
    Dao<WorkLogEntity, String> workLogDao;

    static {
        // sysconf key mapping
        convertInfoNodeConfig.add(new String[] { "LicenseCode", "License-1", "sys" });
        // Example: a NodeConfig child with key NodeLabel is stored in the sys config table under
        // SysName, after the prefix rewrite in convertNodeConfig.
        convertInfoNodeConfig.add(new String[] { "NodeLabel", "SysName", "sys" });
        convertInfoNodeConfig.add(new String[] { "TimeZone", "TimeZone", "sys" });
        convertInfoNodeConfig.add(new String[] { "SshEnabled", "SshEnabled", "sys" });
        // Locale is renamed to Language, while TimeZone and SshEnabled keep their names.
        convertInfoNodeConfig.add(new String[] { "Locale", "Language", "sys" });

        // nodeconf key mapping
        convertInfoNodeConfig.add(new String[] { "Latitude", "Latitude", "node" });
        convertInfoNodeConfig.add(new String[] { "Longitude", "Longitude", "node" });
        convertInfoNodeConfig.add(new String[] { "Altitude", "Altitude", "node" });
        convertInfoNodeConfig.add(new String[] { "Room", "Room", "node" });
        convertInfoNodeConfig.add(new String[] { "Region", "Region", "node" });
        convertInfoNodeConfig.add(new String[] { "Order", "Order", "node" });
        convertInfoNodeConfig.add(new String[] { "Priority", "Priority", "node" });
        convertInfoNodeConfig.add(new String[] { "NodeType", "NodeType", "node" });
        convertInfoNodeConfig.add(new String[] { "NodeName", "NodeName", "node" });
        // The five source keys starting with Cloud, from here on, are the ones skipped in
        // EXCLUDE_CLOUD mode; CloudNodeId goes to the node table and the other four to sys.
        convertInfoNodeConfig.add(new String[] { "CloudUserId", "CloudUserId", "sys" });
        convertInfoNodeConfig.add(new String[] { "CloudPassword", "CloudPassword", "sys" });
        convertInfoNodeConfig.add(new String[] { "CloudLinkInterval", "CloudLinkInterval", "sys" });
        convertInfoNodeConfig.add(new String[] { "CloudLogEnabled", "CloudLogEnabled", "sys" });
        convertInfoNodeConfig.add(new String[] { "CloudNodeId", "CloudNodeId", "node" });

        // oldソフトウェアからコンバート
        convertInfoComponentConfig = new ArrayList<>();
        convertInfoComponentConfig.add(new String[] { "ComponentName", "ComponentName" });
        convertInfoComponentConfig.add(new String[] { "CcmInfoName", "CcmInfoName" });
        convertInfoComponentConfig.add(new String[] { "CcmNodeType", "CcmNodeType" });
        convertInfoComponentConfig.add(new String[] { "CcmRoom", "CcmRoom" });
        convertInfoComponentConfig.add(new String[] { "CcmRegion", "CcmRegion" });
        convertInfoComponentConfig.add(new String[] { "CcmOrder", "CcmOrder" });
        convertInfoComponentConfig.add(new String[] { "CcmPriority", "CcmPriority" });
        convertInfoComponentConfig.add(new String[] { "CcmSide", "CcmSide" });
        convertInfoComponentConfig.add(new String[] { "CcmLine", "CcmLine" });
        convertInfoComponentConfig.add(new String[] { "CcmLevel", "CcmLevel" });
        convertInfoComponentConfig.add(new String[] { "CcmCast", "CcmCast" });
        convertInfoComponentConfig.add(new String[] { "CcmUnit", "CcmUnit" });
        // Unlike the same-name pairs above, CloudDeviceId pairs with CloudComponentId and
        // CloudLinkageEnabled pairs with CloudLinkEnabled.
        convertInfoComponentConfig.add(new String[] { "CloudDeviceId", "CloudComponentId" });
        convertInfoComponentConfig.add(new String[] { "CloudLinkageEnabled", "CloudLinkEnabled" });

        convertInfoComponentConfig.add(new String[] { "DetectionMethod", "DetectionMethod" });
        convertInfoComponentConfig.add(new String[] { "DetectionInterval", "DetectionInterval" });
        convertInfoComponentConfig.add(new String[] { "LimitOverRule", "LimitOverRule" });
        // LimitMin and LimitMax pair with the bare names Min and Max.
        convertInfoComponentConfig.add(new String[] { "LimitMin", "Min" });
        convertInfoComponentConfig.add(new String[] { "LimitMax", "Max" });

        convertInfoComponentConfig.add(new String[] { "Coeff0", "Coeff0" });
        convertInfoComponentConfig.add(new String[] { "Coeff1", "Coeff1" });
        convertInfoComponentConfig.add(new String[] { "Coeff2", "Coeff2" });
        convertInfoComponentConfig.add(new String[] { "RecordInterval", "RecordInterval" });
        // The two spellings differ: SenseInterval pairs with SensInterval.
        convertInfoComponentConfig.add(new String[] { "SenseInterval", "SensInterval" });
        // [AVE]
        convertInfoComponentConfig.add(new String[] { "RefComponentIds", "CalcTargetId" }); // AVG用
        // [ADJ]
        convertInfoComponentConfig.add(new String[] { "AlarmStartType", "StartType" }); // ADJ用
        convertInfoComponentConfig.add(new String[] { "AlarmStartHour", "StartHour" });
        convertInfoComponentConfig.add(new String[] { "AlarmStartMinute", "StartMinute" });
        convertInfoComponentConfig.add(new String[] { "AlarmStartDelay", "StartDelay" });
        convertInfoComponentConfig.add(new String[] { "AlarmEndType", "EndType" });
        convertInfoComponentConfig.add(new String[] { "AlarmEndHour", "EndHour" });
        convertInfoComponentConfig.add(new String[] { "AlarmEndMinute", "EndMinute" });
        convertInfoComponentConfig.add(new String[] { "AlarmEndDelay", "EndDelay" });

        // [ALM]
        convertInfoComponentConfig.add(new String[] { "AlarmJudgmentTime", "DecisionTime" });
        convertInfoComponentConfig.add(new String[] { "AlarmKeepTime", "HoldTime" });
        convertInfoComponentConfig.add(new String[] { "AlarmCheckType", "RuleEvalType" });
        // Numbered slots 1 to 5 pair with hyphenated names, for example AlarmComponentId3 with
        // RuleEvalId-3.
        convertInfoComponentConfig.add(new String[] { "AlarmComponentId1", "RuleEvalId-1" });
        convertInfoComponentConfig.add(new String[] { "AlarmComponentId2", "RuleEvalId-2" });
        convertInfoComponentConfig.add(new String[] { "AlarmComponentId3", "RuleEvalId-3" });
        convertInfoComponentConfig.add(new String[] { "AlarmComponentId4", "RuleEvalId-4" });
        convertInfoComponentConfig.add(new String[] { "AlarmComponentId5", "RuleEvalId-5" });

        convertInfoComponentConfig.add(new String[] { "AlarmLimitSign1", "RuleEvalSign-1" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitSign2", "RuleEvalSign-2" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitSign3", "RuleEvalSign-3" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitSign4", "RuleEvalSign-4" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitSign5", "RuleEvalSign-5" });

        convertInfoComponentConfig.add(new String[] { "AlarmLimitValue1", "RuleEvalValue-1" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitValue2", "RuleEvalValue-2" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitValue3", "RuleEvalValue-3" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitValue4", "RuleEvalValue-4" });
        convertInfoComponentConfig.add(new String[] { "AlarmLimitValue5", "RuleEvalValue-5" });
        // [INTEGRATION]
        convertInfoComponentConfig.add(new String[] { "IntegrationTargetId", "CalcTargetId" });
        convertInfoComponentConfig.add(new String[] { "IntegrationStartType", "StartType" });
        convertInfoComponentConfig.add(new String[] { "IntegrationStartHour", "StartHour" });
        convertInfoComponentConfig.add(new String[] { "IntegrationStartMinute", "StartMinute" });
        convertInfoComponentConfig.add(new String[] { "IntegrationStartDelay", "StartDelay" });
        convertInfoComponentConfig.add(new String[] { "IntegrationEndType", "EndType" });
        convertInfoComponentConfig.add(new String[] { "IntegrationEndHour", "EndHour" });
        convertInfoComponentConfig.add(new String[] { "IntegrationEndMinute", "EndMinute" });
        convertInfoComponentConfig.add(new String[] { "IntegrationEndDelay", "EndDelay" });
        convertInfoComponentConfig.add(new String[] { "IntegrationResetType", "ResetType" });
        convertInfoComponentConfig.add(new String[] { "IntegrationResetHour", "ResetHour" });
        convertInfoComponentConfig.add(new String[] { "IntegrationResetMinute", "ResetMinute" });
        convertInfoComponentConfig.add(new String[] { "IntegrationResetDelay", "ResetDelay" });
        // MEAN
        convertInfoComponentConfig.add(new String[] { "MeanComponentId", "CalcTargetId" });
        convertInfoComponentConfig.add(new String[] { "MeanStartType", "StartType" });
        convertInfoComponentConfig.add(new String[] { "MeanStartHour", "StartHour" });
        convertInfoComponentConfig.add(new String[] { "MeanStartMinute", "StartMinute" });
        convertInfoComponentConfig.add(new String[] { "MeanStartDelay", "StartDelay" });
        convertInfoComponentConfig.add(new String[] { "MeanEndType", "EndType" });
        convertInfoComponentConfig.add(new String[] { "MeanEndHour", "EndHour" });
        convertInfoComponentConfig.add(new String[] { "MeanEndMinute", "EndMinute" });
        convertInfoComponentConfig.add(new String[] { "MeanEndDelay", "EndDelay" });

        // Add
        convertInfoComponentConfig.add(new String[] { "AddLeftId", "CalcLeftId" });
        convertInfoComponentConfig.add(new String[] { "AddRightId", "CalcRightId" });
        convertInfoComponentConfig.add(new String[] { "AddAbsMode", "CalcAbsMode" });
        // Diff
        convertInfoComponentConfig.add(new String[] { "DiffLeftId", "CalcLeftId" });
        convertInfoComponentConfig.add(new String[] { "DiffRightId", "CalcRightId" });
        convertInfoComponentConfig.add(new String[] { "DiffAbsMode", "CalcAbsMode" });

        // Multi
        convertInfoComponentConfig.add(new String[] { "MultiLeftId", "CalcLeftId" });
        convertInfoComponentConfig.add(new String[] { "MultiRightId", "CalcRightId" });
        convertInfoComponentConfig.add(new String[] { "MultiAbsMode", "CalcAbsMode" });
        // Div
        convertInfoComponentConfig.add(new String[] { "DivLeftId", "CalcLeftId" });
        convertInfoComponentConfig.add(new String[] { "DivRightId", "CalcRightId" });
        convertInfoComponentConfig.add(new String[] { "DivAbsMode", "CalcAbsMode" });

        // DR
        convertInfoComponentConfig.add(new String[] { "FullOpenTime", "FullOpenTime" });
        convertInfoComponentConfig.add(new String[] { "FullCloseTime", "FullCloseTime" });
        convertInfoComponentConfig.add(new String[] { "GapCorrection", "GapCorrection" });
    }

    /**
     * Creates a DAO for each of the twelve entity tables. Any failure is rethrown unchecked, so
     * construction stops at the first failure rather than leaving later fields null.
     */
    public UecsPiConvertorBase() {
        try {
            this.sysConfDao = DatabaseManager.createDao(SysConfigEntity.class);
            this.nodeConfDao = DatabaseManager.createDao(NodeConfigEntity.class);
            this.deviceDao = DatabaseManager.createDao(DeviceEntity.class);
            this.deviceConfDao = DatabaseManager.createDao(DeviceConfigEntity.class);
            this.logicDao = DatabaseManager.createDao(LogicEntity.class);
            this.logicConfDao = DatabaseManager.createDao(LogicConfigEntity.class);
            this.dashboadDao = DatabaseManager.createDao(DashboardEntity.class);
            this.compLogDao = DatabaseManager.createDao(ComponentLogEntity.class);
            this.logicLogDao = DatabaseManager.createDao(LogicLogEntity.class);
            this.workLogDao = DatabaseManager.createDao(WorkLogEntity.class);
            this.compoDao = DatabaseManager.createDao(ComponentEntity.class);
            this.compoConfDao = DatabaseManager.createDao(ComponentConfigEntity.class);

        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize DAOs", e);
        }
    }

    /**
     * Deletes every row from ten tables through delete builders with no where clause; the sys and
     * node config tables are left for convertNodeConfig to clear. A database error propagates at
     * once, so the tables after the failing one keep their rows.
     */
    void cleanup() throws Exception {
        compoDao.deleteBuilder().delete();
        compoConfDao.deleteBuilder().delete();
        deviceDao.deleteBuilder().delete();
        deviceConfDao.deleteBuilder().delete();
        logicDao.deleteBuilder().delete();
        logicConfDao.deleteBuilder().delete();
        dashboadDao.deleteBuilder().delete();
        compLogDao.deleteBuilder().delete();
        logicLogDao.deleteBuilder().delete();
        workLogDao.deleteBuilder().delete();
    }

    public abstract void convert(final Document doc, String mode) throws Exception;

    /**
     * Rebuilds the sys and node config tables from the document. The returned map holds every
     * NodeConfig key/value pair read, mapped or not, so callers can read keys absent from
     * convertInfoNodeConfig. Any mode other than EXCLUDE_CLOUD applies every mapping entry.
     */
    protected MapParams convertNodeConfig(final Document doc, String mode) throws Exception {
        // 前データを削除
        Dao<SysConfigEntity, String> sysConfDao = DatabaseManager
                .createDao(SysConfigEntity.class);
        // Both tables are emptied before any insert because the save helpers only create rows.
        // These local DAOs shadow the fields of the same name, while the inserts below go through
        // the fields.
        sysConfDao.deleteBuilder().delete();
        Dao<NodeConfigEntity, String> nodeConfDao = DatabaseManager
                .createDao(NodeConfigEntity.class);
        nodeConfDao.deleteBuilder().delete();

        // NodeConfig
        MapParams nodeConfigMap = new MapParams();
        NodeList nodeConfigNodes = doc.getElementsByTagName("NodeConfig");
        // Only the first NodeConfig element is read. If the document has none, item(0) returns
        // null and getChildNodes throws a NullPointerException.
        Node nodeConfigNode = nodeConfigNodes.item(0);
        NodeList confElms = nodeConfigNode.getChildNodes();

        for (int j = 0; j < confElms.getLength(); j++) {
            Node confElmN = confElms.item(j);
            // Child nodes include the whitespace text between elements, so only Element children
            // are processed.
            if (confElmN instanceof Element) {
                Element confElm = (Element) confElmN;
                String key = confElm.getAttribute("key");
                // getAttribute returns an empty string for a missing attribute, so an element
                // without key or value still records an entry.
                String value = confElm.getAttribute("value");

                // Recorded before the mode check, so the returned map includes Cloud keys even in
                // EXCLUDE_CLOUD mode.
                nodeConfigMap.setString(key, value);

                for (String values[] : convertInfoNodeConfig) {
                    // In EXCLUDE_CLOUD mode the five Cloud-prefixed entries are skipped, so keys
                    // such as CloudPassword reach no table.
                    if ("EXCLUDE_CLOUD".equals(mode)
                            && values[0].startsWith("Cloud")) {
                        continue;
                    }
                    // Source keys are unique in the table, so each element produces at most one
                    // insert. A key repeated in the XML produces one insert per occurrence.
                    if (key.equals(values[0])) {
                        switch (values[2]) {
                        case "sys":
                            // Only the prefix is replaced. "UECS-Pi 2" becomes "Eldalio Pi 2".
                            if (key.equals("NodeLabel") && value.startsWith("UECS-Pi")) {
                                // substring drops the seven characters of UECS-Pi and keeps the
                                // rest, including any leading space.
                                saveSysConfig(values[1],
                                        "Eldalio Pi" + value.substring("UECS-Pi".length()));
                            } else {
                                saveSysConfig(values[1], value);
                            }
                            break;
                        case "node":
                            // Here the whole value is replaced. "UECS-Pi 2" becomes just "Eldalio
                            // Pi".
                            if (key.equals("NodeName") && value.startsWith("UECS-Pi")) {
                                saveNodeConfig(values[1], "Eldalio Pi");
                            } else {
                                saveNodeConfig(values[1], value);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Derived from the raw map rather than from the mapped rows, so CloudLinkEnabled is
        // written in every mode. An interval of 60 gives "true", while a missing key falls back to
        // 0 and gives "false".
        if (nodeConfigMap.getInt("CloudLinkInterval", 0) != 0) {
            saveSysConfig("CloudLinkEnabled", "true");
        } else {
            saveSysConfig("CloudLinkEnabled", "false");
        }
        return nodeConfigMap;
    }

    /***************************************************************************
     * SysConfig1件保存
     **************************************************************************/
    protected void saveSysConfig(String key, String value) throws Exception {
        SysConfigEntity entity = new SysConfigEntity();
        entity.setKey(key);
        entity.setValue(value);
        // Each call inserts a new row; it neither looks for an existing row with the same key nor
        // updates one.
        this.sysConfDao.create(entity);
    }

    /***************************************************************************
     * NodeConfig1件保存
     **************************************************************************/
    protected void saveNodeConfig(String key, String value) throws Exception {
        NodeConfigEntity entity = new NodeConfigEntity();
        entity.setKey(key);
        entity.setValue(value);
        // Like saveSysConfig, each call always creates a row and never updates one.
        this.nodeConfDao.create(entity);
    }

    /***************************************************************************
     * DeviceConfig1件保存
     **************************************************************************/
    protected void saveDeviceConfig(Long deviceId, String key, String value) throws Exception {
        DeviceConfigEntity entity = new DeviceConfigEntity();
        entity.setDeviceId(deviceId);
        entity.setKey(key);
        entity.setValue(value);
        // Each call adds one row carrying deviceId alongside the key and value.
        this.deviceConfDao.create(entity);
    }

    /***************************************************************************
     * ComponentConfig1件保存
     **************************************************************************/
    protected void saveComponentConfig(Long comoId, String key, String value) throws Exception {
        ComponentConfigEntity entity = new ComponentConfigEntity();
        entity.setComponentId(comoId);
        entity.setKey(key);
        entity.setValue(value);
        // comoId is stored as the row's component id, and a new row is created on every call.
        this.compoConfDao.create(entity);
    }
}
