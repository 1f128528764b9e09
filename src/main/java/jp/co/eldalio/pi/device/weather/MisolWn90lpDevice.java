/*
 * Polls a weather sensor over a serial line. A single-thread scheduler sends one fixed read
 * command every SenseInterval seconds and then blocks on commandLock until dataReceived has
 * gathered a 25-byte reply or the timeout passes. dataReceived runs on the serial side and appends
 * each chunk to resultData. Once the buffer is full it checks the trailing CRC, decodes the frame
 * with parseData and writes the ten data ports. The two threads share resultData, readIndex and
 * received, and each touches them only while holding commandLock. A failed poll clears the ports
 * and sets state 2, and every third counted failure triggers reconnect.
 */
package jp.co.eldalio.pi.device.weather;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.CRC16Utils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MissoleWN90LP
 *
 */
public class MisolWn90lpDevice extends UartDeviceBase {

    // 09 00 10 31 ff ff 16 38 11 50 19 1e 19 8e 13 88 00 00 03 75 16 9b c0 5b 13 ea

    private static final byte[] CMD_READ_BR_ADR = new byte[]{(byte)0xFD, (byte)0xFD, (byte) 0xFD, (byte)0x00, (byte)0x00,
            (byte)0xE9, (byte)0x88};

    // 計測データ取得
    private static final byte[] CMD_READ_DATA = new byte[]{(byte)0x90, 0x03, 0x01, 0x65, 0x00, 0x0A, (byte)0xC8, (byte)0xaf};

    /**
     * Object.wait returns normally after this many milliseconds. executeCommand then raises an
     * exception, so a device that never answers is counted in errorCount.
     */
    public static final long DEFAULT_TIMEOUT = 3000;
    /**
     * Number of counted failed polls after which the sensing task sets errorCount back to zero and
     * calls reconnect.
     */
    public static final int ERROR_LIMIT = 3;

    private int step;

    /**
     * Monitor shared by the polling thread and dataReceived. It guards resultData, readIndex and
     * received, and it is the object waited on and notified to hand a finished reply back.
     */
    private Object commandLock = new Object();

    /**
     * Expected reply length: parseData reads bytes 3 to 22 as ten 16-bit fields, and the last two
     * bytes, 23 and 24, hold the CRC.
     */
    private static final int RESULT_SIZE = 25;


    // レスポンスデータ保持用
    private byte[] resultData = new byte[RESULT_SIZE];

    // レスポンス書き込い位置
    private int readIndex;

    // 応答受信済みフラグ
    private boolean received;

    // 連続エラー回数
    private int errorCount;

    /**
     * Created in onStart and cleared in onStop. A non-null value means the polling task is already
     * scheduled, so a second onStart does not start another one.
     */
    private ScheduledExecutorService executorService;

    private static final Log LOGGER = LogFactory.getLog(MisolWn90lpDevice.class);

    // ポート
    private IDataPort tempPort;
    private IDataPort humidPort;
    private IDataPort windSpeedPort;
    private IDataPort gustSpeedPort;
    private IDataPort windDirection;
    private IDataPort luxPort;
    private IDataPort uvPort;
    private IDataPort rainPort;
    private IDataPort rainCountPort;
    private IDataPort pressPort;

    /**
     * Writes the serial defaults into the config, which a caller may override afterwards as main
     * does with SerialPortId. It then creates and registers the ten ports.
     */
    public MisolWn90lpDevice(Long deviceId) {
        super(deviceId);
        getConfig().setString("SerialPortId", "/dev/ttyUSB_WST");
        getConfig().setInt("SerialPortSpeed", 9600);
        getConfig().setInt("SenseInterval", 5);

        tempPort = new DataPortImpl("TEMP", 16388, "C");
        humidPort = new DataPortImpl("HUMID", 16388, "%RH");
        windSpeedPort = new DataPortImpl("WIND_SPEED", 16388, "m/s");
        gustSpeedPort = new DataPortImpl("GUST_SPEED", 16388, "m/s");
        windDirection = new DataPortImpl("WIND_DIR", 16400, "°");
        luxPort = new DataPortImpl("LUX", 16388, "lux");
        uvPort = new DataPortImpl("UVI", 16388, "UVI");
        rainPort = new DataPortImpl("RAIN", 16388, "mm");
        rainCountPort = new DataPortImpl("RAIN_COUNT", 16388, "cnt");
        pressPort = new DataPortImpl("ABS_PRESS", 16388, "hPa");

        addPort(tempPort, humidPort, windSpeedPort, gustSpeedPort, windDirection, luxPort, rainPort, rainCountPort, uvPort, pressPort);
    }


    // 対象COMMANDを送信し、待合せを行う
    private void executeCommand(byte[] command) throws Exception {
        // Holding the lock while clearing received and sending keeps dataReceived out until wait
        // releases the lock, so a fast reply cannot be handled before received has been reset.
        synchronized (commandLock) {
            received = false;
            Thread.sleep(10);
            sendData(command);
            Thread.sleep(10);
            // wait releases commandLock so dataReceived can run. It returns either after notifyAll
            // or after the timeout, and only the received flag tells the two apart.
            commandLock.wait(DEFAULT_TIMEOUT);
            if (!received) {
                // A partial reply is dropped so the next poll starts filling resultData from index
                // zero.
                readIndex = 0;
                throw new Exception("no response from device.");
            }
        }
    }

    // デバイスが起動された場合
    @Override
    protected void onStart() throws Exception {
        super.onStart();

        if (executorService == null) {
            // The fallback of 3 applies only if the config holds no SenseInterval; the constructor
            // sets 5. The same value serves as both the first delay and the period, in seconds.
            int interval = getConfig().getInt("SenseInterval", 3);
            executorService = Executors.newSingleThreadScheduledExecutor();
            // With a single thread and fixed rate, a run that blocks for the full 3-second timeout
            // only delays the next run; runs never overlap.
            executorService.scheduleAtFixedRate(() -> {
                try {
                    LOGGER.debug("read data");
                    executeCommand(CMD_READ_DATA);
                } catch (Exception e) {
                    // Any failure, a timeout included, clears every port to null and marks the
                    // device with state 2.
                    resetValues();
                    setState(2);
                    logDeviceError(this, e.getMessage());
                    LOGGER.error(e.getMessage(), e);
                    // errorCount is changed only in this block. On the third failure counted since
                    // the last reset it returns to zero before reconnect is tried, so a failing
                    // reconnect still starts a new count.
                    if(++errorCount >= ERROR_LIMIT) {
                        try {
                            errorCount = 0;
                            LOGGER.warn("reconnect port.");
                            reconnect();
                        } catch (Exception e1) {
                            // A reconnect failure is only logged; because the exception is caught,
                            // later scheduled runs still fire.
                            LOGGER.error(e1.getMessage(), e1);
                        }
                    }
                }
            }, interval, interval, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() throws Exception {
        if (executorService != null) {
            // shutdownNow interrupts a run blocked in sleep or wait, and the task's catch block
            // then handles the resulting InterruptedException like any other failure.
            executorService.shutdownNow();
            // Clearing the field lets a later onStart build a fresh scheduler.
            executorService = null;
        }
        super.onStop();
    }

    /**
     * Null marks a value as unavailable here, whereas parseData leaves unreadable fields at zero.
     */
    private void resetValues() {
        tempPort.setValue(null);
        humidPort.setValue(null);
        windSpeedPort.setValue(null);
        gustSpeedPort.setValue(null);
        windDirection.setValue(null);
        luxPort.setValue(null);
        uvPort.setValue(null);
        rainPort.setValue(null);
        rainCountPort.setValue(null);
        pressPort.setValue(null);
    }

    // デバイスからデータを受信する都度の処理
    @Override
    public void dataReceived(byte[] data) {
        if(LOGGER.isDebugEnabled()) LOGGER.debug("receive data : " + BytesUtils.toHexString(data));

        synchronized (commandLock) {

            // buff将满时抛弃当前数据帧
            if(readIndex + data.length > RESULT_SIZE) {
                // 读数据重置
                resetValues();
                setState(2);
                LOGGER.warn("buffer overflow : size=" + (readIndex + data.length) + ", data=" + BytesUtils.toHexString(data));
                logDeviceError(this, "illegal data size.");
                readIndex = 0;
                // received is set so executeCommand returns without throwing. The failure still
                // shows through state 2 and the null ports, but errorCount is not raised.
                received = true;
                commandLock.notifyAll();
                return;
            }

            // 複製
            System.arraycopy(data, 0, resultData, readIndex, data.length);
            // Chunks may arrive in any sizes; for example, 8 bytes and then 17 bytes fill the
            // buffer exactly, and decoding happens on the second call.
            readIndex += data.length;

            // 受信データが期待サイズになったら、コマンド処理担当スレッドの次の処理を許可する
            if(readIndex == RESULT_SIZE) {

                // The CRC covers bytes 0 to 22 and is stored low byte first: a computed 0x1A2B
                // must arrive as 2B at index 23 and 1A at index 24.
                int crc = CRC16Utils.getCRC(resultData, 0, resultData.length - 2);
                if(resultData[RESULT_SIZE - 1] == (byte) (crc >> 8) && resultData[RESULT_SIZE - 2] == (byte) crc) {
                    // readIndex equals RESULT_SIZE here, so parseData's size check always passes.
                    WN90LPData sdata = parseData(resultData, readIndex);
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("raw data : " + BytesUtils.toHexString(resultData));
                        LOGGER.debug(sdata);
                    }
                    // Fields that parseData skipped because their bytes were 0xFFFF arrive here as
                    // zero, not null.
                    tempPort.setValue(sdata.temperature);
                    humidPort.setValue(sdata.humidity);
                    windSpeedPort.setValue(sdata.windSpeed);
                    gustSpeedPort.setValue(sdata.gustSpeed);
                    windDirection.setValue(sdata.windDirection);
                    luxPort.setValue(sdata.lux);
                    uvPort.setValue(sdata.uv);
                    rainPort.setValue(sdata.rainfall);
                    rainCountPort.setValue(sdata.rainCount);

                    pressPort.setValue(sdata.absPress);
                    // State 0 is set only after a frame has passed the CRC check.
                    setState(0);

                } else {
                    LOGGER.warn("bad CRC : " + BytesUtils.toHexString(new byte[] {(byte) crc, (byte) (crc >> 8)}) + ", data=" + BytesUtils.toHexString(resultData));
                    // On a bad CRC the ports keep their previous values; only the state changes.
                    setState(2);
                }
                // These steps run for good and bad CRC alike, so executeCommand sees an answer and
                // does not throw.
                readIndex = 0;
                received = true;
                commandLock.notifyAll();
            }
        }
    }

    /**
     * Decoded values of one frame; a field whose two bytes are both 0xFF keeps its zero default.
     */
    static class WN90LPData {

        float temperature;
        short humidity;

        float windSpeed;
        float gustSpeed;
        float rainfall;
        int rainCount;
        float uv;
        int lux;

        short windDirection;
        float absPress;

        @Override
        public String toString() {
            return "TMP:" + temperature + ", HM:" + humidity
                    + ", WIND:" + windSpeed
                    + ", GUST:" + gustSpeed
                    + ", DIR:" + windDirection
                    + ", LUX:" + lux
                    + ", RAIN:" + rainfall
                    + ", RAIN_COUNT:" + rainCount
                    + ", UVI:" + uv
                    + ", PRESS:" + absPress
            ;
        }

    }

    // 受信データの解析（WN90LP）
    private static WN90LPData parseData(byte[] dataFrame, int size) {
        // Only a positive size is checked, while the reads below use indices up to 22.
        if(size < 1) {
            throw new RuntimeException("data frame size invalid : " + dataFrame.length);
        }

        WN90LPData data = new WN90LPData();

        // 0x0000 ~ 0xFFFE(0 ~ 6.553*10^4 Lux)
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[3] == (byte)0xff && dataFrame[4] == (byte)0xff)) {
            // Each unsigned big-endian 16-bit field is widened by prefixing two zero bytes before
            // getInt, so 0x8000 reads as 32768 rather than a negative number. Lux is ten times the
            // raw value: 0x1388 = 5000 gives 50000.
            data.lux = 10 * (ByteBuffer.wrap(new byte[] {0x00, 0x00, dataFrame[3], dataFrame[4]}).getInt());
        }

        if(!(dataFrame[5] == (byte)0xff && dataFrame[6] == (byte)0xff)) {
            // UV is the raw value times 0.1: 0x001E = 30 gives 3.0.
            data.uv = 0.1f * (ByteBuffer.wrap(new byte[] {0x00, 0x00, dataFrame[5], dataFrame[6]}).getInt());
        }


        // 0x0000 ~ 0x0870(-40~85)
        // 0x0871 ~ 0x1388(85~180)
        // 0x1389 ~ 0xFFFE(180~390)
        // 0xFFFF それ以上・不定値
        // -40 ℃+ Value*0.1 で算出
        if(!(dataFrame[7] == (byte)0xff && dataFrame[8] == (byte)0xff)) {
            // Raw value minus 400, times 0.1: 0x0271 = 625 gives 22.5.
            data.temperature = 0.1f * (ByteBuffer.wrap(new byte[] {0x00, 0x00, dataFrame[7], dataFrame[8]}).getInt() - 400);
        }

        // 0x0000 ~ 0x03E8(0-100)
        // 0x03E9 ~ 0xFFFE(100-232)
        // 0xFFFF
        if(!(dataFrame[9] == (byte)0xff && dataFrame[10] == (byte)0xff)) {
            // Humidity, like wind direction below, is read with getShort and stored without
            // scaling.
            data.humidity = ByteBuffer.wrap(new byte[] {(byte) dataFrame[9], (byte) dataFrame[10]}).getShort();
        }

        // 0x0000 ~ 0xFFFE(0.0 ~ 6553.0 m/s)
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[11] == (byte)0xff && dataFrame[12] == (byte)0xff)) {
            // Wind speed, gust speed, rainfall and pressure all use the same rule of raw value
            // times 0.1; for example, 0x0064 = 100 gives 10.0.
            data.windSpeed = 0.1f * (ByteBuffer.wrap(new byte[] {0x00, 0x00, (byte) dataFrame[11], (byte) dataFrame[12]}).getInt());
        }

        // 0x0000 ~ 0xFFFE(0.0 ~ 6553.0 m/s)
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[13] == (byte)0xff && dataFrame[14] == (byte)0xff)) {
            data.gustSpeed = 0.1f * (ByteBuffer.wrap(new byte[] {0x00, 0x00, (byte) dataFrame[13], (byte) dataFrame[14]}).getInt());
        }

        // 0x0000 ~ 0x0167(0.0 ~ 359.0°)
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[15] == (byte)0xff && dataFrame[16] == (byte)0xff)) {
            data.windDirection = ByteBuffer.wrap(new byte[] {(byte) dataFrame[15], (byte) dataFrame[16]}).getShort();
        }

        // 0x0000 ~ 0xFFFE(0 ~ 6552.9mm)
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[17] == (byte)0xff && dataFrame[18] == (byte)0xff)) {
            data.rainfall = 0.1f * (ByteBuffer.wrap(new byte[] {0x00, 0x00, (byte) dataFrame[17], (byte) dataFrame[18]}).getInt());
        }

        // 0x0000 ~ 0xFFFE(0 ~ 6553.0hPa)
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[19] == (byte)0xff && dataFrame[20] == (byte)0xff)) {
            data.absPress = 0.1f * (ByteBuffer.wrap(new byte[] {0x00, 0x00, (byte) dataFrame[19], (byte) dataFrame[20]}).getInt());
        }

        // 0x0000 ~ 0xFFFE
        // 0xFFFF それ以上・不定値
        if(!(dataFrame[21] == (byte)0xff && dataFrame[22] == (byte)0xff)) {
            // Rain count is kept as a plain count with no scaling.
            data.rainCount = ByteBuffer.wrap(new byte[] {0x00, 0x00, (byte) dataFrame[21], (byte) dataFrame[22]}).getInt();
        }

        return data;
    }

    // for test
    public static final void main(String[] args) throws Exception {
        System.out.println("start");
        // Development mode is switched on before the device is built. The serial path is then
        // overridden to COM5, and the device polls for 30 seconds before stopping.
        SysRuntime.setDevelopmentMode(true);
        MisolWn90lpDevice device = new MisolWn90lpDevice(0L);
        device.getConfig().setString("SerialPortId", "COM5");
        device.init();
        device.onStart();
        Thread.sleep(30000);

        device.onStop();
        System.out.println("stop");
    }

}
