/*
 * Supplies a converter's lookup tables for Neuron-based nodes through three overridden getters.
 * After conversion it records the node's NeuronModel setting on device 1. The tables are built
 * once in the static block, and the same instances are returned on every call.
 */
package jp.co.eldalio.pi.db.conv;

import java.util.HashMap;
import java.util.Map;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.DeviceConfigEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

//--------------------------------------------------
// ニューロン
//--------------------------------------------------
public class UecsPiNeuronConvertor extends UecsPiConvertor {

    /**
     * Maps a source device class name to two strings: a type code such as Neuron and a display
     * name.
     */
    private static final Map<String, String[]> deviceTypeMap = new HashMap<>();
    private static final Map<String, String[]> gpioTypeMap;
    private static final Map<String, String> neuronValueMap;

    static {
        // device type mapping
        deviceTypeMap.put("NeuronGpioDevice", new String[]{ "Neuron", "Neuron" });
        deviceTypeMap.put("SenSuDevice", new String[]{ "WeatherSt", "簡易外気象センサー" });
        deviceTypeMap.put("UvcCameraDevice", new String[]{ "UVCCAM", "UVCカメラ" });
        deviceTypeMap.put("SimpleSerialPortDevice", new String[]{ "SerialPtn", "汎用シリアル入力" });

        // gpioType mapping
        gpioTypeMap = new HashMap<>();
        gpioTypeMap.put("GpioPinInterlock", new String[] { "Interlock", Integer.toString(16385) });
        gpioTypeMap.put("GpioPinSwIn", new String[] { "Input", Integer.toString(16385) });
        // The three digital output pin types hold arrays of length 3 with two numbers, while every
        // other pin type holds an array of length 2.
        gpioTypeMap.put("GpioPinSwOut", new String[] { "Output", Integer.toString(32769), Integer.toString(34817) });
        gpioTypeMap.put("GpioPinUpIn", new String[] { "InputOpen", Integer.toString(16385) });
        gpioTypeMap.put("GpioPinUpOut", new String[] { "OutputOpen", Integer.toString(32769), Integer.toString(34817) });
        gpioTypeMap.put("GpioPinDownIn", new String[] { "InputClose", Integer.toString(16385) });
        gpioTypeMap.put("GpioPinDownOut", new String[] { "OutputClose", Integer.toString(32769), Integer.toString(34817) });
        gpioTypeMap.put("GpioPinOut", new String[] { "OutputAnalog", Integer.toString(32770) });
        gpioTypeMap.put("GpioPinSenseIn", new String[] { "DataPort", Integer.toString(16385) });

        // Nothing is added to this map, so getGpioPinMap returns a map with no entries.
        neuronValueMap = new HashMap<>();
    }

    @Override
    protected Map<String, String[]> getDeviceTypeMap() {
        return deviceTypeMap;
    }

    @Override
    protected Map<String, String[]> getGpioTypeMap() {
        return gpioTypeMap;
    }

    @Override
    protected Map<String, String> getGpioPinMap() {
        return neuronValueMap;
    }

    @Override
    protected void afterConvert(MapParams nodeConfigMap) throws Exception {
        DatabaseManager.createDao(DeviceConfigEntity.class);
        // NeuronModel is read from the raw NodeConfig map and falls back to S103 when the document
        // has no such key; it is then written as a device config row for device id 1.
        String neuronModel = nodeConfigMap.getString("NeuronModel", "S103");
        saveDeviceConfig(1L, "NeuronModel", neuronModel);

    }
}
