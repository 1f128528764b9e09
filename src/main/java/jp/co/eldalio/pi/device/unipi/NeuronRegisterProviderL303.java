/*
 * Adds unit 3 digital inputs in two runs, DI3.1–DI3.16 and DI3.17–DI3.30, on top of M303's pins,
 * and extends M303's interval list.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron L303のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderL303 extends NeuronRegisterProviderM303 {
	private static final int UNIT = 3;
	private static final int DI1_NUM = 16;
	private static final int DI2_NUM = 14;
	private static final int CNT1_NUM = DI1_NUM;
	private static final int CNT2_NUM = DI2_NUM;

	private List<int[]> address;

	public NeuronRegisterProviderL303() {
		registerDIPins(DI1_NUM, UNIT, 1, 0, 0, 1010, 3);
		// The second run continues the first: coil from 16, debounce from 1026, counter from
		// 3+16*2 = 35, so DI3.17 gets 16, 1026 and 35.
		registerDIPins(DI2_NUM, UNIT, 17, 1, CNT1_NUM, 1026, 3+CNT1_NUM*2);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderM303#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Built on the first call by appending to the list the parent caches.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{200, 262});
			address.add(new int[]{1200, 1239});
		}
		return address;
	}
}
