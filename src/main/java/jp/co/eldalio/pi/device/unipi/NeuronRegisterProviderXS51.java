/*
 * Defines a standalone unit 1 layout with 4 DI, 5 RO, 4 AO and 4 AI, and its own interval pairs.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.ArrayList;
import java.util.List;

/**
 * Neuron XS51のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderXS51 extends NeuronRegisterProvider{
	private static final int UNIT = 1;
	private static final int DI_NUM = 4;
	private static final int RO_NUM = 5;
	private static final int AO_NUM = 4;
	private static final int AI_NUM = 4;

	private List<int[]> address;

	public NeuronRegisterProviderXS51() {
		// The inputs get coil 4..7, debounce 1010..1013 and counters 15, 17, 19, 21.
		registerDIPins(DI_NUM, UNIT, 1, 0, 4, 1010, 15);
		registerROPins(RO_NUM, UNIT, 1, 1, 0);
		registerAOPins(AO_NUM, UNIT, 1, 2);
		// Unit 1 keeps AI registers adjacent: AI1.1..AI1.4 sit at regs 6..9 with aimode
		// 1019..1022.
		registerAIPins(AI_NUM, UNIT, 1, 6, 1019);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProvider#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Built once; later calls return the same list.
		if (address == null) {
			address = new ArrayList<int[]>();
			address.add(new int[]{0, 27});
			address.add(new int[]{1000, 1013});
		}
		return address;
	}
}
