/*
 * Drives a UniPi PLC board through Pi4J: fourteen Raspberry Pi GPIO contact inputs, eight relay
 * outputs on an MCP23008 expander, one PWM analog output, and analog inputs taken from an embedded
 * Mcp342x ADC device. A static block names every pin and builds two lookup maps, pin by port id
 * and port id by pin name. The constructor turns each named pin into a typed data port and also
 * registers the ADC's matching ports. Lifecycle hooks init, start and stop the ADC alongside the
 * base class. The provision methods create Pi4J IO objects through the context from
 * createPi4JContext and record them by pin name in a shared map.
 */
package jp.co.eldalio.pi.device.unipi;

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
import jp.co.eldalio.pi.device.basic.Mcp23008DigitalOutputProvider;
import jp.co.eldalio.pi.device.basic.Mcp23008Pin;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * UniPi PLCデバイス.
 *
 */
@Component
@ConfigurationProperties(prefix = "unipi")
public class UniPiGpioDevice extends GpioDeviceBase implements ILicensee, IBootConfigChanger {
  /** UniPi PLC 接点入力ピン定義 */
  private static final Pin[] UNIPI_DI_PINS = {
      RaspiPin.BCM_04,
      RaspiPin.BCM_17,
      RaspiPin.BCM_27,
      RaspiPin.BCM_23,
      RaspiPin.BCM_22,
      RaspiPin.BCM_24,
      RaspiPin.BCM_11,
      RaspiPin.BCM_07,
      RaspiPin.BCM_08,
      RaspiPin.BCM_09,
      RaspiPin.BCM_25,
      RaspiPin.BCM_10,
      RaspiPin.BCM_20,
      RaspiPin.BCM_26
  };

  /** UniPi PLC リレー出力ピン定義 */
  private static final Pin[] UNIPI_RELAY_PINS = {
      Mcp23008Pin.GPIO_07,
      Mcp23008Pin.GPIO_06,
      Mcp23008Pin.GPIO_05,
      Mcp23008Pin.GPIO_04,
      Mcp23008Pin.GPIO_03,
      Mcp23008Pin.GPIO_02,
      Mcp23008Pin.GPIO_01,
      Mcp23008Pin.GPIO_00
  };

  /** UniPi PLC アナログ出力ピン定義 */
  private static final Pin UNIPI_AO_PIN = RaspiPin.BCM_18; // PWM.

  /** ブートオプション：RTC(MCP7941x)設定. */
  private String[] bootOptions = new String[] {"dtoverlay=i2c-rtc,mcp7941x"};

  /**
   * 電圧の最大電圧.
   */
  public static final Double DEFAULT_VOLT_MAX = 11.38D;

  /** ロガー. */
  private static final Log LOGGER = LogFactory.getLog(UniPiGpioDevice.class);

  /** プロビジョニング済みGPIOマップ. */
  private Map<String, IO<?, ?, ?>> provisionedMap;

  /** アナログ入力を実装しているADC. */
  private final Mcp342xDevice adcDevice;

  /** ピン名マップ. */
  private static final Map<String, Pin> pinMap = new LinkedHashMap<>();

  /** ポートIDマップ. */
  private static final Map<String, String> portIdMap = new HashMap<>();

  static {
    // AO is put first so the linked map lists it before the inputs and relays; the three passes
    // give 23 entries in order: AO, I01 to I14, then RELAY1 to RELAY8.
    String name = "AO";
    pinMap.put(name, UNIPI_AO_PIN);
    // portIdMap is the reverse lookup, from a pin's own name back to the port id assigned here.
    portIdMap.put(UNIPI_AO_PIN.getName(), name);

    int no = 1;
    for (Pin pin : UNIPI_DI_PINS) {
      // Zero-padded two-digit names: the first pin, BCM_04, becomes I01 and the last, BCM_26,
      // becomes I14.
      name = String.format("I%02d", no++);
      pinMap.put(name, pin);
      portIdMap.put(pin.getName(), name);
    }

    no = 1;
    for (Pin pin : UNIPI_RELAY_PINS) {
      // Relays are numbered in array order, so RELAY1 is GPIO_07 and RELAY8 is GPIO_00.
      name = String.format("RELAY%d", no++);
      pinMap.put(name, pin);
      portIdMap.put(pin.getName(), name);
    }
  }

  /**
   * コンストラクタ.
   *
   * @param deviceId デバイスID.
   */
  public UniPiGpioDevice(final Long deviceId) {
    super(deviceId);

    MapParams gpioConfig = getConfig();
    // Default sense interval of 5, which onInit later copies into the ADC's config.
    gpioConfig.setInt("SenseInterval", 5);

    // The ADC is a separate device object with id 0, held by this one; its config is filled in
    // before its first init.
    adcDevice = new Mcp342xDevice(0L);
    adcDevice.setNode(SysRuntime.getNode());

    MapParams params = adcDevice.getConfig();
    params.setString("I2cAddress", "68");
    params.setInt("AdcChannel", 2);
    params.setString("AdcValueType", "VOLT");
    params.setDouble("AdcVoltMax", DEFAULT_VOLT_MAX);
    // The ADC's name is this device's DeviceName with the suffix [ADC].
    params.setString("DeviceName", gpioConfig.getString("DeviceName") + "[ADC]");

    // Initialized here, ahead of the loop below that reads the ADC's data ports.
    adcDevice.init();

    // ADCのアナログポートを登録する.
    for (IDataPort adcPort : adcDevice.getDataPorts()) {
      // Only ADC ports of this one type are taken over; each gets a PortType-<id> entry in this
      // device's config and is added as this device's own port.
      if (adcPort.isType(16384)) {
        gpioConfig.setInt("PortType-" + adcPort.getPortId(), adcPort.getType());
        addPort(adcPort);
      }
    }

    // コンストラクタでデフォルトのデバイスデータポートを設定する。
    for (Map.Entry<String, Pin> entry : pinMap.entrySet()) {
      IDataPort dataPort;
      String name = entry.getKey();
      // Port kind is chosen from the name's first letter: I01 to I14 are contact inputs, RELAY
      // names are relay outputs, and the only remaining name, AO, is the PWM output.
      if (name.startsWith("I")) {
        // 接点入力ポートタイプ.
        dataPort = new DataPortImpl(name, 20481);
      } else if (name.startsWith("R")) {
        // リレー出力ポートタイプ.
        dataPort = new DataPortImpl(name, 32769);
      } else {
        // アナログ出力(PWM)ポートタイプ.
        dataPort = new DataPortImpl(name, 32776);
      }
      // Recording PortType-<name> keeps the config in step with the port list; for example,
      // PortType-I01 holds the contact input type.
      gpioConfig.setInt("PortType-" + name, dataPort.getType());
      addPort(dataPort);
    }
  }

  @Override
  public int getFunctionCode() {
    return 8;
  }

  @Override
  public void install() throws DeviceException {
    try {
      // Errors of any kind from the boot option change are wrapped in DeviceException.
      SysRuntime.changeBootOptions();
    } catch (Exception e) {
      throw new DeviceException(e);
    }
  }

  @Override
  public void uninstall() throws DeviceException {
    try {
      // Clearing bootOptions first means getConfigParameters returns an empty array while the boot
      // options are rewritten.
      bootOptions = new String[] {};
      SysRuntime.changeBootOptions();
    } catch (Exception e) {
      throw new DeviceException(e);
    }
  }

  @Override
  protected void onInit() throws Exception {
    // A fresh synchronized map is made on every init, so entries from an earlier run are dropped;
    // the lookup and provision methods read this field and need onInit to have run first.
    provisionedMap = Collections.synchronizedMap(new HashMap<>());

    // Carries this device's SenseInterval (default 5) into the ADC and re-initializes the ADC with
    // it.
    adcDevice.getConfig().setInt("SenseInterval", getConfig().getInt("SenseInterval", 5));
    adcDevice.init();

    super.onInit();
  }

  @Override
  protected void onStart() throws Exception {
    LOGGER.debug("create GPIO controllers.");

    // The ADC starts before the base class start, and in onStop it stops before the base class
    // stop.
    adcDevice.start();
    super.onStart();
  }

  @Override
  protected void onStop() throws Exception {
    // Outside development mode the console is switched off before anything is stopped.
    if (!SysRuntime.isDevelopmentMode()) {
      // コンソールを無効にしてUARTを解放する
      SysRuntime.changeConsoleStatus(false);
    }

    adcDevice.stop();
    super.onStop();
  }

  @Override
  protected Context createPi4JContext() {
    final Context context;
    if (!SysRuntime.isDevelopmentMode()) {
      // 本番環境.
      // GPIOはpigpio、I2Cはlinuxfs、リレーはMCP23008のプロバイダを使用する。
      final PiGpio piGpio = PiGpio.newNativeInstance();

      // One native pigpio instance is shared by the digital input, digital output, PWM and serial
      // providers. The provider ids listed by the platform must match the ids the provision
      // methods below ask for by name.
      context = Pi4J.newContextBuilder()
          .noAutoDetect()
          .add(new RaspberryPiPlatform() {
            @Override
            public int priority() {
              // Priority 1 for this anonymous platform subclass, whose provider list is fixed
              // instead of detected.
              return 1;
            }

            @Override
            protected String[] getProviders() {
              return new String[]{
                  "pigpio-digital-input",
                  "pigpio-digital-output",
                  "pigpio-pwm",
                  "linuxfs-i2c",
                  "pigpio-serial",
                  "mcp23008-digital-io",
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
      // 開発環境.
      context = Pi4J.newContextBuilder()
          .noAutoDetect()
          .add(new MockPlatform())
          .build();
    }
    return context;
  }

  @Override
  public Pin getPin(final String pinName) {
    // Looks up a pin by port id, such as I01 or RELAY3; an unknown id gives null.
    return pinMap.get(pinName);
  }

  @Override
  public String getPortId(final String pinName) {
    // Reverse lookup from a pin name to its port id; gives null for pins not on this board.
    return portIdMap.get(pinName);
  }

  @Override
  public boolean isProvisioned(final Pin pin) {
    // Keyed by pin name, the same key the provision methods store under.
    return provisionedMap.containsKey(pin.getName());
  }

  @Override
  public IO<?, ?, ?> getProvisionedGpio(final Pin pin) {
    return provisionedMap.get(pin.getName());
  }

  @Override
  public DigitalInput provisionDigitalInputPin(final Pin pin, final PullResistance resistance, final long debounce) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("pin=" + pin.getName() + ", resistance=" + resistance.getName() + ", debounce(ms)=" + debounce);
    }
    final Context context = getPi4jContext();
    // The pin name serves as both the Pi4J id and the name. Debounce is multiplied by 1000, so a
    // value of 50 passed in milliseconds, as the log labels it, becomes 50000.
    final DigitalInput din = context.create(
        DigitalInput.newConfigBuilder(context)
            .id(pin.getName())
            .provider("pigpio-digital-input")
            .name(pin.getName())
            .address(pin.getAddress())
            .debounce(debounce * 1000L)
            .pull(resistance)
            .build());
    // Recording here replaces any earlier entry with the same pin name.
    provisionedMap.put(pin.getName(), din);
    return din;
  }

  @Override
  public DigitalOutput provisionDigitalOutputPin(final Pin pin, final DigitalState state) {
    LOGGER.debug("pin=" + pin.getName());
    final Context context = getPi4jContext();
    DigitalOutputConfigBuilder builder = DigitalOutput.newConfigBuilder(context)
        .id(pin.getName())
        .name(pin.getName())
        .address(pin.getAddress())
        .initial(state);
    // The provider is picked from the pin name prefix: names starting with MCP23008 go to the
    // expander provider, and all others go to pigpio.
    if (pin.getName().startsWith("MCP23008")) {
      // MCP23008のピンだった場合
      builder = builder.provider("mcp23008-digital-io");
    } else {
      // RPiのGPIOピンだった場合
      builder = builder.provider("pigpio-digital-output");
    }
    final DigitalOutput dout = context.create(builder.build());
    provisionedMap.put(pin.getName(), dout);
    return dout;
  }

  @Override
  public AnalogInput provisionAnalogInputPin(final Pin pin) {
    LOGGER.debug("pin = " + pin.getName());
    // Analog inputs on this board are the ADC ports added in the constructor, so this always
    // throws.
    throw new UnsupportedOperationException("pin=" + pin.getName());
  }

  @Override
  public AnalogOutput provisionAnalogOutputPin(final Pin pin) {
    LOGGER.debug("pin = " + pin.getName());
    // Always throws; the board's analog output AO is a PWM pin, handled by provisionPwmOutputPin.
    throw new UnsupportedOperationException("pin=" + pin.getName());
  }

  @Override
  public Pwm provisionPwmOutputPin(final Pin pin) {
    LOGGER.debug("pin=" + pin.getName());
    final Context context = getPi4jContext();
    // Uses the pigpio PWM provider; on this board the AO pin, BCM_18, is the PWM pin.
    final Pwm pwm = context.create(
        Pwm.newConfigBuilder(context)
            .id(pin.getName())
            .provider("pigpio-pwm")
            .name(pin.getName())
            .address(pin.getAddress())
            .build());
    provisionedMap.put(pin.getName(), pwm);
    return pwm;
  }

  @Override
  public void unprovisionPin(final Gpio... pins) {
    for (final Gpio<?, ?, ?> pin : pins) {
      LOGGER.debug("pin=" + pin.getName());
      // Only the map entry is removed, found by the Gpio's name.
      provisionedMap.remove(pin.getName());
    }
  }

  @Override
  public void unprovisionAllPins() {
    for (final IO<?, ?, ?> pin : provisionedMap.values()) {
      LOGGER.debug("pin=" + pin.getName());
    }
    // Logs every recorded pin, then empties the map in one step.
    provisionedMap.clear();
  }

  @Override
  public String[] getConfigParameters() {
    // Holds the RTC overlay line until uninstall replaces it with an empty array.
    return bootOptions;
  }

}
