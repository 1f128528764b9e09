/*
 * Represents one sensor node behind a gateway and turns each received payload into port values and
 * follow-up commands. A static table keyed by dataset id lists, per node kind, the data handlers
 * that decode the payload in sequence and the command handlers run afterwards. init must be called
 * after the dataset id is set, so that one port per data tag exists on the gateway. parseData then
 * runs the handlers in order, copies RSSI, interval and battery into the node's fields, and pushes
 * every decoded value to its matching port. Last, it lets the command handlers react to the
 * updated state.
 */
package jp.co.eldalio.pi.device.air;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.air.handler.BatteryAiDataHandler;
import jp.co.eldalio.pi.device.air.handler.Co2CalibrationCmdHandler;
import jp.co.eldalio.pi.device.air.handler.Co2DataHandler;
import jp.co.eldalio.pi.device.air.handler.CommonDataHandler;
import jp.co.eldalio.pi.device.air.handler.DiyKitDataHandler;
import jp.co.eldalio.pi.device.air.handler.PingCmdHandler;
import jp.co.eldalio.pi.device.air.handler.SetIntervalCmdHandler;
import jp.co.eldalio.pi.device.air.handler.SoilDataHandler;
import jp.co.eldalio.pi.device.air.handler.ThDataHandler;
import jp.co.eldalio.pi.device.air.handler.WeatherDataHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.annotation.DateTimeFormat;

public class AirNodeDevice implements Serializable {

    // データセット対応表
    private static Map<Integer, IAirNodeDataHandler[]> dataHandlerMap = new HashMap<>();
    /**
     * These run after decoding, in array order, and read the node fields that parseData has just
     * refreshed; every key here also appears in dataHandlerMap.
     */
    private static Map<Integer, IAirNodeCmdHandler[]> cmdHandlerMap = new HashMap<>();

    static {
        //0【共通】通信RSSI＋センス間隔設定
        dataHandlerMap.put(0, new IAirNodeDataHandler[]{new CommonDataHandler()});
        cmdHandlerMap.put(0, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //1【ワンパルス入力キット】
        dataHandlerMap.put(1, new IAirNodeDataHandler[]{new CommonDataHandler(), new DiyKitDataHandler()});
        cmdHandlerMap.put(1, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //2【バッテリ＋外部入力】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２
        dataHandlerMap.put(2, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler()});
        cmdHandlerMap.put(2, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //3【温湿度センサ基板】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋温湿度センサ
        dataHandlerMap.put(3, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new ThDataHandler()});
        cmdHandlerMap.put(3, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //4【CO2センサ基板】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋温湿度センサ＋ＣＯ２センサ＋ＣＯ２校正
        dataHandlerMap.put(4, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new ThDataHandler(), new Co2DataHandler()});
        cmdHandlerMap.put(4, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler(), new Co2CalibrationCmdHandler()});

        //5【土壌センサ基板キット】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋土壌センサ
        dataHandlerMap.put(5, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new SoilDataHandler()});
        cmdHandlerMap.put(5, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //6【土壌センサ基板キット】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋温湿度センサ＋土壌センサ
        dataHandlerMap.put(6, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new ThDataHandler(), new SoilDataHandler()});
        cmdHandlerMap.put(6, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //7【土壌基板＋ＣＯ２センサ基板】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋温湿度センサ＋ＣＯ２センサ＋ＣＯ２校正＋土壌センサ
        dataHandlerMap.put(7, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new ThDataHandler(), new Co2DataHandler(), new SoilDataHandler()});
        cmdHandlerMap.put(7, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler(), new Co2CalibrationCmdHandler()});

        //11【気象】
        //電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋気象センサ
        dataHandlerMap.put(11, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new WeatherDataHandler()});
        cmdHandlerMap.put(11, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //12【気象・温湿度】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋温湿度センサ＋気象センサ
        dataHandlerMap.put(12, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new ThDataHandler(), new WeatherDataHandler()});
        cmdHandlerMap.put(12, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler()});

        //13【気象・温湿度・ＣＯ２】
        // 電池電圧＋通信RSSI＋センス間隔＋外部センサ２＋温湿度センサ＋CO2センサ＋ＣＯ２校正＋気象センサ
        dataHandlerMap.put(13, new IAirNodeDataHandler[]{new CommonDataHandler(), new BatteryAiDataHandler(), new ThDataHandler(), new Co2DataHandler(), new WeatherDataHandler()});
        cmdHandlerMap.put(13, new IAirNodeCmdHandler[]{new SetIntervalCmdHandler(), new Co2CalibrationCmdHandler()});

        //99【試験用】
        //通信RSSI
        dataHandlerMap.put(99, new IAirNodeDataHandler[]{new CommonDataHandler()});
        cmdHandlerMap.put(99, new IAirNodeCmdHandler[]{new PingCmdHandler()});
    }

    public static final String KEY_END_DEVICE_ID = "endDeviceId";
    public static final String KEY_SENSE_INTERVAL = "senseInterval";
    public static final String KEY_END_DEVICE_NAME = "name";
    public static final String KEY_DATASET_ID = "datasetId";
    public static final String KEY_CONF_INTERVAL = "confInterval";
    public static final String KEY_POWER_SOURCE = "powerSourceType";

    /**
     * Offset of the first handler-decoded byte; CommonDataHandler does not use it for RSSI, which
     * it always reads from bytes 0 to 3.
     */
    protected static final int START_INDEX = 14; //データ受信時の開始Index

    public static final int DEFAULT_SENSE_INTERVAL = 300; //センス間隔
    public final static String DEFAULT_POWER_SOURCE = "alkaline"; //乾電池の場合「alkaline」

    private String endDeviceId;
    private String panId;

    private String name; //センサ設定名称
    /**
     * Refreshed by parseData; PingCmdHandler echoes it back to the node.
     */
    private Integer rssi; //通信ＲＳＳＩ
    private Double batteryVolt; //電池電圧
    /**
     * Interval wanted for the node; SetIntervalCmdHandler resends it while it differs from
     * senseInterval.
     */
    private int confInterval; // 設定送信データ間隔
    /**
     * Overwritten on each parseData from the INTERVAL value the node reports.
     */
    private int senseInterval; //センス間隔 :データ取得周期
    private int datasetId; //データセット
    /**
     * Set from outside to request calibration; Co2CalibrationCmdHandler clears it after queuing
     * the command once.
     */
    private boolean co2Calibrating; //CO2校正モード
    /**
     * Target sent with the co2 command; nothing is sent unless this is above zero.
     */
    private int co2CalibrationValue;
    private String powerSourceType; // 電源種別

    /**
     * Stamped only when a parseData call finishes without an exception.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date lastUpdatedTime;

    private static final Logger LOGGER = LoggerFactory.getLogger(AirNodeDevice.class);

    /**
     * Only the id is set; datasetId stays 0, the common-only dataset, until setDatasetId is
     * called.
     */
    public AirNodeDevice(String endDeviceId) {
        this.endDeviceId = endDeviceId;
    }

    public boolean isCo2Calibrating() {
        return co2Calibrating;
    }

    public void setCo2Calibrating(boolean co2Calibrating) {
        this.co2Calibrating = co2Calibrating;
    }

    public int getCo2CalibrationValue() {
        return co2CalibrationValue;
    }

    public void setCo2CalibrationValue(int co2CalibrationValue) {
        this.co2CalibrationValue = co2CalibrationValue;
    }

    public String getEndDeviceId() {
        return endDeviceId;
    }

    public String getPanId() {
        return panId;
    }

    public void setPanId(String panId) {
        this.panId = panId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(int datasetId) {
        this.datasetId = datasetId;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Double getBatteryVolt() {
        return batteryVolt;
    }

    public void setBatteryVolt(Double batteryVolt) {
        this.batteryVolt = batteryVolt;
    }

    public int getSenseInterval() {
        return senseInterval;
    }

    public void setSenseInterval(int sec) {
        this.senseInterval = sec;
    }

    public int getConfInterval() {
        return confInterval;
    }

    public void setConfInterval(int confInterval) {
        this.confInterval = confInterval;
    }

    public String getPowerSourceType() {
        return powerSourceType;
    }

    public void setPowerSourceType(String powerSourceType) {
        this.powerSourceType = powerSourceType;
    }

    public Date getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Date lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    /**
     * Creates on the gateway one port per data tag of this dataset, named endDeviceId-tagName,
     * e.g. N01-BATTERY. Ports that already exist are left as they are, so a repeat call adds only
     * missing ones. An unmapped dataset id makes the lookup return null and the loop throw
     * NullPointerException.
     */
    public void init(AirGatewayDevice coordinator) throws Exception {
        for (IAirNodeDataHandler dataHandler : dataHandlerMap.get(getDatasetId())) {
            for (AirDataTag dataTag : dataHandler.getDataTags()) {
                // Same naming as the lookup in parseData; both must stay in step or decoded values
                // find no port.
                String portId = getEndDeviceId() + "-" + dataTag.getName();
                if (coordinator.getPort(portId) == null) {
                    DataPortImpl dataPort;
                    // The substring test looks at the whole port id, device id included.
                    if (portId.contains("DIR360")) {
                        // 風向(360°)は別のポート種別
                        dataPort = new DataPortImpl(portId, 16400, dataTag.getUnit());
                    } else {
                        dataPort = new DataPortImpl(portId, 16388, dataTag.getUnit());
                    }
                    coordinator.addPort(dataPort);
                }
            }
        }
    }

    /**
     * Decodes one payload and applies it. Any exception, such as a payload too short for the
     * handler chain, is logged and swallowed, leaving the fields set before the failure and no new
     * update time.
     */
    public void parseData(AirGatewayDevice coordinator, byte[] payload) {
        try {
            AirParams params = new AirParams();

            IAirNodeDataHandler[] dataHandlers = dataHandlerMap.get(getDatasetId());
            // An unmapped dataset decodes nothing and, having no command handlers either, sends
            // nothing; RSSI, interval and battery are still assigned from the empty params below.
            if (dataHandlers != null) {
                int readIndex = START_INDEX;
                for (IAirNodeDataHandler dataHandler : dataHandlers) {
                    // Each handler returns the index after its last byte. For dataset 2,
                    // CommonDataHandler reads bytes 14-15 and returns 16, and BatteryAiDataHandler
                    // reads 16-21 and returns 22.
                    readIndex = dataHandler.parse(params, payload, readIndex);
                }
            }

            LOGGER.debug(String.format("NODE:%s DATASET:%d %s", getEndDeviceId(), getDatasetId(), params));

            setRssi(params.getInt(CommonDataHandler.TAG_RSSI, 0)); //RSSI
            setSenseInterval(params.getInt(CommonDataHandler.TAG_INTERVAL, 0)); //INTERVAL
            setBatteryVolt(params.getDouble(BatteryAiDataHandler.BATTERY, 0.0)); //BATTERY

            // Keys with no port are skipped by the null check, such as INTERVAL, which is in no
            // tag list and so got no port from init.
            for (Object valKey : params.keySet()) {
                IDataPort dataPort = coordinator.getPort(getEndDeviceId() + "-"
                        + valKey.toString());
                if (dataPort != null) {
                    // An empty string is the handlers' no-data marker; it becomes a null port
                    // value instead of a number.
                    if (!params.getString(valKey.toString()).equals("")) {
                        dataPort.setValue(params.getDouble(valKey.toString()));
                    } else {
                        dataPort.setValue(null);
                    }
                }
            }

            // Runs after the fields above are updated, so SetIntervalCmdHandler compares the
            // freshly reported interval and PingCmdHandler echoes the fresh RSSI.
            IAirNodeCmdHandler[] cmdHandlers = cmdHandlerMap.get(getDatasetId());
            if (cmdHandlers != null) {
                for (IAirNodeCmdHandler cmdHandler : cmdHandlers) {
                    cmdHandler.handle(coordinator, this);
                }
            }

            setLastUpdatedTime(new Date());

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
