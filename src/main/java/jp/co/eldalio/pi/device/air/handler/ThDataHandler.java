/*
 * Decodes temperature and humidity, two bytes each, from a payload into AirParams and returns the
 * index just past the four bytes it consumed. A raw 0xFFFF stores an empty string instead of a
 * number.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

public class ThDataHandler implements IAirNodeDataHandler
{
	public final static String TEMP = "TEMP";
	public final static String HUMID = "HUMID";

	private static final AirDataTag tags[] = {
			new AirDataTag(TEMP, "℃"),
			new AirDataTag(HUMID, "%")
	};

	@Override
	public AirDataTag[] getDataTags()
	{
		return tags;
	}

	@Override
	public int parse(AirParams params, byte[] payload, int index)
	{
		int temp = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (temp != 0xFFFF) {
			// Raw 6543 gives 65.43 − 40 = 25.43 ℃. Humidity below also uses hundredths, so raw
			// 5500 is 55.0 %.
			double t = temp / 100.0 - 40;
			params.setDouble(TEMP, t);
		} else {
			params.setString(TEMP, "");
		}
		int humi = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (humi != 0xFFFF) {
			double h = humi / 100.0;
			params.setDouble(HUMID, h);
		} else {
			params.setString(HUMID, "");
		}
		return index;
	}
}
