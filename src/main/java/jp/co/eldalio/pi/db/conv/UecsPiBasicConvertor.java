/*
 * Supplies the three lookup tables that UecsPiConvertor reads through the overridden getters:
 * device class names to type code and label, GPIO pin settings to role and numeric codes, and GPIO
 * labels to PIN labels. Each table is filled once in a static block and shared by all instances.
 */
package jp.co.eldalio.pi.db.conv;

import java.util.HashMap;
import java.util.Map;

public class UecsPiBasicConvertor extends UecsPiConvertor {

    /**
     * Maps a device class name to a short device type code and a display label.
     */
    private static final Map<String, String[]> deviceTypeMap = new HashMap<>();
    static {
        deviceTypeMap.put("BasicGpioDevice", new String[]{"RPiGPIO", "RaspberryPi GPIO"});
        deviceTypeMap.put("Sht2xDevice", new String[]{"SHT3x", "Sensirion SHT-3x"});
        deviceTypeMap.put("Mcp342xDevice", new String[]{"MCP342x", "Microchip MCP342x"});
        deviceTypeMap.put("Elt300SerialDevice", new String[]{"EltS300", "ELT S300"});
        deviceTypeMap.put("Elt400UartDevice", new String[]{"EltD400", "ELT D400"});
        deviceTypeMap.put("ModbusSenseAirCO2Device", new String[]{"SaK30", "SenseAir K30"});
        deviceTypeMap.put("Acm1602Device", new String[]{"LCD1602", "LCD 16x2"});
        deviceTypeMap.put("SenSuDevice", new String[]{"WeatherSt", "簡易外気象センサー"});
        deviceTypeMap.put("UvcCameraDevice", new String[]{"UVCCAM", "UVCカメラ"});
        deviceTypeMap.put("SimpleSerialPortDevice", new String[]{"SerialPtn", "汎用シリアル入力"});
        deviceTypeMap.put("W1Ds18x20Device", new String[]{"W1", "Maxim 1-Wire"});
    }

    @Override
    protected Map<String, String[]> getDeviceTypeMap(){
        // Returns the shared static map itself, not a copy, so every instance and caller sees the
        // same table.
        return deviceTypeMap;
    }

    /**
     * Maps a pin setting to a role name plus numeric codes kept as strings; each Out variant
     * carries two codes and each other entry carries one.
     */
    private static final Map<String, String[]> gpioTypeMap = new HashMap<>();
    static {
        gpioTypeMap.put("GpioPinInterlock", new String[]{"Interlock", Integer.toString(20481)});
        gpioTypeMap.put("GpioPinSwIn", new String[]{"Input", Integer.toString(20481)});
        gpioTypeMap.put("GpioPinSwOut", new String[]{"Output", Integer.toString(32769), Integer.toString(34817)});
        gpioTypeMap.put("GpioPinUpIn", new String[]{"InputOpen", Integer.toString(20481)});
        gpioTypeMap.put("GpioPinUpOut", new String[]{"OutputOpen", Integer.toString(32769), Integer.toString(34817)});
        gpioTypeMap.put("GpioPinDownIn", new String[]{"InputClose", Integer.toString(20481)});
        gpioTypeMap.put("GpioPinDownOut", new String[]{"OutputClose", Integer.toString(32769), Integer.toString(34817)});
        gpioTypeMap.put("GpioPinSenseIn",  new String[]{"DataPort", Integer.toString(20481)});
    }

    @Override
    protected Map<String, String[]> getGpioTypeMap(){
        return gpioTypeMap;
    }

    /**
     * Translates GPIO labels to PIN labels whose numbers do not run in step, e.g. GPIO 0 becomes
     * PIN 11 but GPIO 7 becomes PIN 7; labels not listed, such as GPIO 8, have no entry.
     */
    private static final Map<String, String> gpioPinMap = new HashMap<>();
    static {
        gpioPinMap.put("GPIO 0", "PIN 11");
        gpioPinMap.put("GPIO 1", "PIN 12");
        gpioPinMap.put("GPIO 2", "PIN 13");
        gpioPinMap.put("GPIO 3", "PIN 15");
        gpioPinMap.put("GPIO 4", "PIN 16");
        gpioPinMap.put("GPIO 5", "PIN 18");
        gpioPinMap.put("GPIO 6", "PIN 22");
        gpioPinMap.put("GPIO 7", "PIN 7");
        gpioPinMap.put("GPIO 21", "PIN 29");
        gpioPinMap.put("GPIO 22", "PIN 31");
        gpioPinMap.put("GPIO 23", "PIN 33");
        gpioPinMap.put("GPIO 24", "PIN 35");
        gpioPinMap.put("GPIO 25", "PIN 37");
        gpioPinMap.put("GPIO 26", "PIN 32");
        gpioPinMap.put("GPIO 27", "PIN 36");
        gpioPinMap.put("GPIO 28", "PIN 38");
        gpioPinMap.put("GPIO 29", "PIN 40");
    }

    @Override
    protected Map<String, String> getGpioPinMap() {
        return gpioPinMap;
    }
}
