/*
 * Exposes a list of holding-register ports as the library's holding register table, so Modbus
 * reads return the ports' current values and writes store into the ports. Register offset i is the
 * i-th port in the list. A port with no value reads as NO_DATA, and other values are truncated by
 * intValue, so 12.7 reads as 12.
 */
package jp.co.eldalio.pi.device.modbus;

import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.data.ModbusHoldingRegisters;
import com.intelligt.modbus.jlibmodbus.exception.IllegalDataAddressException;
import com.intelligt.modbus.jlibmodbus.exception.IllegalDataValueException;

import java.util.List;

/**
 * Modbusスレーブ用ホールディングレジスタ.
 */
public class ModbusSlaveHoldingRegisters extends ModbusHoldingRegisters {

    /**
     * Returned for a port whose value is null.
     */
    private static final int NO_DATA = -32768;

    private List<ModbusSlaveHoldingRegisterPort> registerPorts;

    public ModbusSlaveHoldingRegisters(List<ModbusSlaveHoldingRegisterPort> registerPorts) {
        this.registerPorts = registerPorts;
    }

    @Override
    public int getQuantity() {
        return (registerPorts != null) ? registerPorts.size() : 0;
    }

    @Override
    public int getInt16At(int i) throws IllegalDataAddressException {
        // An offset equal to or beyond the list size raises IllegalDataAddressException, as does a
        // null list.
        if (registerPorts != null && registerPorts.size() > i) {
            Number value = registerPorts.get(i).getValue();
            return (value != null) ? value.intValue() : NO_DATA;
        }

        throw new IllegalDataAddressException(i);
    }

    @Override
    public void setInt16At(int i, int i16) throws IllegalDataAddressException,
            IllegalDataValueException {
        if (registerPorts != null && registerPorts.size() > i) {
            // A value the library rejects as a register value raises IllegalDataValueException and
            // leaves the port unchanged.
            if (Modbus.checkRegisterValue(i16)) {
                registerPorts.get(i).setValue(i16);
            } else {
                throw new IllegalDataValueException();
            }
        } else {
            throw new IllegalDataAddressException(i);
        }
    }

    @Override
    public void setImpl(int offset, Integer value) throws IllegalDataAddressException,
            IllegalDataValueException {
        // Delegates to setInt16At, so single and range writes follow the same address and value
        // checks.
        setInt16At(offset, value);
    }

    @Override
    public int[] getRange(int offset, int quantity) throws IllegalDataAddressException {
        // The whole range must fit. With 3 ports, offset 1 and quantity 2 pass, but quantity 3
        // fails because 1 + 3 exceeds 3.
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

    @Override
    public void setRange(int offset, int[] range) throws IllegalDataAddressException,
            IllegalDataValueException {
        // Bounds are checked for the whole range before anything is written.
        if (offset < 0 || registerPorts == null || registerPorts.size() < offset + range.length) {
            throw new IllegalDataAddressException(offset);
        }

        // The lock covers the whole batch. Values are still checked one at a time, so a rejected
        // value stops the loop with the earlier registers already written.
        synchronized (this) {
            for (int i = 0; i < range.length; i++) {
                setImpl(offset + i, range[i]);
            }
        }
    }
}
