/*
 * Reads the single register 0x0C and keeps it as the measurement-done flag that the end device
 * polls before reading data.
 */
package jp.co.eldalio.pi.device.murata;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * 測定完了状態確認
 */
public class ReadStateCommand extends Slt5009Command {
    public static final byte SNSR_STATE = 0x0c;
    private static final int HEADER_LEN = 3;
    private static final int DATA_LEN = 1;
    private byte[] command = new byte[] { 0, 0x03, 0, SNSR_STATE, 0, DATA_LEN ,0, 0};
    private int state = 0; // 測定完了状態

    public ReadStateCommand(int address) {
        // 3 header bytes + 2 data bytes + 2 CRC bytes = 7-byte reply.
        super(address, HEADER_LEN + DATA_LEN * 2 + CRC_LEN);

        command[0] = (byte) address;
        int cr = CRC16Utils.getCRC(command, 0, command.length - CRC_LEN);
        command[command.length - 1] = (byte) (cr >> 8);
        command[command.length - 2] = (byte) cr;
    }

    /**
     * 測定完了状態を返す
     * @return 0=測定完了していない, 1=測定完了
     */
    public int getState() {
        return state;
    }

    @Override
    public byte[] toBytes() {
        return command;
    }

    @Override
    public void parseResponse(byte[] data) {
        // Bytes 3 and 4 hold the register high byte first; the end device treats only 1 as done.
        state = ((data[3] & 0x00ff) << 8) | (data[4] & 0x00ff);
    }
}
