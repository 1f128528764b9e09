/*
 * Declares no tags and reads no payload bytes; parse returns index unchanged, so in a chain the
 * next handler starts at the same offset.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

public class NrDataHandler implements IAirNodeDataHandler {
	public static final String TEMP_SOIL = "TEMP_SOIL";
	public static final String VWC_SOIL = "VWC_SOIL";

	private static final AirDataTag[] tags = new AirDataTag[0];

	@Override
	public AirDataTag[]getDataTags() {return tags;}

	@Override
	public int parse(AirParams params, byte[] payload, int index) {
		return  index;
	}
}
