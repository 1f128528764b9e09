/*
 * Predefined Pin constants for Raspberry Pi GPIO lines in BCM numbering; each is named BCM_ plus a
 * two-digit number that is also its address. The class holds only these static fields.
 */
package jp.co.eldalio.pi.device;

public class RaspiPin {

	/**
	 * Covers BCM 4 through 13 and 16 through 27; numbers 0 to 3, 14 and 15 have no constant here.
	 */
	public static final Pin BCM_04 = new PinImpl(4, "BCM_04");
	public static final Pin BCM_05 = new PinImpl(5, "BCM_05");
	public static final Pin BCM_06 = new PinImpl(6, "BCM_06");
	public static final Pin BCM_07 = new PinImpl(7, "BCM_07");
	public static final Pin BCM_08 = new PinImpl(8, "BCM_08");
	public static final Pin BCM_09 = new PinImpl(9, "BCM_09");
	public static final Pin BCM_10 = new PinImpl(10, "BCM_10");
	public static final Pin BCM_11 = new PinImpl(11, "BCM_11");
	public static final Pin BCM_12 = new PinImpl(12, "BCM_12");
	public static final Pin BCM_13 = new PinImpl(13, "BCM_13");

	public static final Pin BCM_16 = new PinImpl(16, "BCM_16");
	public static final Pin BCM_17 = new PinImpl(17, "BCM_17");
	public static final Pin BCM_18 = new PinImpl(18, "BCM_18");
	public static final Pin BCM_19 = new PinImpl(19, "BCM_19");
	public static final Pin BCM_20 = new PinImpl(20, "BCM_20");
	public static final Pin BCM_21 = new PinImpl(21, "BCM_21");
	public static final Pin BCM_22 = new PinImpl(22, "BCM_22");
	public static final Pin BCM_23 = new PinImpl(23, "BCM_23");
	public static final Pin BCM_24 = new PinImpl(24, "BCM_24");
	public static final Pin BCM_25 = new PinImpl(25, "BCM_25");
	public static final Pin BCM_26 = new PinImpl(26, "BCM_26");
	public static final Pin BCM_27 = new PinImpl(27, "BCM_27");
}
