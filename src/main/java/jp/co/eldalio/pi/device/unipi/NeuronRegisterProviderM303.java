/*
 * Adds thirty unit 2 digital inputs, in two runs, to S103's pins; no relay outputs are registered
 * at this level.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron M303のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderM303 extends NeuronRegisterProviderS103 {
	private static final int UNIT = 2;
	private static final int DI1_NUM = 16;
	private static final int DI2_NUM = 14;
	private List<int[]> address;

	public NeuronRegisterProviderM303() {
		registerDIPins(DI1_NUM, UNIT, 1, 0, 0, 1010, 3);
		// The second run carries on from the first: DI2.17 gets coil 16, debounce 1026 and counter
		// 3+16*2 = 35.
		registerDIPins(DI2_NUM, UNIT, 17, 1, DI1_NUM, 1026, 3+DI1_NUM*2);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderS103#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Appends once to S103's cached list.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{100, 158});
			address.add(new int[]{1100, 1139});
		}
		return address;
	}
}
