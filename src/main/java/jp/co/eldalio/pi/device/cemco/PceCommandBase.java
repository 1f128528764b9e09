/*
 * Holds the state of one request/response exchange with the unit and parses its 17-byte reply.
 * Subclasses supply the request bytes. The sender calls reset before each attempt, passes received
 * chunks to receive until isCompleted, and then reads isOk, getStatus and getDataValue. completed
 * means a full frame was read; ok means it also passed the header, pid, data-number and BCC
 * checks.
 */
package jp.co.eldalio.pi.device.cemco;

import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.util.BytesUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Cemcoの独自仕様コマンドの基底クラス。
 *
 */
public abstract class PceCommandBase {

    /** ログ出力用 */
    private static final Logger LOGGER = LoggerFactory.getLogger(PceCommandBase.class); 

    /** 文字セット */
    public static final String CHARSET = "iso-8859-1";

    /** データの開始を表すバイト */
    public static final byte STX = 0x02;

    /** データの終了を表すバイト */
    public static final byte ETX = 0x03;

    /** 応答パケットの2バイト目に期待する値 */
    public static final byte A = 0x41;

    /** 読み取りバッファサイズ */
    public static final int READ_SIZE = 17;

    /** タイムアウト(ミリ秒) */
    private long timeout = 2000;

    /** 処理が正常に完了したかどうかを示す */
    private boolean ok;

    /** パケットの読み取りが完了したかを示す */
    private boolean completed;

    /** 読み込みバッファ */
    private byte[] readBuffer;

    /** 読み込みバッファで次に格納するバイトのインデックス */
    private int readIndex;

    /** 値 */
    private Number dataValue;

    /** ステータス */
    private int status;

    /** プロダクト番号 */
    private int pid;

    /** 対象のメタデータ */
    private PceMetadata metadata;

    /** 
     * コンストラクタ。
     *
     * @param metadata メタデータ
     * @param pid プロダクト番号
     */
    public PceCommandBase(PceMetadata metadata, int pid) {
        this.metadata = metadata;
        this.pid = pid;
        // reset is what allocates readBuffer, so getResponse can be called before anything has
        // been received.
        reset();
    }

    /**
     * プロダクトIDを返す。
     *
     * @return プロダクトID
     */
    public int getPid() {
        return pid;
    }

    /**
     * メタデータを返す。
     *
     * @return メタデータ
     */
    public PceMetadata getMetadata() {
        return metadata;
    }

    /**
     * デバイスからのレスポンスを返す。nullが返ることはなく、長さ=READ_SIZEの配列が返るが受信データとは限らない。
     *
     * @return レスポンス
     */
    public byte[] getResponse() {
        // Returns a copy, so changes to the result do not reach the buffer that receive fills.
        return Arrays.copyOf(this.readBuffer, this.readBuffer.length);
    }

    /**
     * 値を返す。
     * @return 値
     */
    public Number getDataValue() {
        return dataValue;
    }

    /**
     * ステータスを返す。
     *
     * @return ステータス
     */
    public int getStatus() {
        return status;
    }

    /**
     * タイムアウトを返す。
     *
     * @return タイムアウト(ミリ秒)
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * 処理の正常完了を示す。
     *
     * @return 正常に完了した場合はtrue
     */
    public boolean isOk() {
        return ok;
    }

    /**
     * 状態をリセットする。
     */
    public void reset() {
        this.completed = false;
        this.ok = false;
        this.readIndex = 0;
        // dataValue starts at 0 rather than null, so an exchange that never succeeds still reports
        // 0 through getDataValue.
        this.dataValue = 0;
        this.status = 0;
        this.readBuffer = new byte[READ_SIZE];
    }

    /**
     * 処理の完了を可否を返す。
     *
     * @return 完了した場合はtrue
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * 処理の完了フラグを設定する。
     *
     * @param completed パケットの読み取りが完了した場合はtrue
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * 送信するコマンドのバイト配列
     *
     * @return コマンドのバイト配列
     */
    public abstract byte[] getCommandBytes();

    /**
     * デバイスの状態を読み取る。
     *
     * @param data 受信データ
     * @throws DeviceException デバイスエラー
     */
    public void receive(byte[] data) throws DeviceException {

        try {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("pid=%d, dno=%d, data=%s", this.pid, metadata.getDno(), BytesUtils.toHexString(data)));
            }

            // Bytes may arrive split across any number of calls. readIndex carries the position
            // between calls, and bytes after a completed frame in the same chunk start the next
            // frame.
            for (int i = 0; i < data.length; i++) {

                this.readBuffer[this.readIndex++] = data[i];
                if (READ_SIZE == this.readIndex) {
                    // 読み取りが終わったので内容をチェック
                    if (this.readBuffer[1] == A && this.readBuffer[15] == ETX) {
                        int rpid = Integer.parseInt("" + (char) this.readBuffer[4] + (char) this.readBuffer[5]);
                        int rdno = Integer.parseInt("" + (char) this.readBuffer[8] + (char) this.readBuffer[9] + (char) this.readBuffer[10]);

                        if (this.pid == rpid && this.metadata.getDno() == rdno) {
                            // BCCの確認
                            int bcc = Integer.parseInt("" + (char) this.readBuffer[7]);
                            for (int j = 2; j < 16; j++) {
                                bcc += (this.readBuffer[j] & 0xFF);
                            }
                            if (this.readBuffer[16] == (byte) (bcc & 0xFF)) {
                                // 値の取得
                                this.ok = true;
                                this.status = Integer.parseInt("" + (char) this.readBuffer[7]);

                                // 4桁の16進文字列を符号付き16bit値として解釈する
                                byte[] hex = new byte[] { this.readBuffer[11], this.readBuffer[12], this.readBuffer[13], this.readBuffer[14] };
                                byte[] value = BytesUtils.toHexBytes(new String(hex, CHARSET));
                                short val = ByteBuffer.wrap(value).getShort();
                                if (this.metadata.getPrecision() > 0) {
                                    this.dataValue = val / Math.pow(10, this.metadata.getPrecision());
                                }
                                else {
                                    this.dataValue = val;
                                }
                            }
                            else {
                                LOGGER.warn("unmatched BCC");
                            }
                        }
                    }
                    // Completion is set for every full 17-byte frame, valid or not, so the waiter
                    // wakes and can retry.
                    this.readIndex = 0;
                    setCompleted(true);
                }
                else if (readIndex == 1 && this.readBuffer[0] != STX) {
                    this.readIndex = 0;
                }
            }
        }
        catch (Exception e) {
            // Parse failures, such as a non-digit where the pid is expected, surface as a
            // DeviceException.
            throw new DeviceException(e);
        }
    }
}
