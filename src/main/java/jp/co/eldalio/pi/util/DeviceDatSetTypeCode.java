/*
 * Enumerates the device data set types, each constant holding a fixed key string that getCode
 * returns.
 */
package jp.co.eldalio.pi.util;

public enum DeviceDatSetTypeCode {
	TH("device.dataSetType.TH"),
	CO2("device.dataSetType.CO2"),
	SOIL("device.dataSetType.SOIL"),
	ROS2("device.dataSetType.ROS2"),
	ADC("device.dataSetType.ADC"),
	WEATHER("device.dataSetType.WEATHER"),
	WEATHERFC("device.dataSetType.WEATHERFC"),
	GPIO("device.dataSetType.GPIO"),
	UNIPI("device.dataSetType.UNIPI"),
	NEURON("device.dataSetType.NEURON"),
	EmoR8("device.dataSetType.EmoR8"),
	ARSSWT("device.dataSetType.ARSSWT"),
	ARSCTL("device.dataSetType.ARSCTL"),
	LCD("device.dataSetType.LCD"),
	W1("device.dataSetType.W1"),
	Camera("device.dataSetType.Camera"),
	PHEC("device.dataSetType.PHEC"),
	SerialPtn("device.dataSetType.SerialPtn"),
	HouseSim("device.dataSetType.HouseSim"),
	ModbusMst("device.dataSetType.ModbusMst"),
	ModbusSlv("device.dataSetType.ModbusSlv"),
	Waveshare("device.dataSetType.Waveshare"),
	SDI12("device.dataSetType.SDI12"),
	LoRaGW("device.dataSetType.LoRaGW"),
	MqttGW("device.dataSetType.MqttGW")
	;
	/**
	 * Set only by the constructor; every key is the prefix device.dataSetType. followed by the
	 * constant's own name, but as a literal, so renaming a constant leaves its key unchanged.
	 */
	private String code;

	private DeviceDatSetTypeCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

}
