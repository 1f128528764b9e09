/*
 * Builds a read request frame in the constructor from the item's number and a station number;
 * getCommandBytes hands out that same array on every call.
 */
package jp.co.eldalio.pi.device.cemco;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 読み出しコマンドのエンコード。
 * STX 'A' PID(2桁) 0x00 0x00 'R' DNO(3桁) ETX BCC
 * BCCはPID先頭からETXまでの加算値の下位8ビット。
 */
public class PceReadCommand extends PceCommandBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(PceReadCommand.class);

    /**
     * Template frame: indexes 2-3 receive the PID digits, 7-9 the DNO digits and 11 the check
     * byte.
     */
    private byte[] sendBuffer = new byte[]{0x02, 0x41, 0x00, 0x00, 0x00, 0x00, 0x52, 0x00, 0x00, 0x00, 0x03, 0x00};

    public PceReadCommand(PceMetadata metadata, int pid, int hid) {
        super(metadata, pid);
        String text = String.format("%02d", pid);
        sendBuffer[2] = (byte) text.charAt(0);
        sendBuffer[3] = (byte) text.charAt(1);
        text = String.format("%03d", metadata.getDno());
        sendBuffer[7] = (byte) text.charAt(0);
        sendBuffer[8] = (byte) text.charAt(1);
        sendBuffer[9] = (byte) text.charAt(2);

        // Sums indexes 2 to 10, the ETX included, and skips the STX and 'A' bytes.
        int bcc = 0;
        for (int i = 2; i < (sendBuffer.length - 1); i++) {
            bcc += sendBuffer[i] & 0xFF;
        }
        sendBuffer[11] = (byte) (bcc & 0xFF);
    }

    @Override
    public byte[] getCommandBytes() {
        return sendBuffer;
    }

}
