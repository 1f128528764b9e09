package jp.co.eldalio.pi.device.basic;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.exception.InitializeException;
import com.pi4j.io.IOType;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalOutputConfig;
import com.pi4j.io.gpio.digital.DigitalOutputProviderBase;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.i2c.I2C;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.mock.platform.MockPlatform;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import jp.co.eldalio.pi.SysRuntime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCP23008(8ﾎﾟｰﾄ出力)
 */
public class Mcp23008DigitalOutputProvider extends DigitalOutputProviderBase {

    /**
     * プロバイダーID
     */
    public static final String ID = "mcp23008-digital-io";

    /**
     * プロバイダー名
     */
    public static final String NAME = "MCP23008";

    /**
     * レジスタ：IODIR
     * 
     * IO direction register
     * 
     * 0=output
     * 1=input
     * 
     * デフォルト値:1111 1111b
     * すべてinputにするには0xFF
     * 
     */
    public static final int REGISTER_IODIR = 0x00;

    /**
     * レジスタ：GPINTEN
     * 
     * Interrupt on change pins
     * 
     * 0=No interrupt on change
     * 1=Enable GPIO input pin for interrupt-on-change event.
     * 
     * デフォルト値:1111 1111b
     */
    private static final int REGISTER_GPINTEN = 0x02;

    /**
     * レジスタ：DEFVAL
     * 
     * Default comparison for interrupt on change
     * 
     * 1bit=1GPIO pin
     * 
     * デフォルト値:1111 1111b
     */
    private static final int REGISTER_DEFVAL = 0x03;

    /**
     * レジスタ：INTCON
     * 
     * Interrupt control register
     * 
     * 0=interrupt is fired on change
     * 1=Interrupt is fired when value on pin does not match
     * 
     * デフォルト値:1111 1111b
     */
    private static final int REGISTER_INTCON = 0x04;

    /**
     * レジスタ：GPPU
     * 
     * Pull-up resistor configuration
     * A '1' enables a 100k pullup resistor on the corresponding GPIO pin when configured as an input
     * 
     * デフォルト値:1111 1111b
     */
    private static final int REGISTER_GPPU = 0x06;

    /**
     * レジスタ：INF
     * 
     * Interrupt Flag Register
     * 'Read only'
     * 
     * 0:No interrupt on change pins
     * 1:Enable GPIO input pin for interrupt-on-change event.
     * 
     * Notes:This register reflects the interrupt condition on the port pins of any pin that is enabled for
     * interrupts via the GPINTEN register. A "set" bit indicates that the associated pin caused the interrupt.
     * This register is "read only". Writes to this register will be ignored.
     * 
     * デフォルト値:1111 1111b
     */
    private static final int REGISTER_INTF = 0x07;

    /**
     * レジスタ：GPIO(出力)
     * 
     * General-purpose I/O port register
     * 'Reading from this register will read the state of the hardware pins'
     * 
     * 0 = Logic-low level
     * 1 = Logic-high level
     * 
     * デフォルト値:1111 1111b
     */
    public static final int REGISTER_GPIO = 0x09;

    private static final Log LOGGER = LogFactory.getLog(Mcp23008DigitalOutputProvider.class);

    private I2C i2cDevice;

    private int busNumber;

    private int address;

    /**
     * Shadow of the GPIO output latch, one bit per pin. setState writes the whole byte, so this
     * must match the hardware; initI2C loads it from the GPIO register.
     */
    private int currentStates = 0x00;

    /**
     * A cleared bit means output. It starts at 0, so the first initI2C turns all eight pins into
     * outputs.
     */
    private int currentDirection = 0x00;

    /**
     * Written to GPPU as 0, which turns off every pull-up.
     */
    private int currentPullup = 0x00;

    /**
     * Only stores the bus and address. The I2C device is opened later, by the first create().
     */
    public Mcp23008DigitalOutputProvider(final int busNumber, final int address) {
        super(ID, NAME);
        this.busNumber = busNumber;
        this.address = address;
    }

    /**
     * 初期化
     * 
     * @return Mcp23008DigitalOutputProvider
     */
    public static Mcp23008DigitalOutputProvider newInstance(final int busNumber, final int address) {
        return new Mcp23008DigitalOutputProvider(busNumber, address);
    }

    /**
     * Runs only the base initialisation. The I2C device is not opened here.
     */
    @Override
    public Mcp23008DigitalOutputProvider initialize(final Context context) throws InitializeException {
        super.initialize(context);
        return this;
    }

    /**
     * Builds its own Pi4J context, separate from the one passed to initialize. In development mode
     * it uses the mock platform. The register order matters: GPIO is read before IODIR is written,
     * then written back, so pins keep the level they already had when they become outputs.
     */
    private void initI2C() {

        Context localContext = null;
        if (!SysRuntime.isDevelopmentMode()) {

            try {

                // Auto-detection is off. The platform offers only the linuxfs-i2c provider, at
                // priority 1.
                localContext = Pi4J.newContextBuilder()
                        .noAutoDetect()
                        .add(new RaspberryPiPlatform() {
                            @Override
                            public int priority() {
                                return 1;
                            }

                            @Override
                            protected String[] getProviders() {
                                return new String[] { "linuxfs-i2c" };
                            }
                        })
                        .add(LinuxFsI2CProvider.newInstance())
                        .build();

            } catch (Exception ex) {

                if (localContext != null && !localContext.isShutdown()) {
                    localContext.shutdown();
                }

                throw ex;

            }

        } else {

            localContext = Pi4J.newContextBuilder()
                    .noAutoDetect()
                    .add(new MockPlatform())
                    .build();

        }

        LOGGER.debug("context_hash_2=" + this.context);

        // The id has the form "I2C-<address>@<bus>", e.g. address 32 on bus 1 gives "I2C-32@1".
        this.i2cDevice = localContext.create(I2C
                .newConfigBuilder(localContext)
                .id("I2C-" + this.address + "@" + this.busNumber)
                .name(this.getClass().getSimpleName())
                .bus(this.busNumber)
                .device(this.address)
                .provider("linuxfs-i2c")
                .build());

        // 初期状態を取得
        currentStates = i2cDevice.readRegister(REGISTER_GPIO);
        // すべてoutputに設定
        i2cDevice.writeRegister(REGISTER_IODIR, (byte) currentDirection);
        // GPINTEN gets the same byte as IODIR, so interrupt-on-change is off on every output pin.
        i2cDevice.writeRegister(REGISTER_GPINTEN, (byte) currentDirection);
        // 割込み関係の設定(割込みOFF)
        i2cDevice.writeRegister(REGISTER_DEFVAL, (byte) 0x0);
        // With INTCON 0, a pin is compared with its previous value, so DEFVAL is not used.
        i2cDevice.writeRegister(REGISTER_INTCON, (byte) 0x0);
        // 初期状態の出力値を反映
        i2cDevice.writeRegister(REGISTER_GPIO, (byte) currentStates);
        // ※デフォルトでプルアップされたままなのでそのクリア。
        i2cDevice.writeRegister(REGISTER_GPPU, (byte) currentPullup);

    }

    /**
     * The first call opens the device. Each call clears the pin's bit in the direction byte and
     * rewrites IODIR and GPINTEN. I2C failures are rethrown unchecked.
     */
    @Override
    public DigitalOutput create(final DigitalOutputConfig config) {

        if (this.i2cDevice == null) {
            initI2C();
        }

        final int pinAddress = config.getAddress();
        LOGGER.debug(String.format("pinAddress=%s, mode=%s", pinAddress, IOType.DIGITAL_OUTPUT));

        try {

            // 方向設定 --- start --- //

            currentDirection = currentDirection & ~getBitFlag(pinAddress);

            // OUTPUTの場合0
            synchronized (i2cDevice) {
                // IODIRにも/GPINTENにも設定が必要
                i2cDevice.writeRegister(REGISTER_IODIR, (byte) currentDirection);
                // Same byte as IODIR, as in initI2C.
                i2cDevice.writeRegister(REGISTER_GPINTEN, (byte) currentDirection);
            }

            // 方向設定 --- end --- //

        } catch (final Exception e) {
            throw new RuntimeException(e);
        }

        return new Mcp23008DigitalOutput(this, config);
    }

    /**
     * Requires a prior create(), which sets i2cDevice. This is read-modify-write on the shadow
     * byte: only the pin's bit changes, and the full byte is then written to GPIO. It is
     * synchronized, so pins switched from separate threads don't lose each other's bit.
     */
    public synchronized void setState(final int pinAddress, final DigitalState state) {

        LOGGER.debug(String.format("pinAddress=%s, state=%s", pinAddress, state.getName()));

        try {

            // 出力値の変更 --- start --- //

            if (state.isHigh()) {
                currentStates |= getBitFlag(pinAddress);
            } else {
                currentStates &= ~getBitFlag(pinAddress);
            }

            // Locking on the device keeps writes from separate threads from interleaving on the
            // bus.
            synchronized (i2cDevice) {
                i2cDevice.writeRegister(REGISTER_GPIO, (byte) currentStates);
            }

            // 出力値の変更 --- end --- //

        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * Gives the bit mask for pin 0..7, e.g. 3 gives 8 (0x08) and 7 gives 0x80.
     */
    private static final int getBitFlag(final int address) {
        final int bits = (int) Math.pow(2, address);
        return (address == 0) ? 1 : bits;
    }

}
