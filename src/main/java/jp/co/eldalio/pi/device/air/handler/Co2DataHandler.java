/*
 * Decodes a single 16-bit CO2 reading in ppm as an integer.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

/**
 * ＣＯ２センサ
 */
public class Co2DataHandler implements IAirNodeDataHandler {
    public static final String CO2 = "CO2"; // CO2センサ

    private static final AirDataTag[] tags = new AirDataTag[]{
            new AirDataTag(CO2, "ppm"),
    };

    @Override
    public AirDataTag[] getDataTags() {
        return tags;
    }

    /**
     * Consumes two bytes; e.g. 01 90 gives 400, while FF FF stores an empty string as the no-data
     * marker.
     */
    @Override
    public int parse(AirParams params, byte[] payload, int index) {
        int val = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (val != IAirNodeDataHandler.NO_DATA) {
            params.setInt(CO2, val);
        } else {
            params.setString(CO2, "");
        }

        return index;
    }
}
