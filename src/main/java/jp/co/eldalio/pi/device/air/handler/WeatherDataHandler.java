/*
 * Decodes nine weather readings, two bytes each, from a payload into AirParams in the same order
 * as the tag table. parse therefore consumes 18 bytes and returns the index just past them. Any
 * field whose raw value is 0xFFFF is stored as an empty string, so its key is still set but holds
 * no number.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

public class WeatherDataHandler implements IAirNodeDataHandler
{
	public final static String W_TEMP = "W_TEMP";
	public final static String W_HUMID = "W_HUMID";
	public final static String LUX = "LUX";
	public final static String UVI = "UVI";
	public final static String WIND_SPEED = "WIND_SPEED";
	public final static String GUST_SPEED = "GUST_SPEED";
	public final static String WIND_DIR360 = "WIND_DIR360";
	public final static String RAINFALL = "RAINFALL";
	public final static String PRESSURE = "PRESSURE";

	private static final AirDataTag tags[] = {
			new AirDataTag(W_TEMP, "℃"),
			new AirDataTag(W_HUMID, "%"),
			new AirDataTag(LUX, "lux"),
			new AirDataTag(UVI, "UVI"),
			new AirDataTag(WIND_SPEED, "m/s"),
			new AirDataTag(GUST_SPEED, "m/s"),
			new AirDataTag(WIND_DIR360, "°"),
			new AirDataTag(RAINFALL, "mm"),
			new AirDataTag(PRESSURE, "hPa")
	};

	@Override
	public AirDataTag[] getDataTags()
	{
		return tags;
	}

	@Override
	public int parse(AirParams params, byte[] payload, int index)
	{
		double t = 0, h = 0;
		int temp = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (temp != 0xFFFF) {
			// Uses the same scaling as the other temperature handlers, so raw 6500 gives 25.0 ℃.
			// Humidity below uses hundredths of a percent.
			t = temp * 0.01 - 40;
			params.setDouble(W_TEMP, t);
		} else {
			params.setString(W_TEMP, "");
		}
		int humi = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (humi != 0xFFFF) {
			h = humi * 0.01;
			params.setDouble(W_HUMID, h);
		} else {
			params.setString(W_HUMID, "");
		}
		int val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			// Illuminance arrives in tens of lux and is stored as an int, so raw 1234 gives 12340
			// lux. The largest value it can hold is 65534 × 10 = 655340.
			params.setInt(LUX, val * 10);
		} else {
			params.setString(LUX, "");
		}
		// UV index, wind speed, gust speed, rainfall and pressure all use tenths, so a pressure
		// raw of 10132 gives 1013.2 hPa.
		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			params.setDouble(UVI, val * 0.1);
		} else {
			params.setString(UVI, "");
		}
		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			params.setDouble(WIND_SPEED, val * 0.1);
		} else {
			params.setString(WIND_SPEED, "");
		}
		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			params.setDouble(GUST_SPEED, val * 0.1);
		} else {
			params.setString(GUST_SPEED, "");
		}
		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			// Wind direction is stored unscaled, as whole degrees.
			params.setInt(WIND_DIR360, val);
		} else {
			params.setString(WIND_DIR360, "");
		}
		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			params.setDouble(RAINFALL, val * 0.1);
		} else {
			params.setString(RAINFALL, "");
		}
		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			params.setDouble(PRESSURE, val * 0.1);
		} else {
			params.setString(PRESSURE, "");
		}

		return index;
	}

}
