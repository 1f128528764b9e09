/*
 * Value holder whose two strings are fixed at construction and returned unchanged; null is
 * accepted for either.
 */
package jp.co.eldalio.pi.device.air;

/**
 * Name and unit of one value a data handler produces; immutable.
 */
public class AirDataTag {
	private final String name;
	private final String unit;

	public AirDataTag(String name, String unit) {
		this.name = name;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}
}
