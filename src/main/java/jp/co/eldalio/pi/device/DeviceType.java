/*
 * Catalogues the supported device kinds, pairing each with a bus or interface label, a data-set
 * type name and the IDevice implementation that drives it. Each constant's constructor stores
 * these three values, and the getters expose them. The static get method goes the other way, from
 * an implementation class back to its constant, by checking each known class in turn. Callers can
 * therefore move between a configured device kind and the class to load for it.
 */
package jp.co.eldalio.pi.device;

import jp.co.eldalio.pi.device.adc.Ads1x15Device;
import jp.co.eldalio.pi.device.adc.Ina226Device;
import jp.co.eldalio.pi.device.adc.Mcp320xDevice;
import jp.co.eldalio.pi.device.adc.Mcp342xDevice;
import jp.co.eldalio.pi.device.air.AirGatewayDevice;
import jp.co.eldalio.pi.device.basic.ArsControllerDevice;
import jp.co.eldalio.pi.device.basic.ArsSwitchDevice;
import jp.co.eldalio.pi.device.basic.Lcd1602Device;
import jp.co.eldalio.pi.device.basic.Lcd2004Device;
import jp.co.eldalio.pi.device.basic.RaspiGpioDevice;
import jp.co.eldalio.pi.device.basic.SerialPatternDevice;
import jp.co.eldalio.pi.device.basic.WeatherForecastDevice;
import jp.co.eldalio.pi.device.camera.MotionCameraDevice;
import jp.co.eldalio.pi.device.camera.OnvifCameraDevice;
import jp.co.eldalio.pi.device.camera.PiCameraDevice;
import jp.co.eldalio.pi.device.cemco.Pce12HDevice;
import jp.co.eldalio.pi.device.co2.Cdm7160UartDevice;
import jp.co.eldalio.pi.device.co2.EltD400UartDevice;
import jp.co.eldalio.pi.device.co2.EltS300UartDevice;
import jp.co.eldalio.pi.device.co2.SaK30UartDevice;
import jp.co.eldalio.pi.device.co2.Scd30I2cDevice;
import jp.co.eldalio.pi.device.co2.Scd4xI2cDevice;
import jp.co.eldalio.pi.device.modbus.ModbusMasterDevice;
import jp.co.eldalio.pi.device.modbus.ModbusSlaveDevice;
import jp.co.eldalio.pi.device.mqtt.MqttGatewayDevice;
import jp.co.eldalio.pi.device.murata.Slt5009CoordinatorDevice;
import jp.co.eldalio.pi.device.pimoroni.AutomationHatDevice;
import jp.co.eldalio.pi.device.sdi12.SDI12CoordinatorDevice;
import jp.co.eldalio.pi.device.sensiphia.Ros2CoordinatorDevice;
import jp.co.eldalio.pi.device.simulator.GreenHouseSimulatorDevice;
import jp.co.eldalio.pi.device.temp.Sht2xDevice;
import jp.co.eldalio.pi.device.temp.Sht3xDevice;
import jp.co.eldalio.pi.device.temp.Sht4xDevice;
import jp.co.eldalio.pi.device.unipi.NeuronDevice;
import jp.co.eldalio.pi.device.unipi.UniPiGpioDevice;
import jp.co.eldalio.pi.device.w1.W1Device;
import jp.co.eldalio.pi.device.waveshare.WaveshareDevice;
import jp.co.eldalio.pi.device.weather.MisolWh65lpDevice;
import jp.co.eldalio.pi.device.weather.MisolWn90lpDevice;
import jp.co.eldalio.pi.device.weather.MmDVT2WeatherDevice;
import jp.co.eldalio.pi.device.weather.WeatherStationDevice;
import jp.co.eldalio.pi.device.yieryi.Yr3178CoordinatorDevice;
import jp.co.eldalio.pi.util.DeviceDatSetTypeCode;

/**
 * Constants are grouped by purpose (temperature, CO2, ADC, weather, native I/O, cameras, pH and so
 * on). The grouping is for readability only; nothing in this enum depends on declaration order.
 */
public enum DeviceType {

	/**
	 * Each entry takes the interface label, the name() string of a DeviceDatSetTypeCode constant,
	 * and the implementing class. Several kinds can share one data-set type, as the three SHT
	 * families share TH.
	 */
	SHT2x( "I2C", DeviceDatSetTypeCode.TH.name(), Sht2xDevice.class ),
	SHT3x( "I2C", DeviceDatSetTypeCode.TH.name(), Sht3xDevice.class ),
	SHT4x( "I2C", DeviceDatSetTypeCode.TH.name(), Sht4xDevice.class ),
	EltS300( "UART", DeviceDatSetTypeCode.CO2.name(), EltS300UartDevice.class ),
	EltD400( "UART", DeviceDatSetTypeCode.CO2.name(), EltD400UartDevice.class ),
	SaK30( "UART", DeviceDatSetTypeCode.CO2.name(), SaK30UartDevice.class ),
	CDM7160( "UART", DeviceDatSetTypeCode.CO2.name(), Cdm7160UartDevice.class ),
	SCD30( "I2C", DeviceDatSetTypeCode.CO2.name(), Scd30I2cDevice.class ),
	SCD4x( "I2C", DeviceDatSetTypeCode.CO2.name(), Scd4xI2cDevice.class ),
	/**
	 * This coordinator reports under the SOIL data-set type, not under a per-device code.
	 */
	SLT5009( "UART", DeviceDatSetTypeCode.SOIL.name(), Slt5009CoordinatorDevice.class ),// Murata
	ROS2( "UART", DeviceDatSetTypeCode.ROS2.name(), Ros2CoordinatorDevice.class ),// Sensiphia
	
	/**
	 * MCP320x is the only constant labelled "SPI"; the other ADCs here are "I2C".
	 */
	MCP320x( "SPI", DeviceDatSetTypeCode.ADC.name(), Mcp320xDevice.class ),
	MCP342x( "I2C", DeviceDatSetTypeCode.ADC.name(), Mcp342xDevice.class ),
	ADS1x15( "I2C", DeviceDatSetTypeCode.ADC.name(), Ads1x15Device.class ),
	INA226( "I2C", DeviceDatSetTypeCode.ADC.name(), Ina226Device.class ),
	
	
	// Weather
	WeatherSt( "UART", DeviceDatSetTypeCode.WEATHER.name(), WeatherStationDevice.class ),
	WH65LP( "UART", DeviceDatSetTypeCode.WEATHER.name(), MisolWh65lpDevice.class ),
	WN90LP( "UART", DeviceDatSetTypeCode.WEATHER.name(), MisolWn90lpDevice.class ),
	WeatherWvt2( "UART", DeviceDatSetTypeCode.WEATHER.name(), MmDVT2WeatherDevice.class ),
	/**
	 * WeatherFc is the only constant labelled "CLOUD", and its data-set type, WEATHERFC, is
	 * separate from the WEATHER type used by the station devices above.
	 */
	WeatherFc( "CLOUD", DeviceDatSetTypeCode.WEATHERFC.name(), WeatherForecastDevice.class ),
	
	
	// RaspberryPi native ///////////////////
	RPiGPIO( "", DeviceDatSetTypeCode.GPIO.name(), RaspiGpioDevice.class ),
	AutoMHat( "", DeviceDatSetTypeCode.GPIO.name(), AutomationHatDevice.class ),
	
	UniPi( "", DeviceDatSetTypeCode.UNIPI.name(), UniPiGpioDevice.class ),
	Neuron( "", DeviceDatSetTypeCode.NEURON.name(), NeuronDevice.class ),
	
	/**
	 * EmoR8 and ARSCTL are both backed by ArsControllerDevice but carry different data-set types.
	 * Because get maps that class to ARSCTL, looking up the class of an EmoR8 device yields
	 * ARSCTL.
	 */
	EmoR8( "", DeviceDatSetTypeCode.EmoR8.name(), ArsControllerDevice.class ),
	ARSSWT( "I2C", DeviceDatSetTypeCode.ARSSWT.name(), ArsSwitchDevice.class ),
	ARSCTL( "", DeviceDatSetTypeCode.ARSCTL.name(), ArsControllerDevice.class ),
	
	LCD1602( "I2C", DeviceDatSetTypeCode.LCD.name(), Lcd1602Device.class ),
	LCD2004( "I2C", DeviceDatSetTypeCode.LCD.name(), Lcd2004Device.class ),
	
	W1( "", DeviceDatSetTypeCode.W1.name(), W1Device.class ),
	
	UVCCAM( "", DeviceDatSetTypeCode.Camera.name(), MotionCameraDevice.class ),
	OnvifCAM( "", DeviceDatSetTypeCode.Camera.name(), OnvifCameraDevice.class ),
	PiCAM( "", DeviceDatSetTypeCode.Camera.name(), PiCameraDevice.class ),
	
	PCE12H( "UART", DeviceDatSetTypeCode.PHEC.name(), Pce12HDevice.class ),
	YR3178( "UART", DeviceDatSetTypeCode.PHEC.name(), Yr3178CoordinatorDevice.class ),
	SerialPtn( "UART", DeviceDatSetTypeCode.SerialPtn.name(), SerialPatternDevice.class ),
	HouseSim( "", DeviceDatSetTypeCode.HouseSim.name(), GreenHouseSimulatorDevice.class ),
	ModbusMst( "UART", DeviceDatSetTypeCode.ModbusMst.name(), ModbusMasterDevice.class ),
	ModbusSlv( "UART", DeviceDatSetTypeCode.ModbusSlv.name(), ModbusSlaveDevice.class ),
	Waveshare( "UART", DeviceDatSetTypeCode.Waveshare.name(), WaveshareDevice.class ),
	
	SDI12( "UART", DeviceDatSetTypeCode.SDI12.name(), SDI12CoordinatorDevice.class ),
	LoRaGW( "UART", DeviceDatSetTypeCode.LoRaGW.name(), AirGatewayDevice.class ),
	
	MqttGW( "", DeviceDatSetTypeCode.MqttGW.name(), MqttGatewayDevice.class ),
	
	
	;
	/**
	 * The data-set type arrives already converted to a String through name(), so the enum keeps no
	 * direct reference to the DeviceDatSetTypeCode constant.
	 */
	DeviceType( String ifType ,String datSetType, Class<? extends IDevice> iDeviceClz ) {
		interfaceType = ifType;
		dataSetType = datSetType;
		clazz = iDeviceClz;
	}
	
	public String getInterfaceType() {
		return interfaceType;
	}
	/**
	 * Returns the stored name string, for example "CO2" for SCD30, so callers compare by string or
	 * resolve it back through DeviceDatSetTypeCode.valueOf.
	 */
	public String getDataSetType() {
		return dataSetType;
	}
	/**
	 * The field is bounded to IDevice subclasses, but this getter returns it as Class<?>. A caller
	 * that needs an IDevice type must cast, or use asSubclass(IDevice.class).
	 */
	public Class<?> getDeviceClass() {
		return clazz;
	}

	/**
	 * Matches with == on Class objects, so only the exact class matches: a subclass of a listed
	 * device, or the same class loaded by another class loader, falls through. Null or unknown
	 * input also returns null, so callers must check the result.
	 */
	public static DeviceType get( Class<?> clazz ) {
		// Each branch pairs one class with one constant. A new enum constant needs its own branch
		// here, or get returns null for its class.
		if (Sht2xDevice.class == clazz) {
			return SHT2x;
		}
		if (Sht3xDevice.class == clazz) {
			return SHT3x;
		}
		if (Sht4xDevice.class == clazz) {
			return SHT4x;
		}
		
		
		
		if (EltS300UartDevice.class == clazz) {
			return EltS300;
		}
		if (EltD400UartDevice.class == clazz) {
			return EltD400;
		}
		if (SaK30UartDevice.class == clazz) {
			return SaK30;
		}
		if (Cdm7160UartDevice.class == clazz) {
			return CDM7160;
		}
		if (Scd30I2cDevice.class == clazz) {
			return SCD30;
		}
		if (Scd4xI2cDevice.class == clazz) {
			return SCD4x;
		}
		if (Slt5009CoordinatorDevice.class == clazz) {
			return SLT5009;
		}
		if (Ros2CoordinatorDevice.class == clazz) {
			return ROS2;
		}
		// YR3178 is declared among the pH devices but checked here; the position does not matter
		// because every class tested is distinct.
		if (Yr3178CoordinatorDevice.class == clazz) {
			return YR3178;
		}
		
		// ADC
		if (Mcp320xDevice.class == clazz) {
			return MCP320x;
		}
		if (Mcp342xDevice.class == clazz) {
			return MCP342x;
		}
		if (Ads1x15Device.class == clazz) {
			return ADS1x15;
		}
		if (Ina226Device.class == clazz) {
			return INA226;
		}
		
		// Weather
		if (WeatherStationDevice.class == clazz) {
			return WeatherSt;
		}
		if (MisolWh65lpDevice.class == clazz) {
			return WH65LP;
		}
		if (MisolWn90lpDevice.class == clazz) {
			return WN90LP;
		}
		if (MmDVT2WeatherDevice.class == clazz) {
			return WeatherWvt2;
		}
		

		
		
		
		if (RaspiGpioDevice.class == clazz) {
			return RPiGPIO;
		}
		if (AutomationHatDevice.class == clazz) {
			return AutoMHat;
		}
		
		if (UniPiGpioDevice.class == clazz) {
			return UniPi;
		}
		if (NeuronDevice.class == clazz) {
			return Neuron;
		}
		if (ArsSwitchDevice.class == clazz) {
			return ARSSWT;
		}
		// This is the only branch for ArsControllerDevice, which is why EmoR8 is never returned by
		// get.
		if (ArsControllerDevice.class == clazz) {
			return ARSCTL;
		}
		if (Lcd1602Device.class == clazz) {
			return LCD1602;
		}
		if (Lcd2004Device.class == clazz) {
			return LCD2004;
		}
		
		if (W1Device.class == clazz) {
			return W1;
		}
		

		// camera
		if (MotionCameraDevice.class == clazz) {
			return UVCCAM;
		}
		if (OnvifCameraDevice.class == clazz) {
			return OnvifCAM;
		}
		if (PiCameraDevice.class == clazz) {
			return PiCAM;
		}
		
		if (WeatherForecastDevice.class == clazz) {
			return WeatherFc;
		}
		
		// PH
		if (Pce12HDevice.class == clazz) {
			return PCE12H;
		}
		// プロトコル解析用のフォーマットを組んでパースする為のデバイス
		if (SerialPatternDevice.class == clazz) {
			return SerialPtn;
		}
		// ハウス環境を模擬
		if (GreenHouseSimulatorDevice.class == clazz) {
			return HouseSim;
		}
		if (ModbusMasterDevice.class == clazz) {
			return ModbusMst;
		}
		if (ModbusSlaveDevice.class == clazz) {
			return ModbusSlv;
		}
		if (WaveshareDevice.class == clazz) {
			return Waveshare;
		}
		
		if (SDI12CoordinatorDevice.class == clazz) {
			return SDI12;
		}
		if (AirGatewayDevice.class == clazz) {
			return LoRaGW;
		}
		if (MqttGatewayDevice.class == clazz) {
			return MqttGW;
		}
		
		
		
		
		
		
		
		// Reached when no branch matched, including when clazz is null.
		return null;
	}
	
	
	/**
	 * Holds labels such as "I2C", "UART", "SPI", "CLOUD" or an empty string; it is never null for
	 * the constants declared above.
	 */
	private String interfaceType;
	/** データセット種別(DeviceDatSetTypeCodeの名前) */
	private String dataSetType;
	/**
	 * The IDevice implementation to instantiate for this kind; the same class may appear under
	 * more than one constant.
	 */
	private Class<? extends IDevice> clazz;
	
}
