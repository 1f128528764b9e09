/*
 * Reads a DS2438-based 1-Wire device and publishes temperature, plus humidity, a digital input,
 * voltage or current depending on the product model given to the constructor. On a W1BusLocalImpl
 * bus the raw values come from the device's temperature, vdd, vad and page0 files. On other buses,
 * convert runs twice: once with CHA, taking temperature, vad and current, and once with CHB,
 * taking vdd. setSensorValues then checks the temperature and derives the model-specific port
 * values from vad, vdd and curr. The error flag allows only one warning per run of failures, and
 * every file read goes through the shared buff.
 */
package jp.co.eldalio.pi.device.w1;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.BytesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1-Wire温度センサ(DS2438)
 * CHA=電圧 CHB=湿度 A,Bは逆転の可能性あり
 */
public class W1Ds2438Sensor extends W1SensorBase {

    private static final Log logger = LogFactory.getLog(W1Ds2438Sensor.class);

    /**
     * True after a failure warning; cleared at the end of any doSense call that reaches
     * setSensorValues.
     */
    private boolean error;

    /**
     * Becomes true once a local bus is seen and never reverts.
     */
    private boolean local;

    private File tempFile;
    private File vddFile;
    private File vadFile;
    private File p0File;
    /**
     * Shared by every readBytes call, so each file read returns at most 10 bytes.
     */
    byte[] buff = new byte[10]; // 読み込みバッファ

    /**
     * tempPort always exists. The other ports are created only for the models that use them and
     * stay null otherwise.
     */
    private IDataPort tempPort;
    // U1W-DT-VD
    private IDataPort humidPort;
    private IDataPort diPort;
    // U1W-TA
    private IDataPort voltPort;
    private IDataPort currPort;

    private static final byte CONVERT_T = (byte) 0x44; // 温度変換コマンド
    private static final byte CONVERT_V = (byte) 0xB4; // 電圧／電流変換コマンド
    private static final byte WRITE_SCRATCHPAD = (byte) 0x4E; // 書込
    private static final byte COPY_SCRATCHPAD = (byte) 0x48; // コピー
    private static final byte READ_SCRATCHPAD = (byte) 0xBE; // 読出

    private static final byte RECALL_MEMORY = (byte) 0xB8; // EEPROM =>
                                                           // スクラッチパッド

    // データ種別
    private static final byte PAGE_0 = (byte) 0x00;
    // CHAまたはBはいずれかが電圧センサ（VAD)。もう片方は湿度センサ（VDD）
    private static final byte CHA = (byte) 0x00;
    private static final byte CHB = (byte) 0x08;

    // 各バイトの位置
    private static final int STATUS = 0;
    private static final int TEMP_LSB = 1;
    private static final int TEMP_MSB = 2;
    private static final int VOLT_LSB = 3;
    private static final int VOLT_MSB = 4;
    private static final int CUR_LSB = 5;
    private static final int CUR_MSB = 6;
    private static final int SCRATCHPAD_CRC = 8;

    // ステータスバイトのBIT定義
    @SuppressWarnings("unused")
    private static final int BUSY_FLAGS = 0x70;

    /**
     * Pause before each of convert's up to five polls, so a full poll run sleeps at least 50 ms.
     */
    private static final long CONVERSION_DELAY = 10L;

    // 測定範囲
    private static final float TEMP_MIN = -55.0f;
    private static final float TEMP_MAX = 125.0f;

    public W1Ds2438Sensor(byte[] address, W1ProductModel model) {
        super(address, model);
        tempPort = new DataPortImpl(getId() + "-TEMP", 16388, "℃");
        getDataPorts().add(tempPort);
        // Models not listed here get only the temperature port.
        switch (model) {
        case UNICA_U1WTVD:
            humidPort = new DataPortImpl(getId() + "-HUMI", 16388, "%RH");
            diPort = new DataPortImpl(getId() + "-DI", 16385);
            getDataPorts().add(humidPort);
            getDataPorts().add(diPort);
            break;
        case UNICA_U1WTVSL:
            humidPort = new DataPortImpl(getId() + "-HUMI", 16388, "%RH");
            getDataPorts().add(humidPort);
            break;
        case UNICA_U1WTA:
            voltPort = new DataPortImpl(getId() + "-VOLT", 16388, "V");
            getDataPorts().add(voltPort);
            break;
        case MAXIM_DS2438:
            voltPort = new DataPortImpl(getId() + "-VOLT", 16388, "V");
            currPort = new DataPortImpl(getId() + "-CURR", 16388, "A");
            getDataPorts().add(voltPort);
            getDataPorts().add(currPort);
            break;
        default:
            break;
        }
    }

    @Override
    protected void doSense(W1Bus w1Bus) throws Exception {

        // The data files are resolved again on every call.
        if (w1Bus instanceof W1BusLocalImpl) {
            local = true;
            W1BusLocalImpl localBus = (W1BusLocalImpl) w1Bus;
            tempFile = localBus.getDataFile(getAddress(), "temperature");
            vddFile = localBus.getDataFile(getAddress(), "vdd");
            vadFile = localBus.getDataFile(getAddress(), "vad");
            p0File = localBus.getDataFile(getAddress(), "page0");
        }

        try {
            // 変換
            double temp = Double.NaN;
            double vad = Double.NaN;
            double curr = Double.NaN;
            double vdd = Double.NaN;

            if (local) {
                int val = readNumber(tempFile);
                // The file value is shifted right 3 bits and scaled by 1/32; for example, 800
                // gives 100, which is 3.125 ℃.
                temp = (val >> 3) * 0.03125;
                val = readNumber(vddFile);
                // Hundredths of a volt; for example, "498" gives 4.98 V.
                vdd = val / 100.00d;
                val = readNumber(vadFile);
                vad = val / 100.00d;
                // Any vad above 10.22 V is replaced by 0.0 before it is used.
                if (vad > 10.22d) {
                    // 想定外の電圧
                    vad = 0.0d;
                }
                byte[] page0 = readBytes(p0File);
                // Bytes 5–6 of the page0 file form a signed count scaled by 0.2441; for example,
                // MSB 0 and LSB 41 give about 10.008. The file must supply at least 7 bytes.
                curr = (page0[CUR_MSB] << 8 | (page0[CUR_LSB] & 0xFF)) * 0.2441d;
            } else {
                // TODO 通信ノイズによるエラーに対処が必要
                byte[] scratchpad = new byte[9];
                // CHA
                if (!convert(w1Bus, scratchpad, CHA, true)) {
                    // 失敗した場合もCHBを読まずにreturnする。
                    resetSensorValues();
                    if (!error) {
                        logger.warn(String.format("sensor access failed. address=%s, scratchpad[CHA]=%s", BytesUtils.toHexString(getAddress()), BytesUtils.toHexString(scratchpad)));
                        error = true;
                    }
                    return;
                }
                // (MSB << 5) | (LSB >> 3) forms a signed 1/32-degree count. For example, MSB 0x19
                // and LSB 0x80 give 800 + 16 = 816, which is 25.5 ℃.
                temp = (scratchpad[TEMP_MSB] << 5 | (scratchpad[TEMP_LSB] & 0xFF) >> 3) * 0.03125;
                // Takes the low two bits of the MSB and the full LSB, a range of 0–1023, in
                // hundredths of a volt. For example, MSB 0x01 and LSB 0xF4 give 500, which is 5.00
                // V.
                vad = (scratchpad[VOLT_MSB] << 8 & 0x300 | (scratchpad[VOLT_LSB] & 0xFF)) / 100.00d;
                curr = (scratchpad[CUR_MSB] << 8 | (scratchpad[CUR_LSB] & 0xFF)) * 0.2441d;
                if (vad > 10.22d) {
                    // 想定外の電圧
                    vad = 0.0d;
                }

                // CHB
                if (!convert(w1Bus, scratchpad, CHB, false)) {
                    resetSensorValues();
                    if (!error) {
                        logger.warn(String.format("sensor access failed. address=%s, scratchpad[CHB]=%s", BytesUtils.toHexString(getAddress()), BytesUtils.toHexString(scratchpad)));
                        error = true;
                    }
                    return;
                }

                vdd = (scratchpad[VOLT_MSB] << 8 & 0x300 | (scratchpad[VOLT_LSB] & 0xFF)) / 100.00d;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("temp=%.2f[C], vad=%.3f[V], vdd=%.3f[V], current=%.2f[A]", temp, vad, vdd, curr));
            }
            setSensorValues(temp, vad, vdd, curr);
            // Cleared even when setSensorValues returned early without storing anything.
            error = false;
        } catch (IOException e) {
            // An IO failure on either path nulls every port and warns only once.
            resetSensorValues();
            if (!error) {
                error = true;
                logger.warn(String.format("sensor access failed. address=%s", BytesUtils.toHexString(getAddress())), e);
            }
        } catch (Exception e) {
            // Other failures, including interrupted sleeps and parse errors, are rethrown wrapped
            // with the ports left as they were.
            throw new DeviceException(String.format("sensor access failed. address=%s", BytesUtils.toHexString(getAddress())), e);
        }
    }

    /**
     * Clears every registered port, the temperature port included.
     */
    private void resetSensorValues() {
        getDataPorts().forEach(p -> p.setValue(null));
    }

    /**
     * Opens the file and makes a single read into buff. It returns a copy of just the bytes read,
     * and the stream is closed on every path.
     */
    private byte[] readBytes(File ioFile) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(ioFile);

            int len = in.read(buff);
            byte[] data = new byte[len];
            System.arraycopy(buff, 0, data, 0, len);
            return data;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private int readNumber(File ioFile) throws IOException {
        // Decodes as ISO-8859-1 and trims surrounding whitespace such as a trailing newline before
        // parsing a decimal int.
        return Integer.parseInt(new String(readBytes(ioFile), "iso-8859-1").trim());
    }

    /**
     * Standalone calculation that prints humidity for fixed sample inputs using three formulas and
     * never touches a bus. With vad 1.9, a 5.0 V supply and 10 ℃, the first formula gives (0.38 −
     * 0.1515)/0.00636/1.033 ≈ 34.78.
     */
    public final static void main(String[] argv) {

        //3.0V電源でadに重畳させるrateスライド（上昇）
        // 3.0v/5.0v * rate
        final double vad = 1.9d;
        final double v33 = 3.30d;
        final double v50 = 5.00d;
        final double temp = 10.0d;
        final double rate = 1.05d; // 変動率（3.3V電源時）
        if (true) {
            double humid = ((vad / v50) - 0.1515d) / 0.00636d / (1.0546d - (0.00216d * temp));
            System.out.println(String.format("HIH-5030 vad=%.2f H=%.2f", vad, humid));
        }
        if (true) {
            double humid = ((vad / v50 - 0.16d) / 0.0062d) / (1.0546d - (0.00216d * temp));
            System.out.println(String.format("HIH-4030 vad=%.2f H=%.2f", vad, humid));
        }
        if (true) {
            double vad2 = vad * (v33 / v50 * rate);
            double humid = ((vad2 / v33) - 0.1515d) / 0.00636d / (1.0546d - (0.00216d * temp));
            System.out.println(String.format("HIH-5030 vad=%.2f H=%.2f", vad2, humid));
        }
    }

    /**
     * センサー値記録
     */
    private void setSensorValues(double temp, double vad, double vdd, double curr) {
        // 範囲外
        if (temp == Double.NaN || temp < TEMP_MIN || temp > TEMP_MAX) {
            // An out-of-range temperature returns before any port is written, so every port keeps
            // its previous value.
            logger.warn(String.format("temparature is out of range. temp=%.1f[C]", temp));
            return;
        }

        tempPort.setValue(temp);

        switch (getProductModel()) {
        case UNICA_U1WTVD: {
            if (curr != Double.NaN) {
                // Current is cast to int before comparing, so 10.9 gives 0 and 11.2 gives 1.
                diPort.setValue((int) curr > 10 ? 1 : 0);
            }
            // Equal voltages skip the humidity update and keep the previous humidity; the
            // temperature is already stored.
            if (vad == vdd) {
                logger.warn(String.format("problem expected. vad=%.1f, vdd=%.1f", vad, vdd));
                return;
            }
            if (vad > 3.0d) {
                // 3.0v電源でadに重畳させている
                vad = vad * 1.04d;
            }
            // With vad 1.9, vdd 5.0 and temp 10, the result is about 34.78. vdd above 4.0 then
            // multiplies it by 1.05, giving 36.52, and the value is clamped to 0–100.
            double humid = ((vad / vdd) - 0.1515d) / 0.00636d / (1.0546d - (0.00216d * temp));
            if (vdd > 4.0d) {
                humid = humid * 1.05d; // 5.0v電源の場合の補正
            }
            if (humid < 0.0d) {
                humid = 0.0d;
            }
            if (humid > 100.0d) {
                humid = 100.0d;
            }
            humidPort.setValue(humid);
            break;
        }
        case UNICA_U1WTVSL: {
            if (vad == vdd) {
                logger.warn(String.format("problem expected. vad=%.1f, vdd=%.1f", vad, vdd));
                return;
            }
            // Here vad is always scaled by 1.04 and the result is not clamped. For example, vad
            // 2.0 and vdd 5.0 give 2.08, then −12.5 + 52 = 39.5.
            vad = vad * 1.04d;
            final double hum = -12.5d + (125.0d * vad) / vdd;
            humidPort.setValue(hum);
            break;
        }
        case UNICA_U1WTA:
            // vad is scaled by 1.04 only when it exceeds 3.0 V.
            if (vad > 3.0d) {
                // 3.0v電源でadに重畳させている
                vad = vad * 1.04d;
            }
            voltPort.setValue(vad);
            break;
        case MAXIM_DS2438:
            // Raw vad and current are stored without scaling. getModel maps family code 0x26 to
            // this model.
            voltPort.setValue(vad);
            currPort.setValue(curr);
            break;
        default:
            break;
        }
    }

    /**
     * コンバート
     * 
     * @throws IOException 
     */
    private boolean convert(W1Bus w1Bus, byte[] scratchPad, byte register, boolean temp) throws IOException, InterruptedException {

        // コンフィグレーション設定
        // ADチャンネルの読み出し先を指定する
        w1Bus.select(getAddress());
        w1Bus.busyWait(true);
        w1Bus.write(new byte[] {
                WRITE_SCRATCHPAD, PAGE_0, register
        });

        // スクラッチパッド => EEPROM
        w1Bus.select(getAddress());
        w1Bus.busyWait(true);
        w1Bus.write(COPY_SCRATCHPAD, PAGE_0);

        // 温度変換開始
        if (temp) {
            w1Bus.select(getAddress());
            w1Bus.busyWait(true);
            w1Bus.write(CONVERT_T);
        }

        // 電圧変換開始
        w1Bus.select(getAddress());
        w1Bus.busyWait(true);
        w1Bus.write(CONVERT_V);

        int tryCnt = 5;
        do {
            tryCnt--;
            Thread.sleep(CONVERSION_DELAY);
            // EEPROM => スクラッチパッド
            w1Bus.select(getAddress());
            w1Bus.busyWait(true);
            w1Bus.write(RECALL_MEMORY, PAGE_0);
            // 読出
            w1Bus.select(getAddress());
            w1Bus.busyWait(true);
            w1Bus.write(READ_SCRATCHPAD, PAGE_0);
            if (readScratchPad(w1Bus, scratchPad)) {
                // 0x70 is the same mask as BUSY_FLAGS, status bits 4–6. All three must be zero to
                // accept the read.
                if ((scratchPad[STATUS] & 0x70) == 0) {
                    return true;
                }
            }
        } while (tryCnt > 0);

        return false;
    }

    private boolean readScratchPad(W1Bus w1Bus, byte[] scratchPad) throws IOException {
        // Unlike the DS18x20 reader, this one sends no command; convert has already issued the
        // page read. It reads 9 bytes and checks the CRC of bytes 0–7 against byte 8.
        w1Bus.read(scratchPad, 0, 9);

        if (logger.isDebugEnabled()) {
            logger.debug("scratchpad=" + BytesUtils.toHexString(scratchPad));
        }

        // CRCチェック
        return w1Bus.crc8(scratchPad, SCRATCHPAD_CRC) == scratchPad[SCRATCHPAD_CRC];
    }
}
