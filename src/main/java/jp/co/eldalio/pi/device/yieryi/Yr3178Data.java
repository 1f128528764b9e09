/*
 * Mutable holder for one end-device reading, with an address, four measured values and a toString
 * used for logging.
 */
package jp.co.eldalio.pi.device.yieryi;

/**
 * One reading of an end device. The property names and types match Yr3178EndDevice, so
 * BeanUtils.copyProperties carries them over.
 */
public class Yr3178Data {

	/**
	 * アドレス
	 */
	private int address;

	/**
	 * The measured values are boxed, so a value that was never set stays null, while the primitive
	 * address reads 0.
	 */
	private Float temperature;
	/**
	 * Humidity is held as a whole number, unlike the other three readings, which are floats.
	 */
	private Short humidity;
	private Float ec;
	private Float ph;

	public int getAddress() {
		return address;
	}
	public void setAddress(int address) {
		this.address = address;
	}
	public Float getTemperature() {
		return temperature;
	}
	public void setTemperature(Float temperature) {
		this.temperature = temperature;
	}
	public Short getHumidity() {
		return humidity;
	}
	public void setHumidity(Short humidity) {
		this.humidity = humidity;
	}
	public Float getEc() {
		return ec;
	}
	public void setEc(Float ec) {
		this.ec = ec;
	}
	public Float getPh() {
		return ph;
	}
	public void setPh(Float ph) {
		this.ph = ph;
	}

	@Override
	public String toString() {
		// Prints every field, showing "null" for any reading that was not set.
		return "Yr3178Data [address=" + address + ", temperature=" + temperature
				+ ", humidity=" + humidity + ", ec=" + ec + ", ph=" + ph + "]";
	}
}
