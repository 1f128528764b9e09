/*
 * Turns any int into one of sixteen points by its place in the constant order, wrapping values
 * outside 0 to 15.
 */
package jp.co.eldalio.uecs.core.util;

/**
 * 16方位。北を0として時計回り。
 */
public enum Direction {

    N, NNE, NE, ENE, E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW;

    /**
     * 値に対応する方位を返します。
     * @param value 方位値。0-15の範囲外は16で割った余りとする。
     * @return 方位
     */
    public static Direction get(int value) {
        // -1 gives NNW and 16 gives N.
        return values()[Math.floorMod(value, 16)];
    }
}
