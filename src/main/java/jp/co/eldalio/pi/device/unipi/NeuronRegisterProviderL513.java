/*
 * Repeats M503's unit 2 layout as unit 3 on top of it. The provider then holds S103's unit 1 pins
 * plus DI, RO, AO and AI pins for units 2 and 3.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron L513のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderL513 extends NeuronRegisterProviderM503 {
	private static final int UNIT = 3;
	private static final int DI_NUM = 6;
	private static final int RO_NUM = 5;
	private static final int AO_NUM = 4;
	private static final int AI_NUM = 4;

	private List<int[]> address;

	public NeuronRegisterProviderL513() {
		// DI3.1..DI3.6 get coil 4..9, debounce 1010..1015 and counters 16, 18, .., 26.
		registerDIPins(DI_NUM, UNIT, 1, 0, 4, 1010, 16);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
		registerAOPins(AO_NUM, UNIT, 1, 2);
		// Unit 3 triggers the two-step AI spacing: AI3.1..AI3.4 sit at regs 6, 8, 10, 12 with
		// aimode 1019..1022.
		registerAIPins(AI_NUM, UNIT, 1, 6, 1019);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProviderM503#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Extends M503's cached list in place, once.
		if (address == null) {
			address = super.getRegisterIntervals();
			address.add(new int[]{200, 227});
			address.add(new int[]{1200, 1223});
		}
		return address;
	}
}
