/*
 * Pin that returns the address number and name passed to its constructor; neither value is
 * checked.
 */
package jp.co.eldalio.pi.device;

public class PinImpl implements Pin {

	private int pin;

	private String name;

	public PinImpl(int pinId, String name) {
		pin = pinId;
		this.name = name;
	}

	@Override
	public int getAddress() {
		return pin;
	}

	@Override
	public String getName() {
		return name;
	}
}
