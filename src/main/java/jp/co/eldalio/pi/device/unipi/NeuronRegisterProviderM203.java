/*
 * Extends S103 with unit 2 pins DI2.1–DI2.16 and RO2.1–RO2.14 and two more interval pairs; L203
 * builds on this class.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron M203のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderM203 extends NeuronRegisterProviderS103{
	private static final int UNIT = 2;
	private static final int DI_NUM = 16;
	private static final int CNT_NUM = DI_NUM;
	private static final int RO_NUM = 14;

	private List<int[]> address;

	public NeuronRegisterProviderM203() {
		// DI coils start at 14, after the relays' 0..13, and counters step by two from 3 to 33.
		registerDIPins(DI_NUM, UNIT, 1, 0, RO_NUM, 1010, 3);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderS103#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Adds to S103's cached list once; L203 then appends to that same list.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{100, 134});
			address.add(new int[]{1100, 1128});
		}
		return address;
	}
}
