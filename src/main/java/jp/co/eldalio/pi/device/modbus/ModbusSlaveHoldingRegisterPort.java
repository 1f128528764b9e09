/*
 * Plain data port for one holding register; its port id and type pass straight to DataPortImpl.
 */
package jp.co.eldalio.pi.device.modbus;

import jp.co.eldalio.pi.device.DataPortImpl;

/**
 * Modbusスレーブ用ホールディングレジスタポート.
 */
public class ModbusSlaveHoldingRegisterPort extends DataPortImpl {

    public ModbusSlaveHoldingRegisterPort(String portId, int type) {
        super(portId, type);
    }

}
