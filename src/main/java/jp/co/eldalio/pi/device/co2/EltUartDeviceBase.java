/*
 * Reads CO2 concentration from sensors that report ASCII lines over a serial link. dataReceived
 * gathers bytes up to each line feed. parseData turns a valid line into a ppm value on the CO2
 * port and records the time. A watchdog running checkTTL clears the port and flags state 2 when
 * readings stop. Subclasses supply only command frames; the automatic-calibration end frame, when
 * present, is sent at each start.
 */
package jp.co.eldalio.pi.device.co2;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.ICo2Device;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.MessageCode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class EltUartDeviceBase extends UartCo2DeviceBase implements ICo2Device {

    public static final String KEY_TTL = "TimeToLive";

    /*
     * Manual CO2 Calibration
     * ASCIIで指定のCO2濃度に較正する
     */
    private static final String CMD_TARGET_PPM = "TPPM%5d>%5d";

    /**
     * Holds one line; a valid line is 12 bytes ending in LF.
     */
    private final byte[] buffer = new byte[12];
    private int bufPos;
    private ScheduledExecutorService executorService;
    private long ttl;
    private long lastUpdatedTime;

    private final IDataPort port;

    private final Log logger = LogFactory.getLog(getClass());

    public EltUartDeviceBase(Long deviceId) {
        super(deviceId);
        getConfig().setInt("SerialPortSpeed", 38400);
        getConfig().setInt("SenseInterval", 10);
        getConfig().setInt(KEY_TTL, 10);
        this.port = new DataPortImpl("CO2", 16388, "ppm");
        addPort(port);
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();
    }

    @Override
    protected void onStart() throws Exception {
        setState(0);
        super.onStart();

        if (getACDLEndCommand() != null) {
            sendData(getACDLEndCommand());
        }

        // Resetting the time makes the watchdog measure from this start rather than from an
        // earlier run.
        this.lastUpdatedTime = System.currentTimeMillis();
        this.ttl = getConfig().getInt(KEY_TTL, 10);

        // A TTL of zero or less starts no watchdog and creates no executor, so executeCalibration
        // then logs no completion.
        if (this.ttl > 0) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadScheduledExecutor();
            }

            // The first check runs after one TTL, then every TTL. Data counts as stale after twice
            // the TTL, so with 10 s a gap is noticed between 20 and 30 s.
            executorService.scheduleAtFixedRate(() -> {
                try {
                    checkTTL();
                } catch (Exception e) {
                    logger.warn("TTL checker thread error.", e);
                    notifyException(e);
                }
            }, this.ttl, this.ttl, TimeUnit.SECONDS);
        }

    }

    @Override
    protected void onStop() throws Exception {
        if (executorService != null) {
            try {
                executorService.shutdown();
            } catch (Exception e) {
                logger.warn("TTL checker thread error.", e);
            }
            executorService = null;
        }
        super.onStop();
    }

    @Override
    public void dataReceived(byte[] data) {
        for (byte d : data) {
            buffer[bufPos++] = d;
            if (d == 0x0A) {
                switch (buffer[0]) {
                    case ' ':
                        // Only a 12-byte line starting with a space is parsed; other lines are
                        // logged and dropped.
                        if (bufPos == 12) {
                            bufPos = 0;
                            parseData(buffer);
                        }
                        break;
                    default:
                        break;
                }
                logger.debug("DATA[" + new String(buffer) + "]");
                bufPos = 0;
            }
            // Twelve bytes without a line feed wrap the position, and later bytes overwrite the
            // line from its start.
            if (bufPos > (buffer.length - 1)) {
                bufPos = 0;
            }
        }
    }

    protected abstract byte[] getMCDLStartCommand();

    protected abstract byte[] getMCDLEndCommand();

    protected abstract byte[] getACDLEndCommand();

    @Override
    public void executeCalibration(int targetPPM) throws Exception {
        Number curVal = port.getValue();
        // Without a current reading, either none yet or one cleared by the watchdog, no command is
        // sent.
        if (curVal == null) {
            return;
        }
        String cmd = String.format(CMD_TARGET_PPM, curVal.intValue(), targetPPM);
        byte[] cmdBytes = new byte[17];
        cmdBytes[0] = 0x02;
        cmdBytes[16] = 0x03;
        // The frame is STX, the 15 command characters, then ETX; longer command text is cut to 15
        // characters.
        System.arraycopy(cmd.getBytes(StandardCharsets.US_ASCII), 0, cmdBytes, 1, 15);
        sendData(cmdBytes);

        SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_START, getConfig().getString("DeviceName"));

        if (executorService != null) {
            executorService.schedule(() -> {
                try {
                    SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_END, getConfig().getString("DeviceName"));
                } catch (Exception e) {
                    notifyException(e);
                }
            }, 6, TimeUnit.SECONDS);
        }
    }

    public void parseData(byte[] data) {
        String val = new String(data);
        logger.debug(val);

        // The first six characters hold the ppm. A non-numeric field throws NumberFormatException
        // out of dataReceived.
        int co2 = Integer.parseInt(val.substring(0, 6).trim());

        port.setValue(co2);

        lastUpdatedTime = System.currentTimeMillis();
        setState(0);
    }

    void checkTTL() {
        if (ttl > 0 && lastUpdatedTime > 0
                && System.currentTimeMillis() - lastUpdatedTime > (ttl * 1000 * 2)) {
            port.setValue(null);
            // The error is logged only on the change from state 0, so once per outage. parseData
            // sets state 0 again when data returns.
            if (getState() == 0) {
                setState(2);
                logDeviceError(this, "Data not received.");
            }
        }
    }
}
