/*
 * Serves values from this node as a Modbus slave over TCP or RTU. onInit parses two JSON arrays of
 * register definitions from config. onStart turns each input entry into a port that mirrors a
 * component's value and each holding entry into a writable port, hands both lists to the library's
 * data holder and starts listening. Writes from a master land in holding ports, and their updates
 * come back through portDataUpdated into the holding definitions. onStop shuts the slave down,
 * keeps the holding-port listeners for the next start, and saves the definitions to the database
 * if any value changed.
 */
package jp.co.eldalio.pi.device.modbus;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.serial.SerialParameters;
import com.intelligt.modbus.jlibmodbus.serial.SerialPortFactoryJSerialComm;
import com.intelligt.modbus.jlibmodbus.serial.SerialUtils;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlave;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlaveFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Modbusスレーブ.
 */
public class ModbusSlaveDevice extends AbstractDevice implements IModbusParams, ILicensee, IDataPortListener {

    public static final String KEY_MODBUS_TYPE = "ModbusType";
    public static final String KEY_MODBUS_DEVICE_ADDRESS = "ModbusRtuAddress";
    public static final String KEY_MODBUS_REGISTERS = "ModbusRegisters";
    public static final String KEY_HOLDING_REGISTERS = "HoldingRegisters";
    public static final String KEY_MODBUS_TCP_PORT = "ModbusTcpPort";

    public static final String WORK_PORT_VALUE = "-VAL";

    /**
     * Field names inside each JSON register definition: address names the port, componentId picks
     * the source component, and value holds the persisted holding value.
     */
    private static final String REG_ADDRESS = "address";
    @SuppressWarnings("unused")
    private static final String REG_VALUE_TYPE = "valueType";
    private static final String REG_COMP_ID = "componentId";
    private static final String REG_VALUE = "value";

    private int modbusAddress;

    private ModbusSlave mbSlave;

    private String modbusType;

    private static final Log LOGGER = LogFactory.getLog(ModbusSlaveDevice.class);

    private final ObjectMapper jsonMapper = new ObjectMapper();

    private MapParams[] inputRegisters;
    private MapParams[] holdingRegisters;

    /**
     * Holding-port listeners saved by onStop under their port id, such as "H-5", so onStart can
     * reattach them to the newly built port with the same id.
     */
    private Map<String, Collection<IDataPortListener>> holdingListeners =
            new HashMap<String, Collection<IDataPortListener>>();

    public ModbusSlaveDevice(Long id) {
        super(id);

        MapParams config = getConfig();
        config.setString("DeviceName", ModbusSlaveDevice.class.getSimpleName());
        config.setInt(KEY_MODBUS_DEVICE_ADDRESS, 1);
        config.setInt(KEY_MODBUS_TCP_PORT, 502);

        SerialPortUtils.setDefaultConfigs(config);
    }

    @Override
    public int getFunctionCode() {
        return 64;
    }

    @Override
    protected void onInit() throws Exception {
        MapParams config = getConfig();
        // Defaults to TCP when ModbusType is absent, unlike the master device, which defaults to
        // RTU.
        modbusType = config.getString(KEY_MODBUS_TYPE, MB_TYPE_TCP);
        modbusAddress = config.getInt(KEY_MODBUS_DEVICE_ADDRESS, 1);

        // An absent key yields "[]", so both arrays are empty rather than null after onInit;
        // malformed JSON throws out of onInit.
        String inputRegs = getConfig().getString(KEY_MODBUS_REGISTERS, "[]");
        inputRegisters = jsonMapper.readValue(inputRegs, MapParams[].class);

        String holdingRegs = getConfig().getString(KEY_HOLDING_REGISTERS, "[]");
        holdingRegisters = jsonMapper.readValue(holdingRegs, MapParams[].class);
    }

    @Override
    protected void onStart() throws Exception {
        // Cleared on each start, so onStop saves only the changes made during this run.
        holdRegUpdated = false;

        clearPorts();
        EldalioPiNode node = SysRuntime.getNode();

        List<ModbusSlaveInputRegisterPort> registerPorts = new ArrayList<ModbusSlaveInputRegisterPort>();
        // A register's Modbus offset is the entry's position in the array, not its address field.
        // The address only builds the port id: address 5 gives "I-5", and a missing address gives
        // "I--1".
        for (MapParams regParam : inputRegisters) {
            ModbusSlaveInputRegisterPort port =
                    new ModbusSlaveInputRegisterPort("I-" + regParam.getInt(REG_ADDRESS, -1),
                            regParam.getLong(REG_COMP_ID, -1L));
            // If no component is found, the port keeps no value and reads as NO_DATA. A found
            // component pushes its current value once here and later through the listener.
            IComponent compo = node.getComponent(port.getComponentId());
            if (compo != null) {
                compo.addListener(port);
                port.componentValueUpdated(compo);
            }
            addPort(port);
            registerPorts.add(port);
        }

        List<ModbusSlaveHoldingRegisterPort> holdingPorts =
                new ArrayList<ModbusSlaveHoldingRegisterPort>();
        for (MapParams regParam : holdingRegisters) {
            ModbusSlaveHoldingRegisterPort port =
                    new ModbusSlaveHoldingRegisterPort("H-" + regParam.getInt(REG_ADDRESS, -1),
                            16388);
            // On the first start the map is empty and this device listens; after a restart, the
            // collection saved by onStop is reused instead.
            Collection<IDataPortListener> lsn = holdingListeners.get(port.getPortId());
            if (lsn != null) {
                port.addListener(lsn.toArray(new IDataPortListener[0]));
            } else {
                port.addListener(this);
            }
            // Restores the persisted holding value; an empty or missing value leaves the port
            // without one.
            String dval = regParam.getString(REG_VALUE, "");
            if (!dval.isEmpty()) {
                port.setValue(Double.parseDouble(dval));
            }
            addPort(port);
            holdingPorts.add(port);
        }

        if (MB_TYPE_RTU.equals(modbusType)) {
            mbSlave = createRtu();
        } else {
            mbSlave = createTcp();
        }

        // The server address must be set before listen so the slave answers to the configured id.
        mbSlave.setServerAddress(modbusAddress);

        // Both data holders wrap the same lists that were filled above, so register i is always
        // the i-th port built in this method.
        ModbusSlaveInputRegisters modbusSlaveInputRegisters =
                new ModbusSlaveInputRegisters(registerPorts);
        mbSlave.getDataHolder().setInputRegisters(modbusSlaveInputRegisters);

        ModbusSlaveHoldingRegisters modbusSlaveHoldingRegisters =
                new ModbusSlaveHoldingRegisters(holdingPorts);
        mbSlave.getDataHolder().setHoldingRegisters(modbusSlaveHoldingRegisters);

        // 必要なエラーログをonにして監視用にする。
        Modbus.setLogLevel(Modbus.LogLevel.LEVEL_WARNINGS);

        mbSlave.listen();
    }

    @Override
    protected void onStop() throws Exception {

        EldalioPiNode node = SysRuntime.getNode();

        for (IDataPort port : getDataPorts()) {
            if (port instanceof ModbusSlaveInputRegisterPort) {
                ModbusSlaveInputRegisterPort mbPort = (ModbusSlaveInputRegisterPort) port;
                IComponent compo = node.getComponent(mbPort.getComponentId());
                if (compo != null) {
                    compo.removeListener(mbPort);
                }
            } else if (port instanceof ModbusSlaveHoldingRegisterPort) {
                // Saves the listeners before clearing them, so that the next onStart can give them
                // back to the replacement port.
                holdingListeners.put(port.getPortId(), port.getListeners());
                port.removeAllListeners();
            }
        }

        if (mbSlave != null) {
            mbSlave.shutdown();
            mbSlave = null;
        }

        // Writes to the database only when portDataUpdated changed a holding definition during
        // this run.
        if (holdRegUpdated) {
            DeviceDao.saveDeviceConfig(getId(), KEY_HOLDING_REGISTERS,
                    jsonMapper.writeValueAsString(holdingRegisters));
        }
    }

    private boolean holdRegUpdated;

    private String getPortValKey(IDataPort port) {
        return "D" + getId() + "." + port.getPortId() + WORK_PORT_VALUE;
    }

    private ModbusSlave createTcp() throws Exception {
        TcpParameters tcpParameters = new TcpParameters();

        // Listens on the node's own IP address at the configured port, which defaults to 502.
        tcpParameters.setHost(getNode().getIpAddress());
        tcpParameters.setPort(getConfig().getInt(KEY_MODBUS_TCP_PORT, 502));

        ModbusSlave slave = ModbusSlaveFactory.createModbusSlaveTCP(tcpParameters);
        slave.setReadTimeout(0);

        return slave;
    }

    private ModbusSlave createRtu() throws Exception {
        SerialUtils.setSerialPortFactory(new SerialPortFactoryJSerialComm());
        SerialParameters sp = SerialPortUtils.cleateSerialParameters(getConfig());

        ModbusSlave slave = ModbusSlaveFactory.createModbusSlaveRTU(sp);
        slave.setReadTimeout(0);

        LOGGER.info("device = " + sp.getDevice());

        // 必要なエラーログをonにして監視用にする。
        Modbus.setLogLevel(Modbus.LogLevel.LEVEL_WARNINGS);
        return slave;
    }

    @Override
    public void portDataUpdated(IDataPort port) {
        // Matches holding definitions whose address equals the port id minus its two-character
        // prefix, so "H-5" matches address 5. A definition is rewritten when it has no stored
        // value, or when the port has a value and the stored string is empty or numerically
        // different. Stored "12" with port value 12 changes nothing, while port value 15 stores
        // "15" and sets the save flag. A null port value never replaces a stored string, and a
        // non-numeric stored string makes parseDouble throw NumberFormatException.
        for (MapParams regParam : holdingRegisters) {
            int adr = regParam.getInt(REG_ADDRESS, -1);
            // port側の値をregsiterに転記
            if (port.getPortId().substring(2).equals("" + adr)) {
                String rval = regParam.getString(REG_VALUE);
                Number pval = port.getValue();
                if ((rval == null)
                        || (((pval != null)) && (rval.isEmpty()
                                || Double.parseDouble(rval) != pval.doubleValue()))) {
                    regParam.setString(REG_VALUE, pval != null ? pval.toString() : null);
                    holdRegUpdated = true;
                }
            }
        }
    }

}
