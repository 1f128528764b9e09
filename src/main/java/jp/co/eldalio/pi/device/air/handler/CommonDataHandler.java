/*
 * Decodes the RSSI and sense-interval fields present in every dataset.
 */
package jp.co.eldalio.pi.device.air.handler;

import jp.co.eldalio.pi.device.air.AirDataTag;
import jp.co.eldalio.pi.device.air.AirParams;
import jp.co.eldalio.pi.device.air.IAirNodeDataHandler;
import jp.co.eldalio.pi.util.BytesUtils;

/**
 * 通信RSSI＋センス間隔設定
 *
 　通信RSSI：先頭４バイト（16進数アスキー）
 　センス間隔設定：２バイト　　　　0xFFFFの場合「データなし」
 */
public class CommonDataHandler implements IAirNodeDataHandler {
    public static final String TAG_RSSI = "RSSI"; //通信ＲＳＳＩ
    public static final String TAG_INTERVAL = "INTERVAL"; //センス間隔設定

    private static final AirDataTag[] tags = new AirDataTag[]{
            new AirDataTag(TAG_RSSI, "dBm"),
    };

    @Override
    public AirDataTag[] getDataTags() {
        return tags;
    }

    @Override
    public int parse(AirParams params, byte[] payload, int index) { //ＲＳＳＩ＝４バイト　16進数アスキー
        // Reads RSSI from absolute offset 0, not from index, as four ASCII hex digits; the XOR
        // sets the upper 16 bits, so "FFC4" = 65476 becomes -60.
        int rssi = Integer.parseInt(BytesUtils.toString(payload, 0, 4, "us-ascii"), 16) ^ 0xFFFF0000;
        params.setInt(TAG_RSSI, rssi);

        // Only these two bytes advance index, so this handler takes two bytes of the chain;
        // INTERVAL has no tag and so gets no port.
        int interval = IAirNodeDataHandler.toUInt(payload[index++], payload[index++]);
        if (interval != IAirNodeDataHandler.NO_DATA) {
            params.setInt(TAG_INTERVAL, interval);
        } else {
            params.setString(TAG_INTERVAL, "");
        }

        return index;
    }
}
