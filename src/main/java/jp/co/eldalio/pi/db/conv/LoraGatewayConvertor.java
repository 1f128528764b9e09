/*
 * Turns a parsed XML configuration into database rows for a LoRa gateway setup. After the node
 * settings, it always creates one gateway device with id 1 and stores its fixed settings plus the
 * listed keys from the ES920LR_Crd entries. The other DeviceConfig entries are grouped by deviceId
 * into end devices and saved as one JSON array. Component elements then get ids in document order,
 * and each ValueTag entry in ComponentConfig becomes a component whose port names combine the
 * gateway id, the end device id from the earlier pass and a tag suffix.
 */
package jp.co.eldalio.pi.db.conv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.db.entity.ComponentEntity;
import jp.co.eldalio.pi.db.entity.DeviceEntity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoraGatewayConvertor extends UecsPiConvertorBase {

    /**
     * Pairs of XML key and stored key for the gateway's own settings; any other key on an
     * ES920LR_Crd entry is dropped.
     */
    private static final List<String[]> convertInfoDeviceConfig = new ArrayList<>();
    static {
        convertInfoDeviceConfig.add(new String[]{"PanId", "PanId"});
        convertInfoDeviceConfig.add(new String[]{"RfChannel", "RfChannel"});
        convertInfoDeviceConfig.add(new String[]{"CommMode", "CommMode"});
        convertInfoDeviceConfig.add(new String[]{"SerialPortId", "SerialPortId"});
        convertInfoDeviceConfig.add(new String[]{"SerialPortSpeed", "SerialPortSpeed"});
    }

    /**
     * Maps a ValueTag to component type, icon, color and, for some tags, a port suffix; a fourth
     * entry selects a single DataPort, while three entries select the temperature and humidity
     * port pair.
     */
    private static final Map<String, String[]> valueTagMap = new HashMap<>();
    static {
        valueTagMap.put("TMP", new String[]{"SEN_TMP", "air_temp", "#ff4500", "-TEMP"});
        valueTagMap.put("HUM", new String[]{"SEN_RH", "air_humid_rh", "#4169e1", "-HUMID"});
        valueTagMap.put("HUMD", new String[]{"SEN_HD", "air_humid_gm3", "#4169e1"});
        valueTagMap.put("AHUM", new String[]{"SEN_AH", "air_humid_ah", "#4169e1"});
        valueTagMap.put("DEWP", new String[]{"SEN_DP", "air_dew_point", "#4169e1"});
        valueTagMap.put("CO2", new String[]{"SEN_CO2", "air_co2", "#a9d159", "-CO2"});
        valueTagMap.put("AD1", new String[]{"SEN_VLT", "volt_m", "#ffd700", "-AI1"});
        valueTagMap.put("AD2", new String[]{"SEN_VLT", "volt_m", "#ffd700", "-AI2"});
        valueTagMap.put("AD3", new String[]{"SEN_VLT", "volt_m", "#ffd700", "-AI3"});
        valueTagMap.put("AD4", new String[]{"SEN_VLT", "volt_m", "#ffd700", "-AI4"});
        valueTagMap.put("PLS", new String[]{"SEN_VLT", "pulse", "#f4a460", "-PULSE"});
        valueTagMap.put("RSSI", new String[]{"SEN", "pulse", "#cccccc", "-RSSI"});
    }

    /**
     * Collects one end device's settings from DeviceConfig entries sharing a deviceId; a key that
     * never appears stays null and is written as null in the JSON.
     */
    private static class LoRaEndDevice{
        String endDeviceId;
        String confInterval;
        String name;
    }

    @Override
    public void convert(Document document, String mode) throws Exception {
        cleanup();
        // Keyed by deviceId and filled while reading DeviceConfig; the component pass reads it
        // back to build port names, and its insertion order fixes the order of the EndDevices
        // array.
        Map<String, LoRaEndDevice> endDeviceMap = new LinkedHashMap<>();

        // システム設定系
        convertNodeConfig(document, mode);

        // Device
        Long loraDevId = 1L;
        // Exactly one gateway device is created per conversion, and every end device port string
        // refers to its id.
        DeviceEntity devEntity = new DeviceEntity();
        devEntity.setDeviceId(loraDevId);
        devEntity.setDeviceType("LoRaGW");
        deviceDao.create(devEntity);
        saveDeviceConfig(loraDevId,"DeviceType","LoRaゲートウェイ");
        saveDeviceConfig(loraDevId,"ClientType","JSC");
        saveDeviceConfig(loraDevId,"ResetPin","PIN 11");

        // Device Config
        NodeList nodes = document.getElementsByTagName("DeviceConfig").item(0).getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element confElm = (Element) node;
                String devId = confElm.getAttribute("deviceId");
                if ("ES920LR_Crd".equals(devId)) {
                    for(String[] values:convertInfoDeviceConfig){
                        if(confElm.getAttribute("key").equals(values[0])){
                            saveDeviceConfig(loraDevId,values[1],confElm.getAttribute("value"));
                        }
                    }
                }else{
                    // Every other deviceId becomes an end device; a repeated key for the same
                    // deviceId overwrites the earlier value.
                    LoRaEndDevice endDevice = endDeviceMap.get(devId);
                    if(endDevice==null){
                        endDevice = new LoRaEndDevice();
                        endDeviceMap.put(devId,endDevice);
                    }
                    String key = confElm.getAttribute("key");
                    String val = confElm.getAttribute("value");
                    if(key.equals("DeviceName")){
                        endDevice.name = val;
                    }else if(key.equals("SenseInterval")){
                        endDevice.confInterval = val;
                    }else if(key.equals("EndDeviceId")){
                        endDevice.endDeviceId = val;
                    }

                }
            }
        }

        // EndDevices
        StringBuilder endDevicesParam = new StringBuilder();
        for(LoRaEndDevice endDev:endDeviceMap.values()){
            if(endDevicesParam.length()>0){
                endDevicesParam.append(",");
            }
            // Each end device becomes a JSON object with datasetId fixed at 1; for example, two
            // devices give [{...},{...}] joined by one comma, and none gives [].
            endDevicesParam.append(String.format("{\"endDeviceId\":\"%s\",\"name\":\"%s\",\"confInterval\":\"%s\",\"datasetId\":\"1\"}"
                    ,endDev.endDeviceId,endDev.name,endDev.confInterval));
        }
        saveDeviceConfig(loraDevId,"EndDevices","["+ endDevicesParam.toString()+"]");

        // Component

        long compoId = 1L;
        // Each Component element gets an id counted from 1 in document order, e.g. the third
        // element gets 3, and its deviceId is kept so ports can be resolved later; a repeated id
        // keeps the last number.
        Map<String,String> devIdMap = new HashMap<>();
        Map<String,Long> compoIdMap = new HashMap<>();
        nodes = document.getElementsByTagName("Component").item(0).getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element confElm = (Element) node;
                String cid = confElm.getAttribute("id");
                String did = confElm.getAttribute("deviceId");
                devIdMap.put(cid,did);
                compoIdMap.put(cid,compoId++);
            }
        }

        // All component and component-config rows are removed before the new ones are inserted.
        compoDao.deleteBuilder().delete();
        compoConfDao.deleteBuilder().delete();

        nodes = document.getElementsByTagName("ComponentConfig").item(0).getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element confElm = (Element) node;
                if(confElm.getAttribute("key").equals("ValueTag")){

                    // ValueTags
                    String tag = confElm.getAttribute("value");
                    // A blank ValueTag aborts the whole conversion; a non-blank tag missing from
                    // the map only skips creating the component.
                    if(tag.isBlank()){
                        throw new Exception("illeag value tag = " +  tag);
                    }
                    String[] tagParam = valueTagMap.get(tag);
                    if(tagParam!=null){

                        String cid = confElm.getAttribute("componentId");
                        Long cmpId = compoIdMap.get(cid);
                        ComponentEntity entity = new ComponentEntity();
                        entity.setComponentId(cmpId);
                        entity.setComponentType(tagParam[0]);
                        compoDao.create(entity);

                        saveComponentConfig(cmpId,"Icon",tagParam[1]);
                        saveComponentConfig(cmpId,"Color",tagParam[2]);
                        // SortOrder reuses the component id, so display order follows the order of
                        // the Component elements.
                        saveComponentConfig(cmpId,"SortOrder",""+cmpId);
                        saveComponentConfig(cmpId,"DataSource","DEVICE");

                        // DataPorts
                        LoRaEndDevice endDev = endDeviceMap.get(devIdMap.get(cid));
                        String ports = null;
                        if(tagParam.length>3){
                            // For example, TMP on end device 5 gives {"DataPort":"1.5-TEMP"},
                            // while HUMD gives the TempPort 1.5-TEMP and HumidPort 1.5-HUMID pair.
                            ports = "{\"DataPort\":\"" + loraDevId + "." + endDev.endDeviceId + tagParam[3] + "\"}";
                        }else{
                            ports = "{\"TempPort\":\"" + loraDevId + "." + endDev.endDeviceId + "-TEMP\",\"HumidPort\":\"" + loraDevId + "." + endDev.endDeviceId + "-HUMID\"}";
                        }
                        saveComponentConfig(cmpId,"DataPorts",ports);

                    }
                }
                // その他のコンポーネント設定
                for(String[] values:convertInfoComponentConfig){
                    if("EXCLUDE_CLOUD".equals(mode) && values[0].startsWith("Cloud")){
                        continue;
                    }
                    if(confElm.getAttribute("key").equals(values[0])){
                        Long cmpId = compoIdMap.get(confElm.getAttribute("componentId"));
                        saveComponentConfig(cmpId,values[1],confElm.getAttribute("value"));
                    }
                }
            }
        }
    }

}
