/*
 * Adds 28 unit 3 relay outputs on top of M403's, in two runs: RO3.1–RO3.16 on reg 0 and
 * RO3.17–RO3.28 on reg 1.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron L403のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderL403 extends NeuronRegisterProviderM403 {
	private static final int UNIT = 3;
	private static final int RO1_NUM = 16;
	private static final int RO2_NUM = 12;

	private List<int[]> address;

	public NeuronRegisterProviderL403() {
		registerROPins(RO1_NUM, UNIT, 1, 0, 0);
		// Coil numbering continues from 16, so RO3.17 gets coil 16 and RO3.28 coil 27.
		registerROPins(RO2_NUM, UNIT, 17, 1, RO1_NUM);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderM403#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Appended once to M403's cached list.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{200, 202});
			address.add(new int[]{1200, 1209});
		}
		return address;
	}
}
