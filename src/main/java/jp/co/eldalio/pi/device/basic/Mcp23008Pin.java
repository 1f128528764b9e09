/*
 * Defines the eight pins of the MCP23008 as shared constants. Each is built once, when the class
 * loads, with an address from 0 to 7 and the name "MCP23008-" plus that address. ALL collects them
 * in order.
 */
package jp.co.eldalio.pi.device.basic;

import jp.co.eldalio.pi.device.Pin;
import jp.co.eldalio.pi.device.PinImpl;

/**
 * MC23008 PIN
 * 
 *
 */
public class Mcp23008Pin {

    public static final Pin GPIO_00 = createDigitalPin(0, "MCP23008-0");
    public static final Pin GPIO_01 = createDigitalPin(1, "MCP23008-1");
    public static final Pin GPIO_02 = createDigitalPin(2, "MCP23008-2");
    public static final Pin GPIO_03 = createDigitalPin(3, "MCP23008-3");
    public static final Pin GPIO_04 = createDigitalPin(4, "MCP23008-4");
    public static final Pin GPIO_05 = createDigitalPin(5, "MCP23008-5");
    public static final Pin GPIO_06 = createDigitalPin(6, "MCP23008-6");
    public static final Pin GPIO_07 = createDigitalPin(7, "MCP23008-7");

    /**
     * Kept in address order, so ALL[i] has address i; for example, ALL[3] is GPIO_03 with address
     * 3.
     */
    public static Pin[] ALL = {
            GPIO_00, GPIO_01, GPIO_02, GPIO_03,
            GPIO_04, GPIO_05, GPIO_06, GPIO_07
    };

    /**
     * デジタルポートの生成
     * 
     * @param address アドレス
     * @param name ポート名
     * @return PinImpl
     */
    private static Pin createDigitalPin(final int address, final String name) {
        return new PinImpl(address, name);
    }

}
