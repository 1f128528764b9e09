/*
 * Adds unit 3 pins DI3.1–DI3.16 and RO3.1–RO3.14 after the 44 inherited from M203 and S103. These
 * take indexes 44..73, and the class appends two interval pairs to the inherited list.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron L203のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderL203 extends NeuronRegisterProviderM203 {
	private static final int UNIT = 3;
	private static final int DI_NUM = 16;
	private static final int RO_NUM = 14;

	private List<int[]> address;

	public NeuronRegisterProviderL203() {
		registerDIPins(DI_NUM, UNIT, 1, 0, RO_NUM, 1010, 3);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderM203#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Super returns the list the parent caches, so these pairs are appended to that same list
		// object, once.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{200, 234});
			address.add(new int[]{1200, 1228});
		}
		return address;
	}
}
