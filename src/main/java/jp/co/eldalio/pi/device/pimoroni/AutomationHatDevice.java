/*
 * Exposes three digital inputs, three digital outputs and three relays as named Pi4J-backed data
 * ports, plus the ports of an ADC device, and mirrors port values and node status on LEDs driven
 * by an Sn3218Device. The constructor builds every port and attaches an LedHandler to each GPIO
 * port. Provisioning methods create Pi4J pins on demand and record them in provisionedMap under
 * the pin name, which the lookup and unprovision methods read. onInit must run before any
 * provisioning call, because that is where provisionedMap is created.
 */
package jp.co.eldalio.pi.device.pimoroni;

import com.pi4j.context.Context;
import com.pi4j.io.IO;
import com.pi4j.io.gpio.Gpio;
import com.pi4j.io.gpio.analog.AnalogInput;
import com.pi4j.io.gpio.analog.AnalogOutput;
import com.pi4j.io.gpio.digital.DigitalInput;
import com.pi4j.io.gpio.digital.DigitalInputConfig;
import com.pi4j.io.gpio.digital.DigitalInputConfigBuilder;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalOutputConfig;
import com.pi4j.io.gpio.digital.DigitalOutputConfigBuilder;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.gpio.digital.PullResistance;
import com.pi4j.io.pwm.Pwm;
import com.pi4j.io.pwm.PwmConfig;
import com.pi4j.io.pwm.PwmConfigBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.GpioDeviceBase;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.Pin;
import jp.co.eldalio.pi.device.RaspiPin;
import jp.co.eldalio.pi.device.adc.Ads1x15Device;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.IUecsNodeListener;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutomationHatDevice extends GpioDeviceBase {

	private static final Pin[] DI_PINS = { RaspiPin.BCM_26, RaspiPin.BCM_20, RaspiPin.BCM_21	};
	private static final Pin[] D0_PINS = { RaspiPin.BCM_05, RaspiPin.BCM_12, RaspiPin.BCM_06 };
	private static final Pin[] RELAY_PINS = { RaspiPin.BCM_13, RaspiPin.BCM_19, RaspiPin.BCM_16 };
	/**
	 * Maps port id to pin, filled in the order INPUT1-3, OUTPUT1-3, RELAY1-3; the constructor
	 * relies on this order when it hands out LED channels.
	 */
	private static Map<String, Pin> pinMap = new LinkedHashMap<>();
	/**
	 * Reverse lookup from pin name to port id; a pin listed twice would keep only its last port
	 * id.
	 */
	private static Map<String, String> portIdMap = new HashMap<>();
	static {
		// Ids are numbered from 1 within each group, so BCM_20 becomes INPUT2 and BCM_19 becomes
		// RELAY2.
		String name = null;
		int no = 1;
		for (Pin pin : DI_PINS) {
			name = String.format("INPUT%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		no = 1;
		for (Pin pin : D0_PINS) {
			name = String.format("OUTPUT%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		no = 1;
		for (Pin pin : RELAY_PINS) {
			name = String.format("RELAY%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
	}

	private static Log LOGGER = LogFactory.getLog(AutomationHatDevice.class);

	/**
	 * Lights channel on when the port value is null or 1, and channel off otherwise; off is -1
	 * when the port has only one LED. Each change writes LED_PWM_MAX or 0, then calls update(),
	 * and exceptions are logged rather than thrown.
	 */
	private class LedHandler implements IDataPortListener {
		int on;
		int off;

		LedHandler(int on) {
			this(on, -1);
		}

		LedHandler(int on, int off) {
			this.on = on;
			this.off = off;
		}

		@Override
		public void portDataUpdated(IDataPort port) {
			try {
				if (port.getValue() == null || port.getValue().intValue() == 1) {
					ledDevice.setPWM(on, LED_PWM_MAX);
					if (off > -1) {
						ledDevice.setPWM(off, 0);
					}
				} else {
					if (off > -1) {
						ledDevice.setPWM(off, LED_PWM_MAX);
					}
					ledDevice.setPWM(on, 0);
				}
				ledDevice.update();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Node start and stop turn the warning LED off, and a status change lights it when any bit of
	 * 0x7FF00000 is set. Exceptions are swallowed, so LED failures never reach the node.
	 */
	private class NodeWarnHandler implements IUecsNodeListener {

		@Override
		public void nodeStarted(IUecsNode node) {
			try {
				ledDevice.setPWM(LED_WARN, 0);
				ledDevice.update();
			} catch (Exception e) {
			}
		}

		@Override
		public void nodeStopped(IUecsNode node) {
			try {
				ledDevice.setPWM(LED_WARN, 0);
				ledDevice.update();
			} catch (Exception e) {
			}
		}

		@Override
		public void handleNodeException(IUecsNode node, Exception e) {
		}

		@Override
		public void nodeStatusChanged(IUecsNode node) {
			try {
				if ((node.getStatus() & 0x7FF00000) != 0) {
					ledDevice.setPWM(LED_WARN, LED_PWM_MAX);
				} else {
					ledDevice.setPWM(LED_WARN, 0);
				}
				ledDevice.update();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Brightness written for a lit LED, where 0 turns a channel off; the three constants below are
	 * Sn3218 channel numbers.
	 */
	private static final int LED_PWM_MAX = 4;
	private static final int LED_WARN = 15;
	private static final int LED_COMMS = 16;
	private static final int LED_POWER = 17;

	private Ads1x15Device adcDevice;
	private Sn3218Device ledDevice;
	private Map<String, IO> provisionedMap;

	/**
	 * ADC ports are added first, then the GPIO ports in pinMap order, and each port's type is
	 * stored as PortType-<id> in the device config.
	 */
	public AutomationHatDevice(Long deviceId) {
		super(deviceId);

		MapParams gpioConfig = getConfig();

		// 状態監視
		SysRuntime.getNode().addListener(new NodeWarnHandler());

		adcDevice = new Ads1x15Device(0L);
		MapParams adcConfig = adcDevice.getConfig();
		adcConfig.setInt("AdcChannel", 3);
		adcConfig.setString("AdcValueType", "VOLT");
		adcConfig.setDouble("AdcVoltMax", 32.0853);
		adcDevice.setNode(SysRuntime.getNode());
		adcDevice.init();
		adcDevice.getDataPorts().forEach(p -> {
			gpioConfig.setInt("PortType-" + p.getPortId(), p.getType());
			addPort(p);
		});

		ledDevice = new Sn3218Device(0L);
		// Resulting channels: INPUT1-3 on 14, 13, 12; OUTPUT1-3 on 3, 4, 5; RELAY1-3 on the pairs
		// 6/7, 8/9, 10/11, because the two relayLed++ arguments are evaluated left to right.
		int diLed = 14;
		int doLed = 3;
		int relayLed = 6;
		for (Map.Entry<String, Pin> entry : pinMap.entrySet()) {
			IDataPort port;
			String name = entry.getKey().toString();
			port = null;
			if (name.startsWith("I")) {
				port = new DataPortImpl(name, 20481);
				port.addListener(new LedHandler(diLed--));
			} else if (name.startsWith("O")) {
				port = new DataPortImpl(name, 32769);
				port.addListener(new LedHandler(doLed++));
			} else if (name.startsWith("R")) {
				port = new DataPortImpl(name, 32769);
				port.addListener(new LedHandler(relayLed++, relayLed++));
			}
			gpioConfig.setInt("PortType-" + name, port.getType());
			addPort(port);
		}
		ledDevice.setNode(SysRuntime.getNode());
		ledDevice.init();
	}

	/**
	 * isProvisioned, getProvisionedGpio and the provision methods all dereference this map, so it
	 * is created before super.onInit().
	 */
	@Override
	protected void onInit() throws Exception {
		provisionedMap = Collections.synchronizedMap(new HashMap<>());
		super.onInit();
	}

	@Override
	protected void onStart() throws Exception {
		ledDevice.start();
		ledDevice.setPWM(LED_POWER, LED_PWM_MAX);	// 電源LED点灯
		adcDevice.start();
		super.onStart();
	}

	@Override
	protected void onStop() throws Exception {
		adcDevice.stop();
		ledDevice.stop();
		super.onStop();
	}

	/**
	 * Returns null for any id not in pinMap.
	 */
	@Override
	public Pin getPin(String portId) {
		return pinMap.get(portId);
	}

	@Override
	public String getPortId(String pinName) {
		return portIdMap.get(pinName);
	}

	@Override
	public boolean isProvisioned(Pin pin) {
		return provisionedMap.containsKey(pin.getName());
	}

	@Override
	public IO getProvisionedGpio(Pin pin) {
		return provisionedMap.get(pin.getName());
	}

	@Override
	public DigitalInput provisionDigitalInputPin(Pin pin, PullResistance resistance, long debounce) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("pin=" + pin.getName() + ", resistance=" + resistance.getName() + ", debounce(ms)=" + debounce);
		}
		Context context = getPi4jContext();
		DigitalInput din = context.create(DigitalInput.newConfigBuilder(context)
				.id(pin.getName())
				.name(pin.getName())
				.address(pin.getAddress())
				.debounce(debounce * 1000)
				.pull(resistance)
				.build());
		provisionedMap.put(pin.getName(), din);
		return din;
	}

	@Override
	public DigitalOutput provisionDigitalOutputPin(Pin pin, DigitalState state) {
		LOGGER.debug("pin=" + pin.getName());
		Context context = getPi4jContext();
		DigitalOutput dout = context.create(DigitalOutput.newConfigBuilder(context)
				.id(pin.getName())
				.name(pin.getName())
				.address(pin.getAddress())
				.initial(state)
				.build());
		provisionedMap.put(pin.getName(), dout);
		return dout;
	}

	/**
	 * Analog provisioning is not supported: both analog methods log the pin and throw
	 * UnsupportedOperationException.
	 */
	@Override
	public AnalogInput provisionAnalogInputPin(Pin pin) {
		LOGGER.debug("pin = " + pin.getName());
		throw new UnsupportedOperationException();
	}

	@Override
	public AnalogOutput provisionAnalogOutputPin(Pin pin) {
		LOGGER.debug("pin = " + pin.getName());
		throw new UnsupportedOperationException();
	}

	@Override
	public Pwm provisionPwmOutputPin(Pin pin) {
		LOGGER.debug("pin=" + pin.getName());
		Context context = getPi4jContext();
		Pwm pwm = context.create(Pwm.newConfigBuilder(context)
				.id(pin.getName())
				.name(pin.getName())
				.address(pin.getAddress())
				.build());
		provisionedMap.put(pin.getName(), pwm);
		return pwm;
	}

	@Override
	public void unprovisionPin(Gpio... gpios) {
		for (Gpio gpio : gpios) {
			LOGGER.debug("pin=" + gpio.getName());
			provisionedMap.remove(gpio.getName());
		}

	}

	@Override
	public void unprovisionAllPins() {
		for (IO gpio : provisionedMap.values()) {
			LOGGER.debug("pin=" + gpio.getName());
		}
		provisionedMap.clear();
	}
}
