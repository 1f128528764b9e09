/*
 * Decodes a fixed block of six soil readings from a sensor payload into AirParams, each taken from
 * two bytes and scaled to its unit. getDataTags lists the same six keys with their units. parse
 * must read the fields in exactly this order, because each read advances the shared index by two.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

public class SoilDataHandler implements IAirNodeDataHandler
{
	public final static String TEMP_SOIL = "TEMP_SOIL";
	public final static String VWC_SOIL = "VWC_SOIL";
	public final static String VWC_ROCK_WOOL = "VWC_ROCK_WOOL";
	public final static String VWC_COCO_PEAT = "VWC_COCO_PEAT";
	public final static String EC_BULK = "EC_BULK";
	public final static String EC_PORE = "EC_PORE";

	private static final AirDataTag tags[] = {
			new AirDataTag(TEMP_SOIL, "℃"),
			new AirDataTag(VWC_SOIL, "%"),
			new AirDataTag(VWC_ROCK_WOOL, "%"),
			new AirDataTag(VWC_COCO_PEAT, "%"),
			new AirDataTag(EC_BULK, "dS/m"),
			new AirDataTag(EC_PORE, "dS/m")
	};

	@Override
	public AirDataTag[] getDataTags()
	{
		return tags;
	}

	@Override
	public int parse(AirParams params, byte[] payload, int index)
	{
		// A raw 0xFFFF means no reading and is stored as an empty string. Otherwise raw 6500 gives
		// 6500 × 0.01 − 40 = 25.0 ℃.
		int val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			double t = val * 0.01 - 40.0;
			params.setDouble(TEMP_SOIL, t);
		} else {
			params.setString(TEMP_SOIL, "");
		}

		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			// Moisture is in tenths of a percent, so raw 355 gives 35.5 %. The rock wool and coco
			// peat fields below use the same scale.
			double h = val * 0.1;
			params.setDouble(VWC_SOIL, h);
		} else {
			params.setString(VWC_SOIL, "");
		}

		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			double h = val * 0.1;
			params.setDouble(VWC_ROCK_WOOL, h);
		} else {
			params.setString(VWC_ROCK_WOOL, "");
		}

		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			double h = val * 0.1;
			params.setDouble(VWC_COCO_PEAT, h);
		} else {
			params.setString(VWC_COCO_PEAT, "");
		}

		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			// Both conductivity fields are in thousandths, so raw 1250 gives 1.25 dS/m.
			double h = val * 0.001;
			params.setDouble(EC_BULK, h);
		} else {
			params.setString(EC_BULK, "");
		}

		val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
		if (val != 0xFFFF) {
			double h = val * 0.001;
			params.setDouble(EC_PORE, h);
		} else {
			params.setString(EC_PORE, "");
		}

		// Six two-byte fields were read, so the returned index is the input index plus 12, and
		// reading continues from there.
		return index;
	}
}
