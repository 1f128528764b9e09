/*
 * Connects one provider to a Modbus TCP server at a configured host and port, polls it every
 * second and addresses every request to slave ID 0. Unlike the serial variant, each provider opens
 * and closes its own master, with no sharing. Start connects before setting the master, so a
 * failed connect leaves the provider without a master and stop has nothing to disconnect. main is
 * a manual two-register read.
 */
package jp.co.eldalio.pi.device.unipi;

import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.exception.ModbusIOException;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;
import com.intelligt.modbus.jlibmodbus.master.ModbusMasterFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modbus TCP のプロバイダーベースクラス
 */
public class NeuronModbusTcpProviderBase extends NeuronModbusProviderBase {
    private static final Log LOGGER = LogFactory.getLog(NeuronModbusTcpProviderBase.class);

    private String ipAddress;
    private int port;

    public NeuronModbusTcpProviderBase(NeuronDevice neuronDevice, NeuronRegisterProvider neuronRegisterProvider,
                                           String ipAddress, int port) throws Exception {
        super(neuronDevice, neuronRegisterProvider);

        this.ipAddress = ipAddress;
        this.port = port;
    }

    @Override
    public int getModbusAddress() {
        // Every request from this provider carries slave ID 0.
        return 0;
    }

    @Override
    public long getMonitorInterval() {
        return 1000;
    }

    @Override
    void start() throws Exception {
        TcpParameters tcpParam = new  TcpParameters(ipAddress, port, true);
        ModbusMaster mbMaster = ModbusMasterFactory.createModbusMasterTCP(tcpParam);
        // The server has three seconds to answer each request before it counts as failed.
        mbMaster.setResponseTimeout(3000);

        LOGGER.debug("connect=" + ipAddress + ":"+ port);
        // If connect throws, start ends here, so no master is set and no polling is scheduled.
        mbMaster.connect();
        setModbusMaster(mbMaster);

        super.start();
    }

    @Override
    void stop() {
            // Polling stops before the disconnect, so the task cannot send on a closed connection.
            super.stop();

        try {
            // Null when start failed before a master was set.
            if(getModbusMaster() != null) {
                // disconnect
                if (getModbusMaster().isConnected()) {
                            LOGGER.debug("disconnect=" + ipAddress + ":"+ port);
                    getModbusMaster().disconnect();
                }
            }
        } catch (ModbusIOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    public static void main(String[] argv) throws Exception {
    	Modbus.setAutoIncrementTransactionId(true);

        TcpParameters tcpParam = new  TcpParameters("192.168.1.70", 502, true);

        ModbusMaster master = ModbusMasterFactory.createModbusMasterTCP(tcpParam);
        master.setResponseTimeout(1000);
        try {
            master.connect();

            // Reads one register at 0x407 and one at 0x0000 from slave ID 0 and prints each in
            // binary.
            int[] reg = master.readInputRegisters(0, 0x407, 1);
            printHex("Register:", reg);

            reg = master.readInputRegisters(0, 0x0000, 1);
            printHex("Register:", reg);

        } finally {
            master.disconnect();
        }
    }
}
