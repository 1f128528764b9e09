/*
 * Adds unit 3 pins DI3.1–DI3.16 and RO3.1–RO3.14 to M523's pins, and two pairs to its intervals.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron L523のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderL523 extends NeuronRegisterProviderM523 {
	private static final int UNIT = 3;
	private static final int DI_NUM = 16;
	private static final int RO_NUM = 14;

	private List<int[]> address;

	public NeuronRegisterProviderL523() {
		// DI coils start at RO_NUM, so DI3.1 gets coil 14 while RO3.1 gets coil 0.
		registerDIPins(DI_NUM, UNIT, 1, 0, RO_NUM, 1010, 3);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderM523#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Appended once to the list M523 caches.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{200, 234});
			address.add(new int[]{1210, 1225});
		}
		return address;
	}
}
