/*
 * Decodes eight consecutive big-endian 16-bit fields of the one-pulse input kit: pulse count,
 * temperature, humidity, CO2 and four analog inputs.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;

/**
 *  【ワンパルス入力キット】
 */
public class DiyKitDataHandler implements IAirNodeDataHandler {

    public static final String PULSE = "PULSE"; //パルス　単位：回数
    public static final String TEMP = "TEMP"; //温度　単位：℃
    public static final String HUMID = "HUMID"; //湿度　単位：％
    public static final String CO2 = "CO2"; //CO2濃度　単位：ｐｐｍ
    public static final String AI1 = "AI1"; //外部センサ1　単位:ｍＶ
    public static final String AI2 = "AI2"; //外部センサ2　単位:ｍＶ
    public static final String AI3 = "AI3"; //外部センサ3　単位:ｍＶ
    public static final String AI4 = "AI4"; //外部センサ4　単位:ｍＶ

    /**
     * This order sets port creation only; payload order is fixed by parse. AI values are stored
     * unscaled, in the mV unit these tags declare.
     */
    private static final AirDataTag[] tags = new AirDataTag[]{
            new AirDataTag(PULSE, "cnt"),
            new AirDataTag(TEMP, "℃"),
            new AirDataTag(HUMID, "%"),
            new AirDataTag(CO2, "ppm"),
            new AirDataTag(AI1, "mV"),
            new AirDataTag(AI2, "mV"),
            new AirDataTag(AI3, "mV"),
            new AirDataTag(AI4, "mV")};

    @Override
    public AirDataTag[]getDataTags() {return tags;}

    /**
     * Consumes 16 bytes and returns index + 16; each FF FF field is stored as an empty string, so
     * its port is set to null.
     */
    @Override
    public int parse(AirParams params, byte[] payload, int index) {
        int pls = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (pls != IAirNodeDataHandler.NO_DATA) {
            params.setInt(PULSE, pls);
        } else {
            params.setString(PULSE, "");
        }

        int temp = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (temp != IAirNodeDataHandler.NO_DATA) {
            // Offset encoding in hundredths: raw 6500 gives 65.00 - 40 = 25.0 ℃, and raw 0 gives
            // -40 ℃.
            double t = (temp / 100.0) - 40;
            params.setDouble(TEMP, t);
        } else {
            params.setString(TEMP, "");
        }

        int humi = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (humi != IAirNodeDataHandler.NO_DATA) {
            // Hundredths of a percent: raw 5000 gives 50.0 %.
            double h = (humi / 100.0);
            params.setDouble(HUMID, h);
        } else {
            params.setString(HUMID, "");
        }

        int co2 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (co2 != IAirNodeDataHandler.NO_DATA) {
            // Co2DataHandler.CO2 is the same key "CO2" as this class's own constant, so the value
            // lands on the same port.
            params.setInt(Co2DataHandler.CO2, co2 );
        } else {
            params.setString(Co2DataHandler.CO2, "");
        }

        int adc1 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (adc1 != IAirNodeDataHandler.NO_DATA) {
            // Stored as raw integers; unlike BatteryAiDataHandler there is no 0.001 scaling, so
            // AI1 here is in mV while there it is in V.
            params.setInt(AI1, adc1);
        } else {
            params.setString(AI1, "");
        }

        int adc2 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (adc2 != IAirNodeDataHandler.NO_DATA) {
            params.setInt(AI2, adc2 );
        } else {
            params.setString(AI2, "");
        }

        int adc3 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (adc3 != IAirNodeDataHandler.NO_DATA) {
            params.setInt(AI3, adc3 );
        } else {
            params.setString(AI3, "");
        }

        int adc4 = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (adc4 != IAirNodeDataHandler.NO_DATA) {
            params.setInt(AI4, adc4);
        } else {
            params.setString(AI4, "");
        }
        return index;
    }
}
