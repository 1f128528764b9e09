/*
 * Polls a serial device by sending a configured command plus a terminator at a fixed interval. It
 * splits the received bytes into lines at that terminator and applies each Pattern-n regex,
 * storing the first capture group as a double in port VALUE-n. onInit builds the buffer, the
 * patterns and the ports; onStart schedules the sender and a TTL task on one single-thread
 * executor; onStop shuts that executor down. The TTL task sets every port to null when no line has
 * been parsed within TTL seconds.
 */
package jp.co.eldalio.pi.device.basic;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 汎用パターンマッチングデバイス。
 * パターンマッチした部分文字列を浮動小数化してデータポートに格納する。<br>
 * 
 * DevicePropertyにはパターンマッチした部分文字列を浮動小数に変換するための変換方法に関する情報を記述する。<br>
 * 現時点では浮動小数点文字列フォーマットのみ定義されている。<br>
 * <br>
 * 使用方法：<br>
 * 接続するデバイス固有のパラメータをオーバーライドする。<br>
 * onInit()でコンフィグの値に応じたコンフィグパラメータを登録。<br>
 * onStart()でコマンドを配信するスレッドを起動。<br>
 * 受信したデータはdataReceived()でフィルタ処理してText化しテキストパースを実行する。<br>
 * onStop()ではコマンド配信スレッド以外に必要な終了処理を行う。<br>
 * 
 * 
 *
 */
public class SerialPatternDevice extends UartDeviceBase {

    /**
     * TTL-TimeToLive 有効時間(秒)
     */
    public static final String KEY_TTL = "TTL";

    /**
     * 計測値ポートID接頭辞 - 末尾に1～を付加
     */
    public static final String PORT_ID = "VALUE-";

    /**
     * コマンド文字列
     */
    public static final String KEY_COMMAND = "Command";

    /**
     * 終端文字指定
     */
    public static final String KEY_TERMINAL_CODE = "TerminalCode";

    /**
     * コマンド送信間隔設定
     */
    public static final String KEY_COMMAND_INTERVAL = "CommandInterval";

    /**
     * データ変換パターン接頭辞 - 末尾に1～を付加
     */
    public static final String KEY_PATTERN = "Pattern-";

    /**
     * バッファサイズ設定
     */
    public static final String KEY_BUFFER_SIZE = "BufferSize";

    /**
     * データバッファサイズ最大値
     */
    private static final int MAX_BUFFER_SIZE = 1024;

    /**
     * 計測値取り出し用パターンリスト
     */
    private List<Pattern> patternList;

    /**
     * スレッド実行用
     */
    private ScheduledExecutorService executor;

    /**
     * ロガー
     */
    private static final Log LOGGER = LogFactory.getLog(SerialPatternDevice.class);

    /**
     * 最終更新日時
     */
    private long lastUpdatedTime;

    /**
     * 送信コマンド文字列
     */
    private String command;

    /**
     * 送信時の終端文字
     */
    private String terminalCode;

    /**
     * デバッグログ出力用フラグ
     */
    private boolean debugMode;

    /**
     * 受信用のバッファ
     */
    private byte[] buffer;

    /**
     * バッファ索引
     */
    private int bufferIndex;

    /**
     * コンストラクタ
     * 
     * @param deviceId デバイスID 
     */
    public SerialPatternDevice(final Long deviceId) {
        super(deviceId);

        getConfig().setString("DeviceName", SerialPatternDevice.class.getSimpleName());

        // RS232C シリアル設定
        getConfig().setInt("SerialDataBits", 8);
        getConfig().setInt("SerialStopBits", 1);
        getConfig().setString("SerialParity", "none");
        getConfig().setString("SerialFlowControl", "none");

        // TTL
        getConfig().setInt(KEY_TTL, 30);

        // コマンド送信間隔(秒)
        getConfig().setInt(KEY_COMMAND_INTERVAL, 10);

        // onInit maps "CRLF" to "\r\n". Any unknown code becomes an empty terminator, which
        // switches dataReceived to parsing each chunk as a whole.
        getConfig().setString(KEY_TERMINAL_CODE, "CRLF");

    }

    @Override
    protected void onInit() throws Exception {

        final MapParams conf = getConfig();

        // バッファの初期化
        buffer = new byte[conf.getInt(KEY_BUFFER_SIZE, MAX_BUFFER_SIZE)];
        // Resetting the index discards any partial line left over from a previous run.
        bufferIndex = 0;

        // Pattern-nを基にデータポートを定義する。
        patternList = new ArrayList<>();

        // Reads Pattern-1, Pattern-2 and so on, stopping at the first missing or empty entry. If
        // Pattern-1 and Pattern-3 are set but Pattern-2 is absent, only Pattern-1 is used.
        for (int i = 1;; i++) {

            final String ptn = conf.getString(KEY_PATTERN + i);

            if (ptn == null || ptn.isEmpty()) {
                // パターンが指定されるだけループ
                break;
            }

            try {
                final Pattern pattern = Pattern.compile(ptn);
                patternList.add(pattern);
            } catch (final Exception e) {
                // The null placeholder keeps list index i aligned with port VALUE-(i+1); parseData
                // skips it.
                patternList.add(null);
            }

            final String portId = PORT_ID + i; // 計測値
            if (getPort(portId) == null) {
                // A port is added only when absent, so an existing port and its value survive a
                // re-init.
                addPort(new DataPortImpl(portId, 16388));
            }

        }

        // パターン数よりも多くなっているポートを削除
        final int portLen = getDataPorts().size();
        // Removes the surplus value ports: with 2 patterns and 4 data ports, VALUE-3 and VALUE-4
        // are removed.
        for (int index = patternList.size(); index < portLen; index++) {
            removePort(PORT_ID + (index + 1));
        }

        // コマンド、終端文字の初期化、チェック
        command = conf.getString(KEY_COMMAND, "");

        final String termCd = conf.getString(KEY_TERMINAL_CODE, "");
        switch (termCd) {
            case "CR":
                terminalCode = "\r";
                break;
            case "LF":
                terminalCode = "\n";
                break;
            case "CRLF":
                terminalCode = "\r\n";
                break;
            default:
                terminalCode = "";
                break;
        }

        // デバッグモードの設定
        debugMode = conf.getString("LogMode", "").equals("debug");


        super.onInit();

    }

    @Override
    protected void onStart() throws Exception {

        super.onStart();

        // The executor is reused if it already exists; onStop nulls it, so a restart creates a
        // fresh one.
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadScheduledExecutor();
        }

        final int cmdInterval = (int) getConfig().getInt(KEY_COMMAND_INTERVAL, 0);

        // Without a positive interval and a non-empty command, the device only listens.
        if (cmdInterval > 0 && command.length() > 0) {
            // The initial delay of 0 sends the first command immediately. The command and the
            // terminator go out as two separate sendData calls. The catch keeps one failed send
            // from cancelling the fixed-rate schedule.
            executor.scheduleAtFixedRate(() -> {
                try {

                    if (debugMode) {
                        SysLogger.log(SysLogger.Category.DEVICE, this.getId(), MessageCode.DEBUG, "command=[" + command + "]");
                    }

                    if (command.length() > 0) {
                        sendData(command.getBytes(StandardCharsets.UTF_8));
                        if (terminalCode.length() > 0) {
                            sendData(terminalCode.getBytes(StandardCharsets.UTF_8));
                        }
                    }

                } catch (final Exception e) {
                    LOGGER.warn(e.getMessage(), e); // ログ出力
                }
            }, 0, cmdInterval, TimeUnit.SECONDS);

        }


        // TTL=0無効の場合は起動しない
        final long ttl = getConfig().getInt(KEY_TTL, 0) * 1000L; // ミリ秒
        // The TTL is converted to milliseconds, so the default 30 becomes 30000. Both tasks share
        // one thread, so a slow send delays the TTL check.
        if (patternList.size() > 0 && ttl > 0) {
            executor.scheduleAtFixedRate(() -> {
                // lastUpdatedTime starts at 0, so the first check, run at delay 0, always finds
                // the data stale and nulls the ports until a line arrives.
                if (System.currentTimeMillis() - lastUpdatedTime > ttl) {
                    // 有効期限が切れた場合は、すべてのデータポートをnullに
                    getDataPorts().forEach(port -> port.setValue(null));
                }
            }, 0, ttl, TimeUnit.MILLISECONDS);
        }

    }

    @Override
    protected void onStop() throws Exception {

        if (this.executor != null) {
            // TTLスレッドを無効にする
            try {
                // shutdown stops both scheduled tasks. The executor is nulled even if the 3-second
                // wait times out.
                this.executor.shutdown();
                this.executor.awaitTermination(3, TimeUnit.SECONDS);
            } catch (final Exception e) {
                LOGGER.warn("TTL checker thread error.", e);
            }
            this.executor = null;
        }

        super.onStop();
    }

    @Override
    public void dataReceived(final byte[] data) {

        // terminalCodeが設定されている場合は、終端文字が来るまでの文字列をパースの対象とする
        if (terminalCode.length() > 0) {
            // 終端文字まで半角文字列
            for (final byte b : data) {

                // The check stops at length - 1. With a buffer of 1024, reaching index 1023
                // discards the partial line and drops the rest of this data array.
                if (bufferIndex >= buffer.length - 1) {
                    LOGGER.warn("buffer overflow. size=" + buffer.length);
                    bufferIndex = 0;
                    return;
                }

                buffer[bufferIndex] = b; // 終端記号を含む
                bufferIndex++;

                // 終端文字列の長さに満たない場合はマッチしない
                boolean termMatch = bufferIndex >= terminalCode.length();
                // Compares the buffer tail backwards with the terminator. For "12.5\r\n" with
                // bufferIndex 6, buffer[5] is checked against '\n' and buffer[4] against '\r'.
                for (int i = bufferIndex - 1, j = terminalCode.length() - 1;
                        i >= 0 && j >= 0;
                        i--, j--) {
                    // A byte is compared with a char; the CR and LF terminator characters are
                    // ASCII, so their values match.
                    if (buffer[i] != terminalCode.charAt(j)) {
                        termMatch = false;
                        break;
                    }
                }

                if (termMatch) {

                    // 終端文字がマッチした場合、受信文字列をテキストパースへ
                    final String text = new String(buffer, 0, bufferIndex - terminalCode.length(), StandardCharsets.UTF_8);

                    // The parsed text excludes the terminator: a bufferIndex of 6 minus 2 leaves
                    // "12.5".
                    parseData(text);

                    // Bytes after the terminator in the same data array start a fresh line at
                    // index 0.
                    bufferIndex = 0;
                }

            }

        } else {

            // Each received chunk is parsed on its own, so a line split across two chunks is
            // parsed as two fragments.
            final String text = new String(data, StandardCharsets.UTF_8);
            parseData(text);

        }

    }

    private void parseData(final String data) {

        if (debugMode) {
            SysLogger.log(SysLogger.Category.DEVICE, this.getId(), MessageCode.DEBUG, "data=[" + data + "]");
        }

        // Pattern index i writes to port VALUE-(i+1).
        for (int i = 0; i < patternList.size(); i++) {

            final Pattern pattern = patternList.get(i);

            if (pattern == null) {
                continue;
            }

            final IDataPort port = getPort(PORT_ID + (i + 1));

            if (pattern != null) {

                final Matcher matcher = pattern.matcher(data);
                // Only the first match and its group 1 are used. For example, "T=([0-9.]+)"
                // applied to "T=21.5 H=40" yields 21.5.
                if (matcher.find() && matcher.group(1) != null) {

                    final String sval = matcher.group(1);

                    try {
                        LOGGER.debug("pattern=" + pattern.pattern() + ", value=" + sval);
                        // If parsing fails, the port keeps its previous value and the error is
                        // passed to notifyException.
                        port.setValue(Double.valueOf(sval));
                    } catch (NumberFormatException e) {
                        LOGGER.warn("parse error. pattern=" + "\"" + pattern.pattern() + "\", value=\"" + sval + "\"");
                        notifyException(e);
                    }

                }

            }

            // Updated for every compiled pattern, whether or not it matched, so any parsed line
            // refreshes the TTL.
            lastUpdatedTime = System.currentTimeMillis();

        }

    }


}
