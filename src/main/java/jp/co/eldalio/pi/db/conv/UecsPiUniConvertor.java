/*
 * Supplies the UniPi-specific lookup tables to the parent converter through three overridden
 * getters, each returning a static map filled once when the class loads. Device class names map to
 * a short type code and a display label. GPIO pin class names map to an IO type name followed by
 * one or two numeric codes. Pin addresses map to UniPi terminal names. The getters return the
 * shared map instances themselves, so a change made through one of them is seen by every caller.
 */
package jp.co.eldalio.pi.db.conv;

import java.util.HashMap;
import java.util.Map;

public class UecsPiUniConvertor extends UecsPiConvertor {

	/**
	 * UecsPiのデバイスタイプとUNIPIのタイプとのマッピング
	 */
	private static final Map<String, String[]> deviceTypeMap;
	
	/**
	 * UecsPiのIOタイプとUNIPIのIOタイプとのマッピング
	 */
	private static final Map<String, String[]> gpioTypeMap;
	
	/**
	 *UecsPiのPinアドレスとUNIPIのPinアドレスとのマッピング
	 */
	private static final Map<String, String> unipiPinMap;
	
	static {
		deviceTypeMap = new HashMap<>();
		// Each value is a two-element array with the short type code first and the display label
		// second; the Mcp3422Device label is empty.
		deviceTypeMap.put("UniPiGpioDevice", new String[]{"UniPi", "UniPi 1.1"});
		deviceTypeMap.put("Mcp3422Device", new String[]{"UniPiAdc", ""});
		deviceTypeMap.put("Acm1602Device", new String[]{"LCD1602", "LCD 16x2"});
		deviceTypeMap.put("SenSuDevice", new String[]{"WeatherSt", "簡易外気象センサー"});
		deviceTypeMap.put("W1Ds18x20Device", new String[]{"W1", "Maxim 1-Wire"});
		deviceTypeMap.put("UvcCameraDevice", new String[]{"UVCCAM", "UVCカメラ"});
		deviceTypeMap.put("SimpleSerialPortDevice", new String[]{"SerialPtn", "汎用シリアル入力"});
		
		gpioTypeMap = new HashMap<>();
		// These arrays vary in length: the input types carry one numeric code after the IO type
		// name, while the three on/off output types carry two, so a reader must not assume a fixed
		// size.
		gpioTypeMap.put("GpioPinInterlock", new String[]{"Interlock", Integer.toString(20481)});
		gpioTypeMap.put("GpioPinSwIn", new String[]{"Input", Integer.toString(20481)});
		gpioTypeMap.put("GpioPinSwOut", new String[]{"Output", Integer.toString(32769), Integer.toString(34817)});
		gpioTypeMap.put("GpioPinUpIn", new String[]{"InputOpen", Integer.toString(20481)});
		gpioTypeMap.put("GpioPinUpOut", new String[]{"OutputOpen", Integer.toString(32769), Integer.toString(34817)});
		gpioTypeMap.put("GpioPinDownIn", new String[]{"InputClose", Integer.toString(20481)});
		gpioTypeMap.put("GpioPinDownOut", new String[]{"OutputClose", Integer.toString(32769), Integer.toString(34817)});		
		gpioTypeMap.put("GpioPinOut", new String[]{"OutputAnalog", Integer.toString(32776)});		
		gpioTypeMap.put("GpioPinSenseIn", new String[]{"DataPort", Integer.toString(20481)});
	
		// Plain GPIO numbers map to the input terminals I01 to I14, and MCP23008 channels 0 to 7
		// map to RELAY1 to RELAY8; any other address has no entry here.
		unipiPinMap = new HashMap<>();
		unipiPinMap.put("GPIO 7", "I01");
		unipiPinMap.put("GPIO 0", "I02");
		unipiPinMap.put("GPIO 2", "I03");
		unipiPinMap.put("GPIO 4", "I04");
		unipiPinMap.put("GPIO 3", "I05");
		unipiPinMap.put("GPIO 5", "I06");
		unipiPinMap.put("GPIO 14", "I07");
		unipiPinMap.put("GPIO 11", "I08");
		unipiPinMap.put("GPIO 10", "I09");
		unipiPinMap.put("GPIO 13", "I10");
		unipiPinMap.put("GPIO 6", "I11");
		unipiPinMap.put("GPIO 12", "I12");
		unipiPinMap.put("GPIO 28", "I13");
		unipiPinMap.put("GPIO 25", "I14");
		unipiPinMap.put("MCP23008-0", "RELAY1");
		unipiPinMap.put("MCP23008-1", "RELAY2");
		unipiPinMap.put("MCP23008-2", "RELAY3");
		unipiPinMap.put("MCP23008-3", "RELAY4");
		unipiPinMap.put("MCP23008-4", "RELAY5");
		unipiPinMap.put("MCP23008-5", "RELAY6");
		unipiPinMap.put("MCP23008-6", "RELAY7");
		unipiPinMap.put("MCP23008-7", "RELAY8");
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
	protected Map<String, String> getGpioPinMap(){
		return unipiPinMap;
	}
}
