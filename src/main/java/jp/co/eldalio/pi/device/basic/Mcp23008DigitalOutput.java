/*
 * Pi4J digital output that, when built by an Mcp23008DigitalOutputProvider, forwards each state
 * change to that provider with the pin address before the base class records it. With any other
 * provider, it behaves as a plain DigitalOutputBase.
 */
package jp.co.eldalio.pi.device.basic;

import com.pi4j.context.Context;
import com.pi4j.exception.InitializeException;
import com.pi4j.io.exception.IOException;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalOutputBase;
import com.pi4j.io.gpio.digital.DigitalOutputConfig;
import com.pi4j.io.gpio.digital.DigitalOutputProvider;
import com.pi4j.io.gpio.digital.DigitalState;

public class Mcp23008DigitalOutput extends DigitalOutputBase implements DigitalOutput {

	private Mcp23008DigitalOutputProvider mcp23008GpioProvider;

	private int pinAddress;

	public Mcp23008DigitalOutput(DigitalOutputProvider provider, DigitalOutputConfig config) {
		super(provider, config);
		if (provider instanceof Mcp23008DigitalOutputProvider) {
			this.mcp23008GpioProvider = (Mcp23008DigitalOutputProvider) provider;
		}
	}

	@Override
	public DigitalOutput initialize(Context context) throws InitializeException {
		super.initialize(context);
		return this;
	}

	@Override
	public DigitalOutput state(DigitalState state) throws IOException {
		if (this.mcp23008GpioProvider != null) {
			// The provider is called first, so if it throws, the base state is not updated.
			mcp23008GpioProvider.setState(getAddress().intValue(), state);
		}
		return super.state(state);
	}
}
