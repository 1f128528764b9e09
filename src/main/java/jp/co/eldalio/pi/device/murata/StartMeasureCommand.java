/*
 * Builds a Modbus write of value 1 to register 0x0A that starts a measurement; the coordinator
 * sends it to address 0 as a broadcast. For address 0 the command is complete at construction, so
 * no reply is awaited; other addresses expect an 8-byte echo accepted on its CRC alone.
 */
package jp.co.eldalio.pi.device.murata;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * 測定開始コマンド
 */
public class StartMeasureCommand extends Slt5009Command {
    private byte[] command = new byte[] { 0, 0x10, 0, 0x0a, 0, 0x01 ,0x02, 0, 0x01 ,0 ,0};

    public StartMeasureCommand(int address) {
        super(address, 8);

        if (address == 0) {
            // アドレス0はコマンドを送るだけ。レスポンスなし。
            setCompleted(true);
        }

        command[0] = (byte) address;
        int cr = CRC16Utils.getCRC(command, 0, command.length - CRC_LEN);
        command[command.length - 1] = (byte) (cr >> 8);
        command[command.length - 2] = (byte) cr;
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
