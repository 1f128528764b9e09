/*
 * Drives a weather sensor over a serial line in two phases. onStart first sends a stop command and
 * then a start command, and the device must echo each one back byte for byte. After that, a
 * scheduled task sends a sync command every 3 seconds (also echoed), pauses 250 ms and sends a
 * result request whose 57-byte reply is collected by dataReceived. The field commandAck decides
 * how dataReceived treats incoming bytes: when it is set they are compared against the expected
 * echo, and when it is null they are appended to resultData. A frame that passes its CRC check is
 * decoded by parseData, taking the sensor error bits into account, and the ports are updated;
 * failures clear the ports to null.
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
 * MissoluBOX-DVT2。
 *
 */
public class MmDVT2WeatherDevice extends UartDeviceBase {

    // コマンド
    private static final byte[] CMD_START_CONT = new byte[]{0x01, 0x06, 0x00, 0x00, 0x00, 0x01, 0x48, 0x0a};
    private static final byte[] CMD_STOP_CONT = new byte[]{0x01, 0x06, 0x00, 0x00, 0x00, 0x03, (byte) 0xc9, (byte) 0xcb};
    private static final byte[] CMD_SYNC_RESULT = new byte[]{0x01, 0x06, 0x00, 0x01, 0x00, 0x00, (byte) 0xd8, 0x0a};
    private static final byte[] CMD_RESULT_CONT = new byte[]{0x01, 0x04, 0x01, (byte) 0xf3, 0x00, 0x1a, (byte) 0x80, 0x0e};
    private static final byte[] CMD_RESULT_CONT3S = new byte[]{0x01, 0x04, 0x02, 0x0d, 0x00, 0x1a, (byte) 0xe1, (byte) 0xba};

    /**
     * Milliseconds that executeCommand waits for a reply. A timeout does not throw here; it just
     * returns with received still false.
     */
    public static final long DEFAULT_TIMEOUT = 3000;

    // sensorエラーbit
    private static final int ERROR_BIT_UV = 0x20;
    private static final int ERROR_BIT_ACCE = 0x20;

    /**
     * Each bit set in the flag byte at frame index 3 makes parseData skip the matching sensor's
     * fields: 0x20 UV, 0x10 rain, 0x08 light, 0x04 pressure, 0x02 temperature and humidity, 0x01
     * wind.
     */
    private static final int ERROR_BIT_RAIN = 0x10;
    private static final int ERROR_BIT_LIGHT = 0x08;
    private static final int ERROR_BIT_PRESS = 0x04;
    private static final int ERROR_BIT_TH = 0x02;
    private static final int ERROR_BIT_AIRFLOW = 0x01;

    private int step;

    /**
     * Monitor shared by the polling thread and dataReceived. It guards resultData, commandAck,
     * readIndex and received, and it is the object waited on and notified.
     */
    private Object commandLock = new Object();

    /**
     * Expected length of the reply to the result request: parseData reads bytes 3 to 22, and bytes
     * 55 and 56 hold the CRC.
     */
    private static final int RESULT_SIZE = 57;

    // データ取得用
    private byte[] resultData = new byte[RESULT_SIZE];

    // ack待ち用
    private byte[] commandAck;

    // 現在の書き込み位置
    private int readIndex;

    // 応答受信済みフラグ
    private boolean received;

    private ScheduledExecutorService executorService;

    private static final Log LOGGER = LogFactory.getLog(MmDVT2WeatherDevice.class);

    // 温度
    private IDataPort tempPort;

    // 湿度
    private IDataPort humidPort;

    // 風速
    private IDataPort windSpeedPort;

    private IDataPort windDirection;

    private IDataPort luxPort;

    private IDataPort uvPort;
    private IDataPort rainPort;

    private IDataPort pressurePort;

    public MmDVT2WeatherDevice(Long deviceId) {
        super(deviceId);
        getConfig().setString("SerialPortId", "/dev/ttyUSB_CP210X");
        getConfig().setInt("SerialPortSpeed", 9600);
        getConfig().setInt("SenseInterval", 3);

        tempPort = new DataPortImpl("TEMP", 16388, "C");
        humidPort = new DataPortImpl("HUMID", 16388, "%RH");
        windSpeedPort = new DataPortImpl("WIND_SPEED", 16388, "m/s");
        windDirection = new DataPortImpl("WIND_DIR", 16400, "°");
        luxPort = new DataPortImpl("LUX", 16388, "lux");
        uvPort = new DataPortImpl("UV", 16388, "W/m2");
        rainPort = new DataPortImpl("RAIN", 16388, "Lv");
        pressurePort = new DataPortImpl("PRESSURE", 16388, "hPa");

        addPort(tempPort, humidPort, windSpeedPort, windDirection, luxPort, rainPort, pressurePort, uvPort);
    }

    /**
     * Sends one command and blocks until dataReceived notifies or DEFAULT_TIMEOUT passes. With
     * compareAck the reply must echo the command, and received stays false. Without it the reply
     * is a data frame, and received becomes true once a full frame has been handled. It never
     * throws on a timeout, so callers check received themselves.
     */
    private void executeCommand(byte[] command, boolean compareAck) throws Exception {
        synchronized (commandLock) {
            Thread.sleep(10);
            // Any partial reply left over from an earlier command is discarded.
            readIndex = 0;
            received = false;
            // commandAck is set under the lock before sending, so dataReceived always knows which
            // kind of reply the incoming bytes belong to.
            if (compareAck) {
                commandAck = command;
            } else {
                commandAck = null;
            }
            sendData(command);
            Thread.sleep(10);
            // Returns after notifyAll or after the timeout. A result that did not arrive is
            // reported by the sensing task.
            commandLock.wait(DEFAULT_TIMEOUT);
        }
    }

    // デバイスが起動された場合
    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // This overwrites any configured value, so the poll period is always 3 seconds.
        getConfig().setInt("SenseInterval", 3);

        LOGGER.debug("stop_cont");
        // The outcome of both calls is ignored: a missing echo just times out, a wrong one is
        // logged and clears the ports, and either way start-up goes on to schedule polling.
        executeCommand(CMD_STOP_CONT, true);
        LOGGER.debug("start_cont");
        executeCommand(CMD_START_CONT, true);

        if (executorService == null) {
            int interval = getConfig().getInt("SenseInterval", 3);
            executorService = Executors.newSingleThreadScheduledExecutor();
            executorService.scheduleAtFixedRate(() -> {
                try {
                    LOGGER.debug("sync_result");
                    executeCommand(CMD_SYNC_RESULT, true);
                    Thread.sleep(250);
                    LOGGER.debug("result_cont");
                    executeCommand(CMD_RESULT_CONT3S, false);
                    // received is set only by a complete data frame, so both a timeout and a
                    // buffer overflow end up here as no response, while a bad CRC does not.
                    if (!received) {
                        throw new Exception("no response from device.");
                    }
                } catch (Exception e) {
                    // Failures only clear the ports and log; no device state, error count or
                    // reconnect is involved here.
                    resetValues();
                    LOGGER.error(e.getMessage(), e);
                }
            }, interval, interval, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() throws Exception {
        if (executorService != null) {
            // shutdownNow interrupts a run blocked in sleep or wait, and the catch block then
            // handles it like any other failure.
            executorService.shutdownNow();
            executorService = null;
        }
        super.onStop();
    }

    // デバイスからデータを受信する都度の処理
    @Override
    public void dataReceived(byte[] data) {
        if(LOGGER.isDebugEnabled()) LOGGER.debug("receive data : " + toHexString(data));

        synchronized (commandLock) {
            // A null commandAck means a data frame is expected; otherwise the bytes are checked as
            // an echo of the last command.
            if (commandAck == null) {

                // buff将满时抛弃当前数据帧
                if(readIndex + data.length > RESULT_SIZE) {
                    LOGGER.warn("buffer overflow : size=" + (readIndex + data.length) + ", data=" + toHexString(data));
                    resetValues();
                    readIndex = 0;
                    // The overflow clears the ports and wakes the waiter but leaves received
                    // false, so the sensing task reports it as no response.
                    commandLock.notifyAll();
                    return;
                }

                // 複製
                System.arraycopy(data, 0, resultData, readIndex, data.length);
                // Chunks may arrive in any sizes; for example, 20 bytes and then 37 bytes fill the
                // frame, and decoding happens on the second call.
                readIndex += data.length;

                // 受信データが期待サイズになったら、コマンド処理担当スレッドの次の処理を許可する
                if (readIndex == RESULT_SIZE) {
                    // The CRC covers bytes 0 to 54 and is stored low byte first, at index 55, with
                    // the high byte at 56.
                    int crc = CRC16Utils.getCRC(resultData, 0, resultData.length - 2);
                    if (resultData[RESULT_SIZE - 1] == (byte) (crc >> 8) && resultData[RESULT_SIZE - 2] == (byte) crc) {
                        DVT2Data sdata = parseData(resultData, readIndex);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("raw data : " + toHexString(resultData));
                            LOGGER.debug(sdata);
                        }


                        // sensorエラーflag
                        if (sdata.error != 0) {
                            // A set error bit is only logged. The fields it guards were left at
                            // zero by parseData, and those zeros are still written below.
                            LOGGER.error("sensor error flag=" + sdata.error);
                        }

                        // flagを無視して値をset
                        tempPort.setValue(sdata.temperature);
                        humidPort.setValue(sdata.humidity);
                        windSpeedPort.setValue(sdata.windSpeed);
                        windDirection.setValue(sdata.windDirection);
                        luxPort.setValue(sdata.lux);
                        uvPort.setValue(sdata.uv);
                        rainPort.setValue(sdata.rainLevel);
                        pressurePort.setValue(sdata.pressure);

                    } else {
                        // On a bad CRC the ports keep their previous values, yet received is still
                        // set, so this poll counts as answered.
                        LOGGER.warn("bad CRC : " + toHexString(new byte[] {(byte) crc, (byte) (crc >> 8)}) + ", data=" + toHexString(resultData));
                    }
                    readIndex = 0;
                    received = true;
                    commandLock.notifyAll();
                }
            } else {
                // Each byte is compared with the command at the current readIndex, so an echo
                // split over several chunks is checked across calls.
                for(byte b : data) {
                    if (commandAck[readIndex++] != b) {
                        // A mismatch clears the ports and wakes the waiter with readIndex back at
                        // zero.
                        LOGGER.error(String.format("result unmatched. CMD=%s, index=%d", BytesUtils.toHexString(commandAck), readIndex -1));
                        resetValues();
                        readIndex = 0;
                        commandLock.notifyAll();
                    }
                }
                // A full match wakes executeCommand at once instead of leaving it to wait out the
                // timeout.
                if (commandAck.length == readIndex) {
                    readIndex = 0;
                    commandLock.notifyAll();
                }
            }
        }
    }



    /**
     * Null marks each value as unavailable, unlike the zero that parseData leaves for a sensor
     * flagged as failed.
     */
    private void resetValues() {
        tempPort.setValue(null);
        humidPort.setValue(null);
        windSpeedPort.setValue(null);
        windDirection.setValue(null);
        luxPort.setValue(null);
        uvPort.setValue(null);
        rainPort.setValue(null);
        pressurePort.setValue(null);
    }

    // 受信データ保持用
    static class DVT2Data {
        short error;
        short windDirection;
        float temperature;
        float humidity;
        float windSpeed;
        short rainLevel;
        float uv;
        int lux;

        float pressure;

        @Override
        public String toString() {
            return "ERR:" + error
                    + ", TMP:" + temperature + ", HM:" + humidity
                    + ", WIND:" + windSpeed + ", DIR:" + windDirection
                    + ", PRESSURE:" + pressure
                    + ", LUX:" + lux
                    + ", RAIN:" + rainLevel
                    + ", UV:" + uv;
        }
    }

    // 受信データを解読
    private static DVT2Data parseData(byte[] dataFrame, int size) {
        // Only a positive size is checked, while the reads below use indices up to 22.
        if(size < 1) {
            throw new RuntimeException("data frame size invalid : " + dataFrame.length);
        }

        DVT2Data data = new DVT2Data();

        // エラーflag
        data.error = dataFrame[3];

        // sensor:airflow
        if((ERROR_BIT_AIRFLOW & data.error) == 0) {
            // Unsigned 24-bit big-endian value from bytes 4 to 6, widened with one leading zero
            // byte, times 0.001: 0x000BB8 = 3000 gives 3.0 m/s.
            data.windSpeed = 0.001f * ByteBuffer.wrap(new byte[] {0x00, dataFrame[4], dataFrame[5], dataFrame[6]}).getInt();

            // 警告状態
            if(data.windSpeed > 70.0f) {
                // Any reading above 70 m/s is reported as 99.999.
                data.windSpeed = 99.999f;
            }

            // 0-360度以外の場合は-99とする（エラー表示）
            data.windDirection = (short)(0.1f * ByteBuffer.wrap(new byte[] {dataFrame[7], dataFrame[8]}).getShort() - 1f);

            // 以下の場合はerror状態
            if(data.windDirection > 360) {
                // Direction comes from bytes 7 and 8 read as a signed short, times 0.1, minus 1,
                // cut to a short: 0x0384 = 900 gives 89. Only results above 360 are replaced here.
                data.windDirection = -99;
            }
        }

        // sensor:温湿度
        if((ERROR_BIT_TH & data.error) == 0) {
            // Signed 16-bit values times 0.01, so negative temperatures decode directly: 0x0929 =
            // 2345 gives 23.45, and 0xFF38 = -200 gives -2.0.
            data.temperature = 0.01f * ByteBuffer.wrap(new byte[] {dataFrame[9], dataFrame[10]}).getShort();
            data.humidity = 0.01f * ByteBuffer.wrap(new byte[] {dataFrame[11], dataFrame[12]}).getShort();
        }

        // 气压
        if((ERROR_BIT_PRESS & data.error) == 0) {
            // Unsigned 24-bit value from bytes 13 to 15 times 0.01: 0x018A88 = 101000 gives 1010.0
            // hPa.
            data.pressure = 0.01f * ByteBuffer.wrap(new byte[] {0x00, dataFrame[13], dataFrame[14], dataFrame[15]}).getInt();
        }

        // 照度
        if((ERROR_BIT_LIGHT & data.error) == 0) {
            // Lux is the unsigned 24-bit value of bytes 16 to 18, with no scaling.
            data.lux = ByteBuffer.wrap(new byte[] {0x00, dataFrame[16], dataFrame[17], dataFrame[18]}).getInt();
        }

        // 雨量
        if((ERROR_BIT_RAIN & data.error) == 0) {
            // Masking with 0xFF reads the single rain byte as 0 to 255 instead of a negative
            // number; byte 20 is not read.
            data.rainLevel = (short)(dataFrame[19] & 0xFF);
        }

        // UV
        if((ERROR_BIT_UV & data.error) == 0) {
            // UV is bytes 21 and 22 read as a signed short, times 0.01. The bytes after it, up to
            // the CRC, are not decoded.
            data.uv = 0.01f * ByteBuffer.wrap(new byte[] {dataFrame[21], dataFrame[22]}).getShort();
        }

        return data;
    }



    /**
     * Two uppercase hex digits per byte with no separator, so {0x01, 0xAB} gives 01AB; an empty
     * array gives an empty string.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // for test
    public static final void main(String[] args) throws Exception {
        System.out.println("start");
        // Development mode is switched on before the device is built. The serial path is then
        // overridden to COM3, and the device polls for 30 seconds before stopping.
        SysRuntime.setDevelopmentMode(true);
        MmDVT2WeatherDevice device = new MmDVT2WeatherDevice(0L);
        device.getConfig().setString("SerialPortId", "COM3");
        device.init();
        device.onStart();
        Thread.sleep(30000);

        device.onStop();
        System.out.println("stop");
    }

}
