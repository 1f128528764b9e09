/*
 * Describes one device data item: its number, access mode, display name, unit and number of
 * decimal places.
 */
package jp.co.eldalio.pi.device.cemco;

public class PceMetadata {
    /**
     * Access modes accepted in the rw argument and returned by getRW.
     */
    public static final int RW = 0;
    public static final int R = 1;
    public static final int W = 2;
    private int dno;
    /**
     * Decimal places. PceWriteCommand multiplies a value by ten to this power before encoding it.
     */
    private int precision;
    private String name;
    private String unit;
    private int rw;

    public PceMetadata(int dno, int rw, String name, String unit, int precision) {
        this.dno = dno;
        this.name = name;
        this.unit = unit;
        this.precision = precision;
        this.rw = rw;
    }

    public int getDno() {
        return dno;
    }

    public int getPrecision() {
        return precision;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public int getRW() {
        return rw;
    }
}
