/*
 * Drives an ARS controller board on a Raspberry Pi through Pi4J. A static table names the relay,
 * digital input, digital output, analog output and watchdog pins, and the constructor turns each
 * name into a data port alongside selected channels of an embedded MCP342x ADC device. onInit,
 * onStart and onStop act on that ADC before calling the base class. The provision methods create
 * Pi4J I/O objects on demand and remember them by pin name in provisionedMap. The device-tree boot
 * options are exposed through getConfigParameters, and install and uninstall apply them.
 */
package jp.co.eldalio.pi.device.basic;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.IO;
import com.pi4j.io.gpio.Gpio;
import com.pi4j.io.gpio.analog.AnalogInput;
import com.pi4j.io.gpio.analog.AnalogOutput;
import com.pi4j.io.gpio.digital.DigitalInput;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalOutputConfigBuilder;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.gpio.digital.PullResistance;
import com.pi4j.io.pwm.Pwm;
import com.pi4j.io.pwm.PwmType;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.mock.platform.MockPlatform;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalInputProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalOutputProvider;
import com.pi4j.plugin.pigpio.provider.pwm.PiGpioPwmProvider;
import com.pi4j.plugin.pigpio.provider.serial.PiGpioSerialProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.GpioDeviceBase;
import jp.co.eldalio.pi.device.IBootConfigChanger;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.Pin;
import jp.co.eldalio.pi.device.RaspiPin;
import jp.co.eldalio.pi.device.adc.Mcp342xDevice;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * ARSコントローラー対応デバイスクラス。
 *
 */
@Component
public class ArsControllerDevice extends GpioDeviceBase implements ILicensee, IBootConfigChanger
{
	/**
	 * Config key for the embedded ADC's I2C address, which the constructor sets to the hex string
	 * "6A".
	 */
	public static final String KEY_I2C_ADDRESS = "I2cAddress";

	/**
	 * Eight relay outputs on the MCP23008 expander, which the static block names RELAY1 to RELAY8
	 * in array order.
	 */
	private final static Pin[] RELAY_PINS = { Mcp23008Pin.GPIO_00, Mcp23008Pin.GPIO_01,
			Mcp23008Pin.GPIO_02, Mcp23008Pin.GPIO_03,
			Mcp23008Pin.GPIO_04, Mcp23008Pin.GPIO_05,
			Mcp23008Pin.GPIO_06, Mcp23008Pin.GPIO_07 };

	/**
	 * The two banks of four digital inputs are named DIA1–DIA4 and DIB1–DIB4 in array order.
	 */
	private final static Pin[] DIA_PINS = { RaspiPin.BCM_21, RaspiPin.BCM_26, RaspiPin.BCM_20, RaspiPin.BCM_19 };

	private final static Pin[] DIB_PINS = { RaspiPin.BCM_16, RaspiPin.BCM_06, RaspiPin.BCM_25, RaspiPin.BCM_05 };

	/**
	 * [1] RASPIピン番号 18(BCM 24)
	 * [2] RASPIピン番号 16(BCM 23)
	 * [H] RASPIピン番号 15(BCM 22)
	 * [L] RASPIピン番号 13(BCM 27)
	 */
	private final static Pin[] DO_PINS = { RaspiPin.BCM_24, RaspiPin.BCM_23, RaspiPin.BCM_22, RaspiPin.BCM_27 };

	/**
	 * [1] RASPIピン番号 32(BCM 12)
	 * [2] RASPIピン番号 33(BCM 13)
	 */
	private final static Pin[] AO_PINS = { RaspiPin.BCM_12, RaspiPin.BCM_13 };

	/**
	 * RASPIピン番号 12(BCM 18)
	 */
	private final static Pin WD_PIN = RaspiPin.BCM_18;

	/**
	 * Holds Pi4J objects keyed by pin name. It is only created in onInit, so isProvisioned,
	 * getProvisionedGpio and the provision and unprovision methods need onInit to have run first.
	 */
	private Map<String, IO<?, ?, ?>> provisionedMap;

	/**
	 * Maps port name to pin in insertion order, so the constructor adds ports relays first, then
	 * DIA, DIB, DO, AO and finally WD.
	 */
	private final static Map<String, Pin> pinMap = new LinkedHashMap<>();
	/**
	 * Reverse lookup from a pin's own name to its port name; for example, the first DIA pin maps
	 * to DIA1.
	 */
	private final static Map<String, String> portIdMap = new HashMap<>();

	private static final Log LOGGER = LogFactory.getLog(ArsControllerDevice.class);

	private final Mcp342xDevice adcDevice;
	/**
	 * Boot configuration lines returned by getConfigParameters. uninstall replaces them with an
	 * empty array.
	 */
	private String[] bootOptions = {
			"dtoverlay=i2c-rtc,ds1307",
			"dtoverlay=uart4,ctsrts",
	};

	static {
		// Numbering restarts at 1 for each group, so port names differ only by prefix; for
		// example, both DO1 and AO1 exist.
		int no = 1;
		for (Pin pin : RELAY_PINS) {
			String name = String.format("RELAY%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		no = 1;
		for (Pin pin : DIA_PINS) {
			String name = String.format("DIA%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		no = 1;
		for (Pin pin : DIB_PINS) {
			String name = String.format("DIB%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		no = 1;
		for (Pin pin : DO_PINS) {
			String name = String.format("DO%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		no = 1;
		for (Pin pin : AO_PINS) {
			String name = String.format("AO%d", no++);
			pinMap.put(name, pin);
			portIdMap.put(pin.getName(), name);
		}
		pinMap.put("WD", WD_PIN);
		portIdMap.put(WD_PIN.getName(), "WD");
	}

	public ArsControllerDevice(Long deviceId)
	{
		super(deviceId);

		MapParams gpioConfig = getConfig();
		// Sets a default sensing interval of 5. onInit later copies whatever value the config
		// holds at that time into the ADC.
		gpioConfig.setInt("SenseInterval", 5);

		// 1個まとめとしてADC端子を登録
		adcDevice = new Mcp342xDevice(Long.valueOf(0L));
		adcDevice.setNode(SysRuntime.getNode());
		MapParams adcConfig = adcDevice.getConfig();
		adcConfig.setString(KEY_I2C_ADDRESS, "6A");
		adcConfig.setInt("AdcChannel", 4);
		adcConfig.setString("AdcValueType", "VOLT");
		adcConfig.setString("DeviceName", gpioConfig.getString("DeviceName") + "[ADC]");

		// The ADC is initialised here so that its data ports exist for the loop below. onInit
		// initialises it again with the current interval.
		adcDevice.init();

		for (IDataPort adcPort : adcDevice.getDataPorts()) {
			// Only ADC ports of type 16384 are adopted; each is recorded in the config as
			// PortType-<portId> and added as a port of this device.
			if (adcPort.isType(16384)) {
				gpioConfig.setInt("PortType-" + adcPort.getPortId(), adcPort.getType());
				addPort(adcPort);
			}
		}

		// ARSボタン/リレーピン
		for (Map.Entry<String, Pin> entry : pinMap.entrySet()) {
			DataPortImpl dataPort = null;
			final String name = entry.getKey();
			// The name prefix decides the port type. DIA and DIB become inputs, RELAY (matched by
			// "R") and WD share one output type, and DO and AO each have their own. A name
			// matching none of these stays null and is skipped.
			if (name.startsWith("DI")) {
				dataPort = new DataPortImpl(name, 20481);
			} else if (name.startsWith("R") || name.startsWith("WD")) {
				dataPort = new DataPortImpl(name, 32769);
			} else if (name.startsWith("DO")) {
				dataPort = new DataPortImpl(name, 34817);
			} else if (name.startsWith("AO")) {
				dataPort = new DataPortImpl(name, 32776);
			}
			if (dataPort != null) {
				gpioConfig.setInt("PortType-" + name, dataPort.getType());
				addPort(dataPort);
			}
		}
	}

	@Override
	protected void onInit() throws Exception
	{
		// A fresh map on each init drops any pins remembered from an earlier run.
		provisionedMap = Collections.synchronizedMap(new HashMap<>());

		// The ADC's interval follows this device's SenseInterval (default 5), and the ADC is
		// re-initialised before super.onInit.
		adcDevice.getConfig().setInt("SenseInterval", getConfig().getInt("SenseInterval", 5));
		adcDevice.init();
		super.onInit();
	}

	@Override
	protected void onStart() throws Exception
	{
		LOGGER.debug("create GPIO controllers.");
		// The ADC starts before the base class start. onStop likewise stops it before the base
		// stop.
		adcDevice.start();
		super.onStart();
	}

	@Override
	protected void onStop() throws Exception
	{
		if (!SysRuntime.isDevelopmentMode()) {
			SysRuntime.changeConsoleStatus(false);
		}
		adcDevice.stop();
		super.onStop();
	}

	@Override
	protected Context createPi4JContext()
	{
		final Context context;
		// Outside development mode this builds a Raspberry Pi platform backed by pigpio. In
		// development mode it builds a MockPlatform with no providers added.
		if (!SysRuntime.isDevelopmentMode()) {
			// One native pigpio instance is shared by the digital input, digital output, PWM and
			// serial providers.
			final PiGpio piGpio = PiGpio.newNativeInstance();
			context = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new RaspberryPiPlatform() {
						@Override
						public int priority()
						{
							return 1;
						}

						@Override
						protected String[] getProviders()
						{
							// These are the provider IDs the provision methods select by name,
							// such as pigpio-digital-input and mcp23008-digital-io.
							return new String[] {
									"pigpio-digital-input",
									"pigpio-digital-output",
									"pigpio-pwm",
									"linuxfs-i2c",
									"pigpio-serial",
									"mcp23008-digital-io"
							};
						}
					})
					.add(PiGpioDigitalInputProvider.newInstance(piGpio))
					.add(PiGpioDigitalOutputProvider.newInstance(piGpio))
					.add(PiGpioPwmProvider.newInstance(piGpio))
					.add(LinuxFsI2CProvider.newInstance())
					.add(PiGpioSerialProvider.newInstance(piGpio))
					.add(Mcp23008DigitalOutputProvider.newInstance(1, 0x20))
					.build();
		} else {
			context = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new MockPlatform())
					.build();
		}
		return context;
	}

	@Override
	public int getFunctionCode()
	{
		return 8;
	}

	@Override
	public Pin getPin(String pinName)
	{
		// Returns null for a name that is not in the table.
		return pinMap.get(pinName);
	}

	@Override
	public String getPortId(String pinName)
	{
		return portIdMap.get(pinName);
	}

	@Override
	public boolean isProvisioned(Pin pin)
	{
		return provisionedMap.containsKey(pin.getName());
	}

	@Override
	public IO<?, ?, ?> getProvisionedGpio(Pin pin)
	{
		return provisionedMap.get(pin.getName());
	}

	@Override
	public DigitalInput provisionDigitalInputPin(Pin pin, PullResistance resistance, long debounce)
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("pin=" + pin.getName() + ", resistance=" + resistance.getName()
						+ ", debounce(ms)=" + debounce);
		}
		Context context = getPi4jContext();
		DigitalInput din = context.create(
				DigitalInput.newConfigBuilder(context)
				.id(pin.getName())
				.provider("pigpio-digital-input")
				.name(pin.getName())
				.address(pin.getAddress())
				.debounce(debounce * 1000)
				.pull(resistance)
				.build());
		// Provisioning the same pin name again overwrites the stored entry.
		provisionedMap.put(pin.getName(), din);
		return din;
	}

	@Override
	public DigitalOutput provisionDigitalOutputPin(Pin pin, DigitalState state)
	{
		LOGGER.debug("pin=" + pin.getName());

		Context context = getPi4jContext();
		DigitalOutputConfigBuilder builder = DigitalOutput.newConfigBuilder(context)
				.id(pin.getName())
				.name(pin.getName())
				.address(pin.getAddress())
				.initial(state);
		// Pins whose names start with MCP23008 use the expander provider; all other pins use
		// pigpio.
		if (pin.getName().startsWith("MCP23008")) {
			builder = builder.provider("mcp23008-digital-io");
		} else {
			builder = builder.provider("pigpio-digital-output");
		}
		DigitalOutput dout = context.create(builder.build());
		provisionedMap.put(pin.getName(), dout);
		return dout;
	}

	@Override
	public AnalogInput provisionAnalogInputPin(Pin pin)
	{
		LOGGER.debug("pin = " + pin.getName());
		// Analog input is not supported on this board, so the call always throws after logging.
		throw new UnsupportedOperationException("pin=" + pin.getName());
	}

	@Override
	public AnalogOutput provisionAnalogOutputPin(Pin pin)
	{
		LOGGER.debug("pin = " + pin.getName());
		throw new UnsupportedOperationException("pin=" + pin.getName());
	}

	@Override
	public Pwm provisionPwmOutputPin(Pin pin)
	{
		LOGGER.debug("pin=" + pin.getName());
		final Context context = getPi4jContext();
		final Pwm pwm = context.create(
				Pwm.newConfigBuilder(context)
				.id(pin.getName())
				.provider("pigpio-pwm")
				.name(pin.getName())
				.pwmType(PwmType.HARDWARE)
				.address(pin.getAddress())
				.initial(100)
				.shutdown(100)
				.build());
		provisionedMap.put(pin.getName(), pwm);
		return pwm;
	}

	@Override
	public void unprovisionPin(Gpio... pins)
	{
		for (Gpio gpio : pins) {
			LOGGER.debug("pin=" + gpio.getName());
			// Only the map entry is dropped, so isProvisioned reports false for this pin
			// afterwards.
			provisionedMap.remove(gpio.getName());
		}
	}

	@Override
	public void unprovisionAllPins()
	{
		for (IO<?, ?, ?> gpio : provisionedMap.values()) {
			LOGGER.debug("pin=" + gpio.getName());
		}
		// Each entry is logged and then the map is cleared, so every pin then reads as
		// unprovisioned.
		provisionedMap.clear();
	}

	@Override
	public void install() throws DeviceException
	{
		try {
			// Any exception from applying the boot options is wrapped in DeviceException.
			SysRuntime.changeBootOptions();
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public void uninstall() throws DeviceException
	{
		try {
			// Emptying bootOptions means getConfigParameters returns an empty array from now on.
			bootOptions = new String[] {};
			SysRuntime.changeBootOptions();
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	public String[] getConfigParameters()
	{
		// Returns the live field array, not a copy.
		return bootOptions;
	}
}
