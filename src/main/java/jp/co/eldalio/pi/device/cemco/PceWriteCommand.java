/*
 * Builds a write request frame in the constructor, with a four-digit hexadecimal value after the
 * item number; getCommandBytes returns that same array each time.
 */
package jp.co.eldalio.pi.device.cemco;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 書き込みコマンドのエンコード。
 * STX 'A' PID(2桁) 0x00 0x00 'W' DNO(3桁) DATA(16進4桁) ETX BCC
 * BCCはPID先頭からETXまでの加算値の下位8ビット。
 */
public class PceWriteCommand extends PceCommandBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(PceReadCommand.class);

    private byte[] sendBuffer = new byte[]{0x02, 0x41, 0x00, 0x00, 0x00, 0x00, 0x57, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x03, 0x00};

    public PceWriteCommand(PceMetadata metadata, int pid, int hid, Number data) {
        super(metadata, pid);
        String text = String.format("%02d", pid);
        sendBuffer[2] = (byte) text.charAt(0);
        sendBuffer[3] = (byte) text.charAt(1);
        text = String.format("%03d", metadata.getDno());
        sendBuffer[7] = (byte) text.charAt(0);
        sendBuffer[8] = (byte) text.charAt(1);
        sendBuffer[9] = (byte) text.charAt(2);
        // Scales by ten to the precision and truncates to 16 bits. Example: 12.5 with precision 1
        // gives 125, sent as "007D". A negative result such as -1 is formatted as its two's
        // complement, "FFFF".
        short val = (short) (data.doubleValue() * Math.pow(10.0, metadata.getPrecision()));
        text = String.format("%04X", val);
        sendBuffer[10] = (byte) text.charAt(0);
        sendBuffer[11] = (byte) text.charAt(1);
        sendBuffer[12] = (byte) text.charAt(2);
        sendBuffer[13] = (byte) text.charAt(3);

        // Sums indexes 2 to 14, the ETX included, and stores the low byte at index 15.
        int bcc = 0;
        for (int i = 2; i < (sendBuffer.length - 1); i++) {
            bcc += sendBuffer[i] & 0xFF;
        }
        sendBuffer[15] = (byte) (bcc & 0xFF);
    }

    @Override
    public byte[] getCommandBytes() {
        return sendBuffer;
    }

}
