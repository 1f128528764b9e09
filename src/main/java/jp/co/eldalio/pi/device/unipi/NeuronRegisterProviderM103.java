/*
 * Adds eight unit 2 digital inputs and eight relays to S103's unit 1 pins, and two pairs to S103's
 * intervals.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron M103のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderM103 extends NeuronRegisterProviderS103 {
	private static final int UNIT = 2;
	private static final int DI_NUM = 8;
	private static final int RO_NUM = 8;

	private List<int[]> address;

	public NeuronRegisterProviderM103() {
		// DI2.1..DI2.8 get coil 8..15, debounce 1010..1017 and counters 3, 5, .., 17; the relays
		// take coil 0..7.
		registerDIPins(DI_NUM, UNIT, 1, 0, RO_NUM, 1010, 3);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderS103#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Appends to S103's cached list on the first call only.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{100, 118});
			address.add(new int[]{1100, 1116});
		}
		return address;
	}
}
