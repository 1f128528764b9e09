/*
 * Maps sixteen physical header labels such as "PIN 11" to BCM pins and registers one data port per
 * label. It provisions Pi4J digital inputs, digital outputs and PWM outputs, tracking each one in
 * provisionedMap under its pin name. install and uninstall both call SysRuntime.changeBootOptions;
 * uninstall first empties bootOptions, which getConfigParameters returns. provisionedMap is only
 * created in onInit, so onInit must run before any provisioning or lookup call.
 */
package jp.co.eldalio.pi.device.basic;

import com.pi4j.context.Context;
import com.pi4j.io.IO;
import com.pi4j.io.gpio.Gpio;
import com.pi4j.io.gpio.analog.AnalogInput;
import com.pi4j.io.gpio.analog.AnalogOutput;
import com.pi4j.io.gpio.digital.DigitalInput;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.gpio.digital.PullResistance;
import com.pi4j.io.pwm.Pwm;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.GpioDeviceBase;
import jp.co.eldalio.pi.device.IBootConfigChanger;
import jp.co.eldalio.pi.device.Pin;
import jp.co.eldalio.pi.device.RaspiPin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Raspberry Pi GPIO (40Pin)
 *
 */
public class RaspiGpioDevice extends GpioDeviceBase implements IBootConfigChanger {

    /**
     * A LinkedHashMap keeps insertion order, so the constructor's keySet loop registers ports from
     * "PIN 11" through "PIN 40" in the order of the static block.
     */
    private static Map<String, Pin> pinMap = new LinkedHashMap<>();

    /**
     * The reverse lookup used by getPortId, keyed by the name each RaspiPin reports.
     */
    private static Map<String, String> portIdMap = new HashMap<>();

    /**
     * The same array reference is handed out by getConfigParameters; uninstall swaps it for an
     * empty one.
     */
    public String[] bootOptions = {
            "dtoverlay=i2c-rtc,ds1307"};

    private static final Log LOGGER = LogFactory.getLog(RaspiGpioDevice.class);

    /**
     * This map belongs to the instance and stays null until onInit.
     */
    private Map<String, IO> provisionedMap;

    static {

        pinMap.put("PIN 11", RaspiPin.BCM_17); // 0 GPIO 0
        pinMap.put("PIN 12", RaspiPin.BCM_18); // 1
        pinMap.put("PIN 13", RaspiPin.BCM_27); // 2
        pinMap.put("PIN 15", RaspiPin.BCM_22); // 3
        pinMap.put("PIN 16", RaspiPin.BCM_23); // 4
        pinMap.put("PIN 18", RaspiPin.BCM_24); // 5
        pinMap.put("PIN 22", RaspiPin.BCM_25); // 6
        pinMap.put("PIN 29", RaspiPin.BCM_05); // 21
        pinMap.put("PIN 31", RaspiPin.BCM_06); // 22
        pinMap.put("PIN 32", RaspiPin.BCM_12); // 26
        pinMap.put("PIN 33", RaspiPin.BCM_13); // 23
        pinMap.put("PIN 35", RaspiPin.BCM_19); // 24
        pinMap.put("PIN 36", RaspiPin.BCM_16); // 27
        pinMap.put("PIN 37", RaspiPin.BCM_26); // 25
        pinMap.put("PIN 38", RaspiPin.BCM_20); // 28
        pinMap.put("PIN 40", RaspiPin.BCM_21); // 29

        // IO番号→ポートIDへ変換できるようにする

        portIdMap.put(RaspiPin.BCM_17.getName(), "PIN 11");
        portIdMap.put(RaspiPin.BCM_18.getName(), "PIN 12");
        portIdMap.put(RaspiPin.BCM_27.getName(), "PIN 13");
        portIdMap.put(RaspiPin.BCM_22.getName(), "PIN 15");
        portIdMap.put(RaspiPin.BCM_23.getName(), "PIN 16");
        portIdMap.put(RaspiPin.BCM_24.getName(), "PIN 18");
        portIdMap.put(RaspiPin.BCM_25.getName(), "PIN 22");
        portIdMap.put(RaspiPin.BCM_05.getName(), "PIN 29");
        portIdMap.put(RaspiPin.BCM_06.getName(), "PIN 31");
        portIdMap.put(RaspiPin.BCM_12.getName(), "PIN 32");
        portIdMap.put(RaspiPin.BCM_13.getName(), "PIN 33");
        portIdMap.put(RaspiPin.BCM_19.getName(), "PIN 35");
        portIdMap.put(RaspiPin.BCM_16.getName(), "PIN 36");
        portIdMap.put(RaspiPin.BCM_26.getName(), "PIN 37");
        portIdMap.put(RaspiPin.BCM_20.getName(), "PIN 38");
        portIdMap.put(RaspiPin.BCM_21.getName(), "PIN 40");


    }

    public RaspiGpioDevice(final Long deviceId) {
        super(deviceId);

        // DataPort登録
        for (final String portId : pinMap.keySet()) {
            // Each label gets a "PortType-" config entry, for example "PortType-PIN 11", and a
            // data port with the same id, both given 0.
            getConfig().setInt("PortType-" + portId, 0);

            final DataPortImpl dataPort = new DataPortImpl(portId, 0);
            addPort(dataPort);
        }

    }


    @Override
    public void install() throws DeviceException {
        try {
            // 起動オプション(RTC)を反映する
            SysRuntime.changeBootOptions();
        } catch (final Exception ex) {
            throw new DeviceException(ex);
        }
    }

    @Override
    public void uninstall() throws DeviceException {
        try {
            // 起動オプションを空にして反映する
            bootOptions = new String[0];
            // From this point getConfigParameters returns an empty array, and that change is
            // already in place when changeBootOptions runs.
            SysRuntime.changeBootOptions();
        } catch (final Exception ex) {
            throw new DeviceException(ex);
        }
    }


    @Override
    protected void onInit() throws Exception {

        // The map is rebuilt on every init, so earlier provisioning entries are dropped. The
        // synchronized wrapper serializes each single put, get and remove.
        provisionedMap = Collections.synchronizedMap(new HashMap<>());

        super.onInit();
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

    }

    @Override
    protected void onStop() throws Exception {

        super.onStop();

    }

    @Override
    public Pin getPin(final String portId) {
        // Returns null for any label not in the sixteen, such as "PIN 1".
        return pinMap.get(portId);
    }

    @Override
    public String getPortId(final String pinName) {
        return portIdMap.get(pinName);
    }

    @Override
    public boolean isProvisioned(final Pin pin) {
        // Lookup is by name, so two Pin objects with the same name count as one provisioned entry.
        return provisionedMap.containsKey(pin.getName());
    }

    @Override
    public IO getProvisionedGpio(final Pin pin) {
        return provisionedMap.get(pin.getName());
    }

    @Override
    public DigitalInput provisionDigitalInputPin(final Pin pin, final PullResistance resistance, final long debounce) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("pin=" + pin.getName() + ", resistance=" + resistance.getName() + ", debounce(ms)=" + debounce);
        }

        final Context context = getPi4jContext();

        // The id is set to the pin name; unprovisionPin later relies on this to shut the IO down
        // by id.
        final DigitalInput din = context.create(DigitalInput.newConfigBuilder(context)
                .id(pin.getName())
                .name(pin.getName())
                .address(pin.getAddress())
                .debounce(debounce * 1000L) // ミリ秒→マイクロ秒
                .pull(resistance)
                .build());

        // put replaces any earlier IO under this name, and the replaced IO is not shut down here.
        provisionedMap.put(pin.getName(), din);

        return din;
    }

    @Override
    public DigitalOutput provisionDigitalOutputPin(final Pin pin, final DigitalState state) {

        LOGGER.debug("pin=" + pin.getName());

        final Context context = getPi4jContext();

        final DigitalOutput dout = context.create(DigitalOutput.newConfigBuilder(context)
                .id(pin.getName())
                .name(pin.getName())
                .address(pin.getAddress())
                .initial(state)
                .build());

        provisionedMap.put(pin.getName(), dout);

        return dout;
    }

    @Override
    public AnalogInput provisionAnalogInputPin(final Pin pin) {
        LOGGER.debug("pin = " + pin.getName());
        // No analog input exists on this device, so the request is logged and then refused.
        throw new UnsupportedOperationException();
    }


    @Override
    public AnalogOutput provisionAnalogOutputPin(final Pin pin) {
        LOGGER.debug("pin = " + pin.getName());
        throw new UnsupportedOperationException();
    }


    @Override
    public Pwm provisionPwmOutputPin(final Pin pin) {

        LOGGER.debug("pin=" + pin.getName());

        final Context context = getPi4jContext();

        // Only id, name and address are set, so any other PWM settings come from Pi4J's defaults.
        final Pwm pwm = context.create(Pwm.newConfigBuilder(context)
                .id(pin.getName())
                .name(pin.getName())
                .address(pin.getAddress())
                .build());

        provisionedMap.put(pin.getName(), pwm);

        return pwm;
    }


    /**
     * Removes the map entries and shuts down the matching Pi4J IO objects in the context.
     */
    @Override
    public void unprovisionPin(final Gpio... gpios) {

        // Matching uses gpio.getName(), which must equal the pin name used when provisioning.
        // Unknown names are skipped.
        for (final Gpio gpio : gpios) {
            LOGGER.debug("pin=" + gpio.getName());
            final IO io = provisionedMap.remove(gpio.getName());
            if (io != null) {
                // io.getId() equals the pin name given at creation, so this shuts down exactly the
                // IO that was removed.
                getPi4jContext().shutdown(io.getId());
            }
        }

    }

    @Override
    public void unprovisionAllPins() {

        // The loop only logs. The entries are then cleared without any context shutdown call,
        // unlike in unprovisionPin.
        for (final IO gpio : provisionedMap.values()) {
            LOGGER.debug("pin=" + gpio.getName());
        }

        provisionedMap.clear();

    }


    @Override
    public String[] getConfigParameters() {
        return bootOptions;
    }

}
