/*
 * Extends M503 with 14 unit 3 digital inputs, 14 relays and two more interval pairs.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron L503のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderL503 extends NeuronRegisterProviderM503 {
	private static final int UNIT = 3;
	private static final int DI_NUM = 14;
	private static final int RO_NUM = 14;

	private List<int[]> address;

	public NeuronRegisterProviderL503() {
		// DI coils start after the relays: DI3.1..DI3.14 get coil 14..27, debounce 1010..1023 and
		// counters 3, 5, .., 29.
		registerDIPins(DI_NUM, UNIT, 1, 0, RO_NUM, 1010, 3);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderM503#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Appends to the same list M503 caches, only on the first call.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{200, 230});
			address.add(new int[]{1200, 1226});
		}
		return address;
	}
}
