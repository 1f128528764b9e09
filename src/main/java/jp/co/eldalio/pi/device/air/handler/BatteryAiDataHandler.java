/*
 * Decodes three consecutive big-endian 16-bit values, the battery voltage and two external inputs,
 * scaling each by 0.001 to volts.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

/**
 *  【バッテリ＋外部入力】
 * 　電池電圧＋外部センサ２
 */
public class BatteryAiDataHandler implements IAirNodeDataHandler {
    public static final String BATTERY = "BATTERY"; //電池電圧
    public static final String AI1 = "AI1"; //外部センサ1
    public static final String AI2 = "AI2"; //外部センサ2

    private static final AirDataTag[] tags = new AirDataTag[]{
            new AirDataTag(BATTERY, "V"),
            new AirDataTag(AI1, "V"),
            new AirDataTag(AI2, "V")};

    @Override
    public AirDataTag[] getDataTags() {
        return tags;
    }

    /**
     * Consumes six bytes from index and returns index + 6; e.g. bytes 0B B8 give 3000 × 0.001 =
     * 3.0 V. FF FF stores an empty string, which AirNodeDevice turns into a null port value.
     */
    @Override
    public int parse(AirParams params, byte[] payload, int index) {
        // Java evaluates arguments left to right, so the first index++ reads the high byte and the
        // second the low byte.
        int batt = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (batt != IAirNodeDataHandler.NO_DATA) {
            params.setDouble(BATTERY, batt * 0.001);
        } else {
            params.setString(BATTERY, "");
        }

        int ai1 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (ai1 != IAirNodeDataHandler.NO_DATA) {
            params.setDouble(AI1, ai1 * 0.001);
        } else {
            params.setString(AI1, "");
        }

        int ai2 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (ai2 != IAirNodeDataHandler.NO_DATA) {
            params.setDouble(AI2, ai2 * 0.001);
        } else {
            params.setString(AI2, "");
        }

        return index;
    }
}
