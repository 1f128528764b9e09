/*
 * Polls one Modbus slave on a fixed schedule, caches its input registers by address, and pushes
 * decoded digital and analog values into the device's ports; it also writes coils and holding
 * registers on request. Subclasses supply the slave address and the polling interval, and must
 * pass a master to setModbusMaster before calling start, because the monitor task returns without
 * doing anything while no master is set. Each poll reads every register interval from the register
 * provider into registerMap, then converts the cached values for each register passed to monitor.
 * The getters read only that cache, never the bus, so they return what the last successful poll
 * saw.
 */
package jp.co.eldalio.pi.device.unipi;

import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.device.IDataPort;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modbusデバイスのプロバイダーベースクラス
 */
public abstract class NeuronModbusProviderBase {
    /** modbus トランザクションIDを自動インクリメントする */
    static {
        // Runs once when the class is loaded, before any subclass can create a master, so requests
        // from these providers carry increasing transaction IDs.
        Modbus.setAutoIncrementTransactionId(true);
    }

    /** プロバイダー名 */
    public static final String NAME = "NeuronGpioProvider";
    /** input register address */
    public static final int REG_VREFINT = 0x0005;
    /** input register address */
    public static final int REG_VREF = 0x03F1;
    /** modbus register address */
    public static final int REG_AI_SETTING = 0x0400;
    /** modbus register address */
    public static final int REG_AI_1_V_DEVIATION = 0x0401;
    /** modbus register address */
    public static final int REG_AI_1_V_OFFSET = 0x402;
    /** modbus register address */
    public static final int REG_AI_1_A_DEVIATION = 0x403;
    /** modbus register address */
    public static final int REG_AI_1_A_OFFSET = 0x404;

    private static final Log LOGGER = LogFactory.getLog(NeuronModbusProviderBase.class);

    /**
     * Created by start and cleared by stop; while it exists, its single thread runs the monitor
     * task.
     */
    private ScheduledExecutorService monitorService;
    private ModbusMaster mbMaster;
    /**
     * Maps a register address to the last 16-bit value read from it. A missing key means the
     * address was never read successfully. If a later read fails, the earlier value stays. It is a
     * concurrent map because the monitor thread writes it while callers read it from their own
     * threads.
     */
    private Map<Integer, Integer> registerMap = new ConcurrentHashMap<Integer, Integer>();
    /**
     * The registers whose ports are updated after each poll, in the order they were added.
     */
    private List<NeuronRegister> monitorRegisters = new ArrayList<NeuronRegister>();

    private NeuronDevice neuronDevice;
    private NeuronRegisterProvider neuronRegisterProvider;

    /**
     * コンストラクタ
     * @param neuronDevice デバイス
     * @param neuronRegisterProvider レジスタ定義
     */
    public NeuronModbusProviderBase(NeuronDevice neuronDevice, NeuronRegisterProvider neuronRegisterProvider) {
        this.neuronDevice = neuronDevice;
        this.neuronRegisterProvider = neuronRegisterProvider;
    }

    /**
     * modbusアドレス取得
     * @return modbusアドレス
     */
    public abstract int getModbusAddress();

    /**
     * 監視のインターバル(ミリ秒)
     * @return
     */
    public abstract long getMonitorInterval();

    /**
     * ModbusMaster取得
     * @return
     */
    public ModbusMaster getModbusMaster() {
        return mbMaster;
    }

    /**
     * ModbusMaster設定
     * @param master
     */
    protected void setModbusMaster(ModbusMaster master) {
        this.mbMaster = master;
    }

    /**
     * 開始
     */
    void start() throws Exception {
        // The task runs once on the calling thread so the ports hold values when start returns. It
        // is then scheduled with the interval as its initial delay, so with 1000 ms the polls run
        // at 0, 1000, 2000 ms and so on.
        this.monitorService = Executors.newSingleThreadScheduledExecutor();
        RegisterMonitorTask task = new RegisterMonitorTask();
        task.run();
        this.monitorService.scheduleAtFixedRate(task, getMonitorInterval(), getMonitorInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * 停止
     */
    void stop() {
        try {
            if(monitorService != null) {
                // shutdown lets a poll already in progress finish. The wait is capped at five
                // seconds, and an interrupt during the wait is only logged.
                monitorService.shutdown();
                monitorService.awaitTermination(5, TimeUnit.SECONDS);
                monitorService = null;
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    public String getName() {
        return NAME;
    }

    public void monitor(NeuronRegister pin) {
        this.monitorRegisters.add(pin);
    }

    public void setState(NeuronRegister pin, boolean state) {
        // The coil number already includes the unit offset, so it is sent to the slave unchanged.
        int no = pin.getCoilNo();

        try {
            mbMaster.writeSingleCoil(getModbusAddress(), no, state);
        } catch (Exception e) {
            throw new NeuronRuntimeException(e);
        }
    }

    /**
     * Does nothing for any pin.
     */
    public void setPwm(NeuronRegister pin, int value) {
        // not supported
    }

    public void setValue(NeuronRegister pin, double value) {
        int addr = pin.getRegisterNo();
        // Only AO pins are written. The cast truncates toward zero, so 2.9 is written as 2.
        if(pin.getDataType() == NeuronRegisterType.AO) {
            setRegister(addr, (int) value);
        }
    }

    /**
     * レジスタ値をバイト配列で取得
     * @param address アドレス
     * @return 上位バイト、下位バイトの順の配列 未取得の場合はnull
     */
    public byte[] getRegisterBytes(int address) {
        Integer reg = registerMap.get(address);
        if (reg != null) {
            // Returns the high byte first, so a cached value of 0x1234 gives {0x12, 0x34}.
            return new byte[]{(byte) ((0xff & (reg.intValue() >> 8))), (byte) (0xff & reg.intValue())};
        }
        return null;
    }

    public void setRegister(int address, int ...vals) {
        try {
            // The values go to consecutive registers starting at address, so two values written at
            // 100 land in 100 and 101.
            mbMaster.writeMultipleRegisters(getModbusAddress(), address, vals);
        } catch (Exception e) {
            LOGGER.error("set register address="+address+", vals="+ArrayUtils.toString(vals));
            throw new NeuronRuntimeException(e);
        }
    }

    /**
     * int値のレジスタ値取得
     * @param address アドレス
     * @return レジスタ値 未取得の場合は-1
     */
    public int getRegisterInt(int address) {
        Integer reg = registerMap.get(address);
        if (reg != null) {
            return reg.intValue();
        }
        // Returns -1 when the address has never been read, instead of throwing as getRegisterState
        // does.
        return -1;
    }

    /**
     * 状態の取得
     * @param address アドレス
     * @param bit ビット
     * @return true: 1 false: 0
     */
    public boolean getRegisterState(int address, int bit) {
        Integer reg = registerMap.get(address);
        if (reg != null) {
            // Shifts the bit down and tests it: a value of 5 (binary 101) gives true for bit 2 and
            // false for bit 1.
            return (reg.intValue() >> bit & 1) == 1;
        } else {
            throw new IllegalArgumentException("unknown address=" + address);
        }
    }

    /**
     * モニター用のタスク
     */
    private class RegisterMonitorTask implements Runnable {
        @Override
        public void run() {
            LOGGER.debug("run monitor. mbAddr=" + getModbusAddress());
            // Without a master there is nothing to read, and the ports keep their current values.
            if(mbMaster == null) {
                return;
            }

            // read multiple registers
            for (int[] a : neuronRegisterProvider.getRegisterIntervals()) {
                try {
                    int[] regs = mbMaster.readInputRegisters(getModbusAddress(), a[0], a[1] - a[0] + 1);
                    for (int i = 0; i < regs.length; i++) {
                        registerMap.put(i + a[0], regs[i]);
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("read registers error. mbAddr=%d, start=%d, end=%d", getModbusAddress(),
                                    a[0], a[1]), e);
                }
            }

            try {
                // Locks the task instance for the whole pass over monitorRegisters.
                synchronized (this) {
                    for (NeuronRegister npin : monitorRegisters) {
                        // The port is looked up by the register's name on every poll.
                        IDataPort pin = neuronDevice.getPort(npin.getName());
                        switch (npin.getDataType()) {
                            case DI:
                                // The port's type decides whether a DI is reported as a counter
                                // value or as a 0/1 level.
                                if(pin.isType(16416)) {
                                    long count = getRegisterInt(npin.getCountRegisterNo()) & 0xFFFFFFFF;
                                    pin.setCount(count);
                                } else if (pin.isType(16385)) {
                                    // Throws if this register has not been read yet. The outer
                                    // catch logs it and skips the remaining registers for this
                                    // poll.
                                    boolean istate = getRegisterState(npin.getRegisterNo(), npin.getBitNo());
                                    pin.setValue(istate ? 1 : 0);

                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("PIN:" + npin.getName() + ", EVENT:" + istate);
                                    }
                                }

                                break;
                            case AI:
                                double aival = 0;
                                double vrefint = getRegisterInt(REG_VREFINT);
                                // For example, unit 2 reads its reference from 0x03F1 + 100.
                                double vref = getRegisterInt(REG_VREF + (npin.getUnitNo() - 1) * 100);
                                // Unit 1 converts a raw ADC count; every other unit reports a
                                // float.
                                if(npin.getUnitNo() == 1) {
                                    // デバイス：ADCレジスタの値を変換する
                                    aival = getRegisterInt(npin.getRegisterNo());

                                    if(getRegisterState(REG_AI_SETTING, 0)) {
                                        double adev = getRegisterInt(REG_AI_1_A_DEVIATION);
                                        double aoff = getRegisterInt(REG_AI_1_A_OFFSET);
                                        // Example: with vref equal to vrefint, a raw value of 2048
                                        // and zero deviation and offset, the result is 3.3 * 0.5 *
                                        // 10 = 16.5. A deviation of 100 scales that by 1.01.
                                        aival = 3.3 * vref / vrefint * (aival / 4096.0) * 10 * (1 + adev / 10000)
                                                        + (aoff / 10000);
                                    } else {
                                        double vdev = getRegisterInt(REG_AI_1_V_DEVIATION);
                                        double voff = getRegisterInt(REG_AI_1_V_OFFSET);
                                        // Same example in voltage mode: 3.3 * 3 * 0.5 = 4.95.
                                        aival = 3.3 * vref / vrefint * 3 * (aival / 4096.0) * (1 + vdev / 10000)
                                                        + (voff / 10000);
                                    }
                                } else {
                                    // 拡張ボード：レジスタ2個の値をfloatと見做して変換する
                                    byte[] low = getRegisterBytes(npin.getRegisterNo());
                                    byte[] high = getRegisterBytes(npin.getRegisterNo() + 1);
                                    // The bytes are ordered high word then low word for the
                                    // big-endian buffer, so a low word of 0x0000 and a high word
                                    // of 0x3F80 give 1.0. If either register is not cached, the
                                    // array is null and the outer catch ends this poll's updates.
                                    byte[] floatb = new byte[] { high[0], high[1], low[0], low[1] };
                                    aival = ByteBuffer.wrap(floatb).getFloat();
                                }
                                pin.setValue(aival);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("update pin error.", e);
            }
        }
    }

    public void setDebounce(NeuronRegister pin, int debounce) {
        // Writes ten times the given value, so 5 becomes 50.
        setRegister(pin.getDebounceNo(), debounce * 10);
    }

    public void setCounter(NeuronRegister pin, long count) {
        // Splits the count low word first, so 0x12345 is written as 0x2345 and then 0x0001. Bits
        // above 32 are dropped.
        setRegister(pin.getRegisterNo(), (int) (count & 0xffff), (int) ((count >> 16) & 0xffff));
    }

    public void setAnalogMode(NeuronRegister pin, NeuronAnalogMode mode) {
        // Unit 1 has one shared setting register that takes only 0 or 1, so every mode other than
        // Current_20 writes 0. Other units write the mode's own value to their AI mode register.
        if (pin.getUnitNo() == 1) {
            if (NeuronAnalogMode.Current_20 == mode) {
                setRegister(REG_AI_SETTING, 1);
            } else {
                setRegister(REG_AI_SETTING, 0);
            }
        } else {
            int regAdr = pin.getAiModeNo();
            setRegister(regAdr, mode.getModeValue());
        }
    }

    /**
     * Prints each flag in a six-column field, then the title on the same line.
     */
    static void printBits(String title, boolean[] ir) {
        for (boolean i : ir) {
            System.out.format("%6s", i);
        }
        System.out.format("  %s%n", title);
    }

    /**
     * Prints each value as binary digits, right-aligned in eight columns, then the title.
     */
    static void printHex(String title, int[] bytes) {
        for (int i : bytes) {
            System.out.format("%8s ", Integer.toBinaryString(i));
        }
        System.out.format("%s%n", title);
    }
}
