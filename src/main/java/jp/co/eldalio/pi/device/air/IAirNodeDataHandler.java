/*
 * Contract for decoding one payload block into params.
 */
package jp.co.eldalio.pi.device.air;

public interface IAirNodeDataHandler {
    int NO_DATA = 0xFFFF;

    /**
     * Big-endian; masking keeps bytes unsigned, so FF FF gives 65535, NO_DATA.
     */
    static int toUInt(byte hb, byte lb) {
        int high = (0xFF & hb);
        int low = (0xFF & lb);

        return (high << 8) | low;
    }

    AirDataTag[] getDataTags();

    int parse(AirParams params, byte[] payload, int index);
}
