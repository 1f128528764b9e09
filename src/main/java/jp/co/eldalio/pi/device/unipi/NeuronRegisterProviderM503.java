/*
 * Adds unit 2 DI, RO, AO and AI pins to S103's, plus two interval pairs; L503 and L513 extend this
 * class.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.List;

/**
 * Neuron M503のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderM503 extends NeuronRegisterProviderS103{
	private static final int UNIT = 2;
	private static final int DI_NUM = 6;
	private static final int RO_NUM = 5;
	private static final int AO_NUM = 4;
	private static final int AI_NUM = 4;

	private List<int[]> address;

	public NeuronRegisterProviderM503() {
		// The six inputs get coil 4..9, debounce 1010..1015 and counters 16, 18, .., 26.
		registerDIPins(DI_NUM, UNIT, 1, 0, 4, 1010, 16);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
		registerAOPins(AO_NUM, UNIT, 1, 2);
		// Unit 2 spaces AI two apart: regs 6, 8, 10, 12 with aimode 1019..1022, while AO2.1..AO2.4
		// sit at regs 2..5.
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
			address.add(new int[]{100, 127});
			address.add(new int[]{1100, 1115});
		}
		return address;
	}
}
