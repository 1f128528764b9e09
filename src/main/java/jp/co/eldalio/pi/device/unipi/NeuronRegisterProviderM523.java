/*
 * Adds unit 2 DI, RO, AO and AI pins to S103's, plus two interval pairs; L523 and L533 extend this
 * class.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron M523のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderM523 extends NeuronRegisterProviderS103 {
	private static final int UNIT = 2;
	private static final int DI_NUM = 4;
	private static final int RO_NUM = 5;
	private static final int AO_NUM = 4;
	private static final int AI_NUM = 4;

	private List<int[]> address;

	public NeuronRegisterProviderM523() {
		// The four inputs get coil 5..8 (starting at RO_NUM), debounce 1010..1013 and counters 16,
		// 18, 20, 22.
		registerDIPins(DI_NUM, UNIT, 1, 0, RO_NUM, 1010, 16);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
		registerAOPins(AO_NUM, UNIT, 1, 2);
		// AI regs are 6, 8, 10, 12 because unit 2 uses the two-step spacing.
		registerAIPins(AI_NUM, UNIT, 1, 6, 1019);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderS103#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Appends to S103's cached list once.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{100, 123});
			address.add(new int[]{1100, 1113});
		}
		return address;
	}
}
