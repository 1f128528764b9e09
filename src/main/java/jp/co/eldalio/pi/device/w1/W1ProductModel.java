/*
 * Maps 1-Wire family-code bytes to product models and back, caching each code as a two-digit
 * uppercase hex string. Four models share 0x26, so getModel(0x26) always returns MAXIM_DS2438 and
 * the other three are reachable only by name. Unknown codes return null.
 */
package jp.co.eldalio.pi.device.w1;

/**
 * 1-Wireデバイス型番
 */
public enum W1ProductModel {

    MAXIM_DS18S20((byte) 0x10),

    MAXIM_DS1822((byte) 0x20),

    MAXIM_DS18B20((byte) 0x28),

    MAXIM_DS1825((byte) 0x3B),

    MAXIM_DS2438((byte) 0x26),

    UNICA_U1WTVD((byte) 0x26),

    UNICA_U1WTVSL((byte) 0x26),

    UNICA_U1WTA((byte) 0x26);

    private byte modelId;

    private String modelIdStr;

    W1ProductModel(byte modelId) {
        this.modelId = modelId;
        // Formatted once per constant; for example, 0x3B gives "3B".
        modelIdStr = String.format("%02X", modelId);
    }

    public byte getModelID() {
        return modelId;
    }

    public String getModelIDString() {
        return modelIdStr;
    }

    public static W1ProductModel getModel(byte modelId) {
        switch (modelId) {
        case 0x10:
            return MAXIM_DS18S20;
        case 0x20:
            return MAXIM_DS1822;
        case 0x28:
            return MAXIM_DS18B20;
        case 0x3B:
            return MAXIM_DS1825;
        case 0x26:
            return MAXIM_DS2438;
        default:
            return null;
        }
    }
}
