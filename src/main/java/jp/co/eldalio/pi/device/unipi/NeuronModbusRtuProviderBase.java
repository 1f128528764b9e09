/*
 * Connects providers to slaves over a serial Modbus RTU line, using even parity and the configured
 * baud rate. Providers on the same device name share one master through two static maps: one maps
 * each device to its connected master, the other to the set of started providers. The first start
 * for a device creates and connects the master. Every later start only joins that device's set.
 * Stop leaves the set, and the provider that empties it disconnects the master. main is a
 * standalone manual exchange with one slave.
 */
package jp.co.eldalio.pi.device.unipi;

import com.intelligt.modbus.jlibmodbus.exception.ModbusIOException;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;
import com.intelligt.modbus.jlibmodbus.master.ModbusMasterFactory;
import com.intelligt.modbus.jlibmodbus.serial.SerialParameters;
import com.intelligt.modbus.jlibmodbus.serial.SerialPort;
import com.intelligt.modbus.jlibmodbus.serial.SerialPortFactoryJSerialComm;
import com.intelligt.modbus.jlibmodbus.serial.SerialUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modbus RTUデバイスのプロバイダーベースクラス
 *
 */
public class NeuronModbusRtuProviderBase extends NeuronModbusProviderBase {
    private static final Log LOGGER = LogFactory.getLog(NeuronModbusRtuProviderBase.class);
    /**
     * Shared by every instance and keyed by device name, so all slaves on one serial line go
     * through a single connection.
     */
    private static Map<String, ModbusMaster> rtuMasterMap = new HashMap<String, ModbusMaster>();
    /**
     * Holds the providers currently started on each device. The master is disconnected once this
     * set becomes empty.
     */
    private static Map<String, Set<NeuronModbusRtuProviderBase>> rtuRefMap = new HashMap<String, Set<NeuronModbusRtuProviderBase>>();

    private String device;
    /**
     * The slave ID sent with each request. It is what tells apart providers that share one master.
     */
    private int modbusAddress;
    private int baudRate;

    public NeuronModbusRtuProviderBase(NeuronDevice neuronDevice, NeuronRegisterProvider neuronRegisterProvider,
                    String rtuPort, int address, int baudRate) throws Exception {
        super(neuronDevice, neuronRegisterProvider);
        this.device = rtuPort;
        this.modbusAddress = address;
        this.baudRate = baudRate;
    }

    public String getRtuDeviceName() {
        return device;
    }

    @Override
    public long getMonitorInterval() {
        return 1000;
    }

    @Override
    void start() throws Exception {
        String devName = getRtuDeviceName();
        // Reuses a master that another provider already opened on this device.
        ModbusMaster mbMaster = rtuMasterMap.get(devName);
        if (mbMaster == null) {
            SerialParameters serialParam = new SerialParameters();
            serialParam.setDevice(device);
            serialParam.setBaudRate(SerialPort.BaudRate.getBaudRate(baudRate));
            serialParam.setParity(SerialPort.Parity.EVEN);
            mbMaster = ModbusMasterFactory.createModbusMasterRTU(serialParam);
            mbMaster.setResponseTimeout(5000);

            LOGGER.debug("connect=" + device);
            // Connect runs before either map is filled, so a failed connect leaves no entry and
            // the next start tries again.
            mbMaster.connect();
            rtuMasterMap.put(devName, mbMaster);
            rtuRefMap.put(devName, new HashSet<NeuronModbusRtuProviderBase>());
        }

        // A set, so starting the same provider twice registers it only once.
        rtuRefMap.get(devName).add(this);

        // The master must be set before super.start, or the first poll would return without
        // reading anything.
        setModbusMaster(mbMaster);
        super.start();
    }

    @Override
    void stop() {
        // Polling stops first, so this provider's task cannot use a master that the lines below
        // may disconnect.
        super.stop();

        Set<NeuronModbusRtuProviderBase> refSet = rtuRefMap.get(getRtuDeviceName());
        // A provider whose start failed at connect was never registered and holds no master.
        if (refSet == null || !refSet.remove(this)) {
            return;
        }

        // Only the last provider to leave a device's set closes the shared connection.
        if (refSet.size() == 0) {
            try {
                // disconnect
                if (getModbusMaster().isConnected()) {
                    LOGGER.debug("disconnect=" + device);
                    getModbusMaster().disconnect();
                }
                rtuMasterMap.remove(device);
            } catch (ModbusIOException e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

    @Override
    public int getModbusAddress() {
        return this.modbusAddress;
    }

    public static void main(String[] argv) throws Exception {
        // main chooses the serial port implementation explicitly before building its master.
        SerialUtils.setSerialPortFactory(new SerialPortFactoryJSerialComm());
        SerialParameters serialParam = new SerialParameters();
        serialParam.setDevice("COM7");
        serialParam.setBaudRate(SerialPort.BaudRate.getBaudRate(19200));
        serialParam.setParity(SerialPort.Parity.EVEN);

        ModbusMaster master = ModbusMasterFactory.createModbusMasterRTU(serialParam);
        master.setResponseTimeout(1000);
        try {
            master.connect();

            // Reads one input register at 0x3FF from slave 4 and prints it in binary.
            int[] reg = master.readInputRegisters(0x4, 0x3ff, 1);
            printHex("Register:", reg);

            boolean[] coils = master.readCoils(0x4, 0x0, 0x8);
            printBits("Coils", coils);

            // Turns coil 0 on between two reads of coils 0 to 7, so the printed rows show the
            // change.
            master.writeSingleCoil(0x4, 0x0, true);

            coils = master.readCoils(0x4, 0x0, 0x8);
            printBits("Coils", coils);
        } finally {
            master.disconnect();
        }
    }
}
