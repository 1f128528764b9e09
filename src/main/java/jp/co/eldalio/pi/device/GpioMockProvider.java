/*
 * GPIO provider that only keeps the name given to its constructor; create returns null for every
 * configuration, so it makes no IO.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.config.Config;
import com.pi4j.io.IO;
import com.pi4j.io.gpio.GpioProviderBase;

/**
 * GPIOデバイスのモックです。
 * 
 */
public class GpioMockProvider extends GpioProviderBase {

	private String name;

	public GpioMockProvider(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public IO create(final Config config) {
		return null;
	}

}
