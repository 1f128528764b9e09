package jp.co.eldalio.pi.device.unipi;

public enum NeuronAnalogMode {
	/**
	 * Analog input OFF
	 */
	Off(0),

	/**
	 * 0-10V voltage analog input
	 */
	Voltage_10(1),

	/**
	 * 0-2.5V voltage analog input
	 */
	Voltage_25(2),

	/**
	 * 0/4-20mA current analog input
	 */
	Current_20(3),

	/**
	 * 0-1960Ω resistane analog input
	 */
	Registance_1960(4),

	/**
	 * 0-100kΩ resistance analog input
	 */
	Registance_100k(5);


	/**
	 * Mode number sent to the device, held explicitly so that reordering the constants does not
	 * change it.
	 */
	private int val;

	private NeuronAnalogMode(int val) {
		this.val = val;
	}

	public int getModeValue() {
		return val;
	}

}
