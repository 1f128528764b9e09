/*
 * Base for one request/reply exchange with a sensor over Modbus: a subclass supplies request bytes
 * and a parser, while this class gathers reply bytes into a buffer sized for the expected reply,
 * checks for an error reply and the CRC, then parses and marks itself complete. The coordinator
 * sends toBytes, passes each incoming chunk to read, and waits until isCompleted turns true or the
 * timeout passes. The read position never resets, so each instance serves one exchange.
 */
package jp.co.eldalio.pi.device.murata;

import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.CRC16Utils;

/**
 * SLT-50-09コマンドベースクラス
 */
public abstract class Slt5009Command {
    /**
     * CRCバイト長
     */
    public static final int CRC_LEN = 2;

    /**
     * Timeout値初期値
     */
    public static final long DEFAULT_TIMEOUT = 1500;

    /**
     * [Vコマンド]ネットワークチェック
     */
    public static final String CMD_START_VERIFICATION = "V";

    /**
     * [Aコマンド]アドレス設定
     */
    public static final String CMD_CHANGE_ADDRESS = "A";

    private long timeout = DEFAULT_TIMEOUT;
    private int address;
    private boolean completed;
    private byte[] readBuffer;
    private int readIndex;

    /**
     * コンストラクタ
     * @param address 端末アドレス
     * @param bufferSize  バッファサイズ
     */
    public Slt5009Command(int address, int bufferSize) {
        this.address = address;
        this.readBuffer = new byte[bufferSize];
    }

    /**
     * 端末アドレスを返す
     * @return 端末アドレス
     */
    public int getAddress() {
        return address;
    }

    /**
     * Timeout値を返す
     * @return Timeout値[msec]
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Timeout値を設定
     * @param timeout Timeout値[msec]
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * 完了状態を返す
     * @return 完了状態
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * 完了状態を設定
     * @param completed 完了状態
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * 受信データを返す
     * @return 受信データ
     */
    public byte[] getResponse() {
        // Returns the internal buffer itself; positions not yet received stay zero.
        return readBuffer;
    }

    /**
     * バイトデータに変換
     * @return バイトデータ
     */
    public abstract byte[] toBytes();

    /**
     * データを転送する.<br>
     * 完了時には完了状態が設定される。
     * @param data 受信データ
     * @throws Slt5009Exception 例外
     */
    public void read(byte[] data) throws Slt5009Exception {
        // Rejects a chunk that would run past the expected length, e.g. 4 bytes then 5 more into
        // an 8-byte buffer.
        if (readIndex + data.length > readBuffer.length) {
            throw new  Slt5009Exception("buffer overflow.");
        }
        System.arraycopy(data, 0, readBuffer, readIndex, data.length);
        readIndex += data.length;

        // A Modbus error reply is 5 bytes long, so the check runs as soon as 5 bytes are in,
        // before the full length arrives.
        if (readIndex >= 5) {
            // 通信エラー確認
            if (readBuffer[0] == getAddress() && (readBuffer[1] & 0x00ff) > 0x80) {
                // A function byte above 0x80 marks an error reply; function and error bytes are
                // passed in hex for getMessage.
                throw new Slt5009Exception("modbus error.", String.format("0x%02X", readBuffer[1]), String.format("0x%02X", readBuffer[2]));
            }
        }

        if (readIndex >= readBuffer.length) {
            // CRCチェック
            int crc = CRC16Utils.getCRC(readBuffer, 0, readBuffer.length - CRC_LEN);
            // The CRC sits low byte first, matching how the subclasses append it.
            if (readBuffer[readBuffer.length - 1] != (byte) (crc >> 8) ||
                    readBuffer[readBuffer.length - 2] != (byte) crc) {
                throw  new Slt5009Exception("bad CRC : " + BytesUtils.toHexString(new byte[] { (byte) crc, (byte) (crc >> 8) }) + ", data=" + BytesUtils.toHexString(readBuffer));
            }

            // Parsing comes before completion is set, so a thread that sees isCompleted finds the
            // parsed values already in place.
            parseResponse(readBuffer);
            setCompleted(true);
        }
    }

    /**
     * 受信データを解析する
     * @param data 受信データ
     */
    public abstract void parseResponse(byte[] data) throws Slt5009Exception;
}
