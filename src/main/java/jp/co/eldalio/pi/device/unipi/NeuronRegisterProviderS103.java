/*
 * Defines the unit 1 pin set (4 DI, 4 DO, 4 LED, 1 AO, 1 AI) and the first two interval pairs. The
 * M and L providers extend it, so these pins take indexes 0..13 there.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.ArrayList;
import java.util.List;

/**
 * Neuron S103のRegitster定義を行います。
 *
 */
public class NeuronRegisterProviderS103 extends NeuronRegisterProvider{
	private static final int UNIT = 1;
	private static final int DI_NUM = 4;
	private static final int DO_NUM = 4;
	private static final int LED_NUM = 4;
	private static final int AO_NUM = 1;
	private static final int AI_NUM = 1;

	private List<int[]> address;

	public NeuronRegisterProviderS103() {
		//まずDIを定義する。
		registerDIPins(DI_NUM, UNIT, 1, 0, DI_NUM, 1010, 2*DI_NUM);

		// DO1.1..DO1.4 share reg 1 and take coil 0..3, below the inputs' coil 4..7 and counters
		// 8..14.
		registerDOPins(4, UNIT, 1, 1, 0);
		registerLEDPins(4, UNIT, 1, 20, 8);
		registerAOPins(1, UNIT, 1, 2);
		// Unit 1 keeps the single AI at reg 3, with aimode 1024.
		registerAIPins(1, UNIT, 1, 3, 1024);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.unipi.NeuronRegisterProvider#getRegisterIntervals()
	 */
	@Override
	public List<int[]> getRegisterIntervals() {
		// Creates the base list that subclasses receive from super and append to.
		if (address == null) {
			address = new ArrayList<int[]>();
			address.add(new int[]{0, 20});
			address.add(new int[]{1000, 1031});
		}
		return address;
	}
}
