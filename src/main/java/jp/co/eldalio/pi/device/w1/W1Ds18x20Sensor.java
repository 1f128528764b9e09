/*
 * Reads a DS18x20-family temperature sensor over a 1-Wire bus and publishes one Celsius value on a
 * single data port. On a W1BusLocalImpl bus, doSense reads the text the bus returns for the device
 * and takes the value in thousandths of a degree. On any other bus it first sets the resolution,
 * then issues a conversion, waits, reads the 9-byte scratchpad with a CRC check and converts the
 * raw counts. Both paths end in one range check that stores the value or null. The error flag
 * allows only one warning per run of failures, and preTemp rejects a zero that follows a zero.
 */
package jp.co.eldalio.pi.device.w1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.BytesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1-Wire温度センサ(DS18x20)
 */
public class W1Ds18x20Sensor extends W1SensorBase {

    private static final Log logger = LogFactory.getLog(W1Ds18x20Sensor.class);

    public static final String KEY_RESOLUTION = "Resolution";

    /**
     * Resolution in bits. setResolution clamps it to 9–12, but millisToWaitForConversion receives
     * it unclamped and uses 750 ms for any value other than 9, 10 or 11.
     */
    private int resolution = 12; // 精度

    /**
     * Becomes true the first time a local bus is passed in and is never reset to false.
     */
    private boolean local;
    private Pattern regexPattern;
    /**
     * Set after a failure has been logged so repeats stay quiet. Cleared only by a reading that
     * passes the range check.
     */
    private boolean error;

    private IDataPort dataPort;
    /**
     * Last accepted temperature. It starts at 0.0, so a first reading of exactly 0.0 is rejected
     * as invalid.
     */
    private double preTemp;

    private static final byte CONVERT_T = (byte) 0x44; // 温度変換コマンド

    private static final byte COPY_SCRATCH = (byte) 0x48; // スクラッチパッド
                                                          // => EEPROM
    private static final byte READ_SCRATCH = (byte) 0xBE; // スクラッチパッド読み込みコマンド
    private static final byte WRITE_SCRATCH = (byte) 0x4E; // スクラッチパッド書き込みコマンド

    @SuppressWarnings("unused")
    private static final byte RECALL_MEMORY = (byte) 0xB8; // EEPROM =>
                                                           // スクラッチパッド
    @SuppressWarnings("unused")
    private static final byte READ_POWERSUPPLY = (byte) 0xB4;

    private static final byte ALARM_SEARCH = (byte) 0xEC;

    /**
     * Byte offsets in the 9-byte scratchpad. Byte 8 holds the CRC of bytes 0–7.
     */
    private static final int TEMP_LSB = 0;
    private static final int TEMP_MSB = 1;
    private static final int HIGH_ALARM_TEMP = 2;
    private static final int LOW_ALARM_TEMP = 3;
    private static final int CONFIGURATION = 4;
    private static final int INTERNAL_BYTE = 5;
    @SuppressWarnings("unused")
    private static final int COUNT_REMAIN = 6;
    @SuppressWarnings("unused")
    private static final int COUNT_PER_C = 7;
    private static final int SCRATCHPAD_CRC = 8;

    // スクラッチパッド コンフィグレーションレジスタのBIT定義
    // bit0-4 は予約
    @SuppressWarnings("unused")
    // bit5, bit6: 分解能Bitフラグ(R0,R1)
    private static final byte TEMP_9_BIT = 0x1F; // R0: 0 R1: 0 = 9 Bit
    @SuppressWarnings("unused")
    private static final byte TEMP_10_BIT = 0x3F; // R0: 1 R1: 0 = 10 Bit
    @SuppressWarnings("unused")
    private static final byte TEMP_11_BIT = 0x5F; // R0: 0 R1: 1 = 11 Bit
    // bit7: 予約 1に設定
    @SuppressWarnings("unused")
    private static final byte TEMP_12_BIT = 0x7F; // R0: 1 R1: 1 = 12 Bit

    // 未接続時エラー値
    private static final int DEVICE_DISCONNECTED_C = -127;
    private static final float DEVICE_DISCONNECTED_F = -196.6f;
    @SuppressWarnings("unused")
    private static final int DEVICE_DISCONNECTED_RAW = -7040;

    // 測定範囲
    private static final float TEMP_MIN = -55.0f;
    private static final float TEMP_MAX = 125.0f;

    /**
     * Group 1 is the hex CRC on a line ending in " YES". Group 2 is the integer after "t=" on the
     * next line, because ".*" does not cross a newline. For example, "t=23125" gives 23.125.
     */
    private static final String LOCAL_FILE_PATTERN = "crc=([0-9a-f]+) YES\\n.* t=([-0-9]+)";

    public W1Ds18x20Sensor(byte[] address, W1ProductModel model) {
        super(address, model);
        // Port id is the device's hex id plus "-TEMP"; the unit is ℃.
        dataPort = new DataPortImpl(getId() + "-TEMP", 16388, "℃");
        getDataPorts().add(dataPort);
    }

    @Override
    protected void doSense(W1Bus w1Bus) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("read sensor. address=" + BytesUtils.toHexString(getAddress()));
        }

        if (w1Bus instanceof W1BusLocalImpl) {
            local = true;
            regexPattern = Pattern.compile(LOCAL_FILE_PATTERN);
        }

        // On a non-local bus the resolution is checked before every conversion and written only
        // when it differs. If that scratchpad read fails its CRC, nothing is written and the
        // conversion still runs.
        if (!local) {
            // 分解能設定
            if (logger.isDebugEnabled()) {
                logger.debug("set resolition. address=" + BytesUtils.toHexString(getAddress()) + ", resolution=" + resolution);
            }
            // readScratchPad inside setResolution selects the device again, so this select is
            // followed by a second one.
            w1Bus.select(getAddress());
            setResolution(w1Bus, resolution);
        }

        // 温度変換
        double temp = Double.NaN;

        if (local) {
            try {
                w1Bus.select(getAddress());
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte b;
                // Collects bytes until the bus read returns a negative value, then decodes them as
                // US-ASCII for the regex.
                while ((b = w1Bus.read()) > -1) {
                    bout.write(b);
                }
                Matcher matcher = regexPattern.matcher(bout.toString("us-ascii"));
                if (matcher.find()) {
                    String crc = matcher.group(1);
                    String sval = matcher.group(2);
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("crc=%s, t=%s", crc, sval));
                    }
                    // Only crc "00" together with t "0" counts as no reading, which leaves temp as
                    // NaN. A zero temperature with any other CRC is accepted here.
                    if (!"00".equals(crc) || !"0".equals(sval)) {
                        // Converts thousandths to degrees; for example "-1250" becomes -1.25.
                        temp = Integer.valueOf(sval) / 1000.0;
                    }
                }
            } catch (IOException e) {
                // temp stays NaN, so the range check below nulls the port. Because error is
                // already true by then, no second warning is logged.
                if (!error) {
                    error = true;
                    logger.warn(String.format("sensor access failed.  address=%s", BytesUtils.toHexString(getAddress())), e);
                }
            } catch (Exception e) {
                // Any non-IO failure leaves the port untouched and is rethrown wrapped.
                throw new DeviceException(String.format("sensor access failed. address=%s", BytesUtils.toHexString(getAddress())), e);
            }
        } else {
            // 通信ノイズ対策でcatchとスリープを入れているが不要の場合は削除すること
            int counter = 0;
            boolean success = false;
            Exception ioex = null;
            byte[] scratchPad = new byte[9];
            while (!success && counter < 3) {
                counter++;
                try {
                    // 温度変更待ち
                    w1Bus.select(getAddress());
                    w1Bus.write(CONVERT_T);
                    // Sleep length follows the resolution; for example, 12 bits waits 750 ms and 9
                    // bits waits 94 ms.
                    Thread.sleep(millisToWaitForConversion(resolution));

                    // resolutionが変更されない場合はこれでよいが一応
                    if (readScratchPad(w1Bus, scratchPad)) {
                        temp = calcTemperature(scratchPad);
                        success = true;
                        break;
                    } else if (counter == 3) {
                        // A CRC mismatch just moves on to the next attempt. Only a third
                        // consecutive mismatch logs the bytes that were read.
                        logger.warn(String.format("sensor access failed. address=%s, scratchpad=%s", BytesUtils.toHexString(getAddress()), BytesUtils.toHexString(scratchPad)));
                    }
                } catch (Exception e) {
                    // Only the last exception is kept; the 100 ms pause comes before the next
                    // attempt.
                    ioex = e;
                    // 通信エラー時は100ミリ秒待つ
                    Thread.sleep(100L);
                }
            }
            // Throws only if an exception occurred and no attempt succeeded. If all three attempts
            // failed the CRC without an exception, temp stays NaN and the range check below
            // handles it.
            if (!success && ioex != null) {
                dataPort.setValue(null);
                throw new DeviceException(String.format("sensor access failed. address=%s", BytesUtils.toHexString(getAddress())), ioex);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("temp=%.2fC", temp));
        }

        // Rejects NaN, values outside -55..125, and a 0.0 right after a stored 0.0; the port is
        // set to null in each case. For example, 130.0 is rejected and 25.5 is stored.
        if (Double.isNaN(temp) || temp < TEMP_MIN || temp > TEMP_MAX || (preTemp == 0.0d && temp == 0.0d)) {
            dataPort.setValue(null);
            if (!error) {
                error = true;
                logger.warn(String.format("sensor access failed. [invalid data] address=%s, value=%f", BytesUtils.toHexString(getAddress()), temp));
            }
        } else {
            dataPort.setValue(temp);
            error = false;
            preTemp = temp;
        }
    }

    /**
     * The MSB byte is sign-extended by the shift and the LSB is masked to unsigned, which forms a
     * signed 16-bit count of 1/16 degrees. For example, MSB 0x01 and LSB 0x91 give 401, which is
     * 25.0625. MSB 0xFF and LSB 0x5E give -162, which is -10.125.
     */
    private double calcTemperature(byte[] scratchPad) {
        double temperature = (scratchPad[TEMP_MSB] << 8 | (scratchPad[TEMP_LSB] & 0xFF)) * 0.0625;

        // 型番がDS1820ならTに0.25ブル点のCount Per CとCount Remainを使用して掛ける
        if (getAddress()[0] == W1ProductModel.MAXIM_DS18S20.getModelID()) {
            logger.debug("MODEL:DS18S20");
            int cpc = scratchPad[COUNT_PER_C] & 0xFF;
            int cpr = scratchPad[COUNT_REMAIN] & 0xFF;
            int raw = scratchPad[TEMP_MSB] << 8 | (scratchPad[TEMP_LSB] & 0xFF);
            temperature = (raw >> 1) - 0.25 + ((double) (cpc - cpr) / (double) cpc);
        }
        logger.debug("temperature=" + temperature);
        return temperature;
    }

    /**
     * 分解能設定
     * 
     * @throws IOException 
     */
    private boolean setResolution(W1Bus w1Bus, int bitResolution) throws IOException {

        // Out-of-range requests are clamped, so 8 becomes 9 and 14 becomes 12.
        if (bitResolution < 9) {
            bitResolution = 9;
        } else if (bitResolution > 12) {
            bitResolution = 12;
        }

        // 設定変更
        byte[] scratchPad = new byte[9];
        // CRCチェック
        if (readScratchPad(w1Bus, scratchPad)) {
            // スクラッチパッドのHigh Alarm, Low Alarm, 分解能ビットだけを設定する
            byte fg;

            // 分解能ビットはDS18S20に存在しない
            if (getAddress()[0] != W1ProductModel.MAXIM_DS18S20.getModelID()) {
                // 分解能設定
                switch (bitResolution) {
                // Clamping above guarantees a value of 9–12, so default only shares the 9-bit
                // branch.
                case 9:
                default:
                    fg = TEMP_9_BIT;
                    break;
                case 10:
                    fg = TEMP_10_BIT;
                    break;
                case 11:
                    fg = TEMP_11_BIT;
                    break;
                case 12:
                    fg = TEMP_12_BIT;
                    break;
                }
                // The scratchpad is written and copied to EEPROM only when the resolution differs.
                if (scratchPad[CONFIGURATION] != fg) {
                    scratchPad[CONFIGURATION] = fg;
                    writeScratchPad(w1Bus, scratchPad);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Selects the device, sends the read command and fills the whole array (callers pass 9 bytes).
     * Returns true when the CRC of the first 8 bytes equals byte 8.
     */
    private boolean readScratchPad(W1Bus w1Bus, byte[] scratchPad) throws IOException {
        w1Bus.select(getAddress());
        w1Bus.write(READ_SCRATCH);

        // スクラッチパッドの読み込み（合計9バイト）
        for (int i = 0; i < scratchPad.length; i++) {
            scratchPad[i] = w1Bus.read();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(BytesUtils.toHexString(scratchPad));
        }

        // CRCチェック
        return w1Bus.crc8(scratchPad, 8) == scratchPad[SCRATCHPAD_CRC];
    }

    /**
     * Sends TH, TL and, except on a DS18S20, the configuration byte. It then re-selects the device
     * and issues the copy command so the new values are stored in EEPROM.
     */
    private void writeScratchPad(W1Bus w1Bus, byte[] scratchPad) throws IOException {

        w1Bus.select(getAddress());
        w1Bus.write(WRITE_SCRATCH);
        w1Bus.write(scratchPad[HIGH_ALARM_TEMP]);
        w1Bus.write(scratchPad[LOW_ALARM_TEMP]);

        if (getAddress()[0] != W1ProductModel.MAXIM_DS18S20.getModelID()) {
            w1Bus.write(scratchPad[CONFIGURATION]);
        }

        w1Bus.select(getAddress());
        w1Bus.write(COPY_SCRATCH);
    }

    /**
     * Any value other than 9, 10 or 11 falls through to the longest wait, 750 ms.
     */
    private int millisToWaitForConversion(int bitResolution) {
        switch (bitResolution) {
        case 9:
            return 94;
        case 10:
            return 188;
        case 11:
            return 375;
        default:
            return 750;
        }
    }
}
