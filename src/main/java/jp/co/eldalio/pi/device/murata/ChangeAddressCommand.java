/*
 * Builds a Modbus write request (function 0x10, one register at 0x0026) carrying the new address,
 * with the CRC appended low byte first; the base class collects the 8-byte echo reply, and
 * completion rests on its CRC check alone.
 */
package jp.co.eldalio.pi.device.murata;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * アドレス変更コマンド
 */
public class ChangeAddressCommand extends Slt5009Command {
    private byte[] command = new byte[] { 0, 0x10, 0, 0x26, 0, 0x01 ,0x02, 0, 0, 0 ,0};

    public ChangeAddressCommand(int address, int newAddress) {
        super(address, 8);

        command[0] = (byte) address;
        // Only the low register byte is set, so the new address is cut to 8 bits.
        command[8] = (byte) newAddress;

        int cr = CRC16Utils.getCRC(command, 0, command.length - CRC_LEN);
        command[command.length - 1] = (byte) (cr >> 8);
        command[command.length - 2] = (byte) cr;
    }


    @Override
    public long getTimeout() {
        // Overrides the 1500 ms default with 10 s.
        return 10000;
    }

    @Override
    public byte[] toBytes() {
        return command;
    }

    @Override
    public void parseResponse(byte[] data) {
        // nothing.
    }
}
