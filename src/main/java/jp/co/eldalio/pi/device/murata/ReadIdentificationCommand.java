/*
 * Builds a Modbus read request for five registers starting at 0 and, once the base class holds a
 * CRC-checked 15-byte reply, extracts three version numbers and a 32-bit serial number for the
 * getters.
 */
package jp.co.eldalio.pi.device.murata;

import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * 識別情報読み出し
 */
public class ReadIdentificationCommand extends Slt5009Command {
    private static final int HEADER_LEN = 3;
    private static final int START_ADDRESS = 0;
    private static final int DATA_LEN = 5;
    private byte[] command = new byte[] { 0, 0x03, 0, START_ADDRESS, 0, DATA_LEN, 0, 0 };
    private int majorVersion; // ソフトウェアメジャーバージョン
    private int minorVersion; // ソフトウェアマイナーバージョン
    private int revision; // ソフトウェア改定版
    private int serialNo; // シリアルNo

    public ReadIdentificationCommand(int address) {
        // 3 header bytes + 5 registers × 2 + 2 CRC bytes = 15.
        super(address, HEADER_LEN + DATA_LEN * 2 + CRC_LEN);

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
    public void parseResponse(byte[] data) throws Slt5009Exception {
        // Register data starts at byte 3; for the first three registers only the low byte (bytes
        // 4, 6, 8) is kept, so each part is 0 to 255.
        majorVersion = data[4] & 0x00ff;
        minorVersion = data[6] & 0x00ff;
        revision = data[8] & 0x00ff;
        // Registers 3 and 4 form one big-endian 32-bit number, e.g. bytes 00 00 12 34 give 4660; a
        // top byte of 0x80 or more makes it negative.
        serialNo = ((data[9] & 0x00ff) << 24)
                | ((data[10] & 0x00ff) << 16)
                | ((data[11] & 0x00ff) << 8)
                | (data[12] & 0x00ff);
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getRevision() {
        return revision;
    }

    public int getSerialNo() {
        return serialNo;
    }
}
