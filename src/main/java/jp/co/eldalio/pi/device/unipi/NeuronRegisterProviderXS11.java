/*
 * Defines a standalone unit 1 layout of 12 digital inputs and 13 relays with its own two interval
 * pairs; it inherits no other pins.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.ArrayList;
import java.util.List;

/**
 * Neuron XS11のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderXS11 extends NeuronRegisterProvider {
	private static final int UNIT = 1;
	private static final int DI_NUM = 12;
	private static final int RO1_NUM = 13;

	private List<int[]> address;

	public NeuronRegisterProviderXS11() {
		// DI1.1..DI1.12 get coil 13..24, debounce 1010..1021 and counters 3, 5, .., 25; the relays
		// take coil 0..12.
		registerDIPins(DI_NUM, UNIT, 1, 0, RO1_NUM, 1010, 3);
		registerROPins(RO1_NUM, UNIT, 1, 1, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProvider#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Built once and returned as the same list on later calls.
		if (address == null) {
			address = new ArrayList<int[]>();
			address.add(new int[]{0, 31});
			address.add(new int[]{1000, 1021});
		}
		return address;
	}
}
