/*
 * Enumerates two data kinds, INT_16 and FLOAT_16.
 */
package jp.co.eldalio.pi.device.modbus;

/**
 * データ種別.
 */
public enum ModbusDataType {

    INT_16, FLOAT_16;

}
