/*
 * Read-side table for the input-register ports: register offset i serves the i-th port in the
 * list. A null value reads as NO_DATA, and other values are truncated by intValue. No write method
 * is overridden here.
 */
package jp.co.eldalio.pi.device.modbus;

import com.intelligt.modbus.jlibmodbus.data.ModbusHoldingRegisters;
import com.intelligt.modbus.jlibmodbus.exception.IllegalDataAddressException;

import java.util.List;

/**
 * Modbusスレーブ用Input情報.
 */
public class ModbusSlaveInputRegisters extends ModbusHoldingRegisters {

    /**
     * Returned for a port whose value is null.
     */
    private static final int NO_DATA = -32768;

    private List<ModbusSlaveInputRegisterPort> registerPorts;

    public ModbusSlaveInputRegisters(List<ModbusSlaveInputRegisterPort> registerPorts) {
        this.registerPorts = registerPorts;
    }

    @Override
    public int getQuantity() {
        return (registerPorts != null) ? registerPorts.size() : 0;
    }

    @Override
    public int getInt16At(int i) throws IllegalDataAddressException {
        // Offsets at or past the list size, or a null list, raise IllegalDataAddressException.
        if (registerPorts != null && registerPorts.size() > i) {
            Number value = registerPorts.get(i).getValue();
            return (value != null) ? value.intValue() : NO_DATA;
        }

        throw new IllegalDataAddressException(i);
    }

    @Override
    public int[] getRange(int offset, int quantity) throws IllegalDataAddressException {
        // The requested range must lie wholly inside the list. With 4 ports, offset 2 and quantity
        // 2 pass, but offset 3 and quantity 2 fail.
        if (offset < 0 || quantity < 1 || registerPorts == null
                || registerPorts.size() < offset + quantity) {
            throw new IllegalDataAddressException(offset);
        }

        int[] registers = new int[quantity];

        for (int i = offset, j = 0; i < offset + quantity; i++, j++) {
            Number value = registerPorts.get(i).getValue();
            registers[j] = (value != null) ? value.intValue() : NO_DATA;
        }

        return registers;
    }
}
