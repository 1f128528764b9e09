/*
 * Reads CO2 concentration from a sensor over a serial link using Modbus RTU style frames. onStart
 * schedules the fixed read request every SenseInterval seconds. Replies arrive in chunks through
 * dataReceived, which collects them into a 7-byte buffer, checks the CRC and puts the ppm value on
 * the CO2 port. executeCalibration sends a holding-register write, then ten seconds later a
 * holding-register read whose reply is checked for a completion bit.
 */
package jp.co.eldalio.pi.device.co2;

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

public class Cdm7160UartDevice extends UartCo2DeviceBase implements ICo2Device {

    private static final byte READ_HOLDING_REGISTER = 0x03;
    private static final byte READ_INPUT_REGISTER = 0x04;
    private static final byte WRITE_HOLDING_REGISTER = 0x06;

    /**
     * The last two bytes of each fixed command are its CRC, low byte first, which is the form
     * checkCRC reads.
     */
    private static final byte[] READ_CO2_COMMAND = new byte[]
            {(byte) 0xFE, READ_INPUT_REGISTER, 0x00, 0x03, 0x00, 0x01, (byte) 0xD5, (byte) 0xC5};
    private static final byte[] START_CALIBRATION_COMMAND = new byte[]
            {(byte) 0xFE, WRITE_HOLDING_REGISTER, 0x00, 0x01, 0x7c, 0x06, 0x6c, (byte) 0xc7};
    private static final byte[] CHECK_CALIBRATION_COMMAND = new byte[]
            {(byte) 0xFE, READ_HOLDING_REGISTER, 0x00, 0x00, 0x00, 0x01, (byte) 0x90, (byte) 0x05};

    private final Log logger = LogFactory.getLog(getClass());

    private ScheduledExecutorService executorService;

    /**
     * One reply: address, function code, byte count, two data bytes and two CRC bytes.
     */
    private final byte[] buffer = new byte[7];
    private int bufPos;

    private final IDataPort port;

    public Cdm7160UartDevice(Long deviceId) {
        super(deviceId);
        getConfig().setString("DeviceName", Cdm7160UartDevice.class.getSimpleName());
        this.port = new DataPortImpl("CO2", 16388, "ppm");
        addPort(port);
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // onStop shuts down and clears the executor, so each restart needs a new one, because a
        // shut-down executor rejects new tasks.
        if (executorService == null) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }

        // A missing or zero interval disables polling; otherwise the first request goes out at
        // once.
        int period = getConfig().getInt("SenseInterval", 0);
        if (period > 0) {
            executorService.scheduleAtFixedRate(() -> {
                try {
                    sendData(READ_CO2_COMMAND);
                } catch (Exception e) {
                    // Clearing the port keeps a stale reading from being reported after a failed
                    // send.
                    port.setValue(null);
                    notifyException(e);
                }
            }, 0, period, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() throws Exception {
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
        super.onStop();
    }

    @Override
    public void dataReceived(byte[] data) {
        // A chunk that would overflow the buffer is discarded along with the partial reply.
        // Example: 5 bytes held and 3 arriving gives 8, which is over 7, so all are dropped.
        if (bufPos + data.length > buffer.length) {
            // ヘッダ不正
            bufPos = 0;
            return;
        }
        System.arraycopy(data, 0, buffer, bufPos, data.length);
        bufPos += data.length;

        switch (buffer[1]) {
            case READ_INPUT_REGISTER:
                if (bufPos == 7) {
                    if (checkCRC(buffer, bufPos)) {
                        // Big-endian 16-bit value: data bytes 0x01 0xF4 give 500 ppm.
                        int co2 = ((buffer[3] & 0xFF) * 256) + (buffer[4] & 0xFF);
                        port.setValue(co2);
                    } else {
                        logger.debug("CRC invalid.");
                    }
                    bufPos = 0;
                }
                break;
            case READ_HOLDING_REGISTER:
                if (bufPos == 7) {
                    if (checkCRC(buffer, bufPos)) {
                        // Byte count 2 with bit 0x20 set in the low data byte is taken as
                        // calibration finished. Otherwise nothing is logged and no further check
                        // is scheduled.
                        if (buffer[2] == 0x02 && (buffer[4] & 0x20) > 0) {
                            logger.debug("Manual calibration end.");
                            SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_END,
                                    getConfig().getString("DeviceName"));
                        }
                    } else {
                        logger.debug("CRC invalid.");
                    }
                    bufPos = 0;
                }
                break;
        }

        // Replies with any other function code are dropped once 7 bytes have arrived.
        if (bufPos == buffer.length) {
            bufPos = 0;
        }
        setState(0);
    }

    public static void main(String[] args) throws Exception {
        checkCRC(READ_CO2_COMMAND, 8);
        checkCRC(START_CALIBRATION_COMMAND, 8);
        checkCRC(CHECK_CALIBRATION_COMMAND, 8);
    }

    /**
     * Modbus CRC-16: starts at 0xFFFF and XORs in each byte before the last two, then shifts eight
     * times, XORing 0xA001 whenever the shifted-out bit is 1. The result is compared with the
     * trailing two bytes, taken low byte first, so length must include them.
     */
    private static boolean checkCRC(byte[] data, int length) {

        int crc = (data[length - 2] & 0xFF) + ((data[length - 1] & 0xFF) << 8);
        int l_crc = 0xFFFF;
        int pos = 0;
        while (pos < length - 2) {
            l_crc = l_crc ^ (data[pos++] & 0xFF);
            int i = 8;
            while (i != 0) {
                if ((l_crc & 0x0001) != 0)    //最下位ビットの判定
                {
                    l_crc = l_crc >> 1;    //右に１ビットシフト
                    l_crc = l_crc ^ 0xA001;
                } else {
                    l_crc = l_crc >> 1;    //右に１ビットシフト
                }
                i = i - 1;
            }
        }
        return crc == l_crc;
    }

    @Override
    public void executeCalibration(int targetPPM) throws Exception {
        sendData(START_CALIBRATION_COMMAND);
        logger.debug("Manual calibration start.");
        SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_START,
                getConfig().getString("DeviceName"));

        // The completion check is scheduled only while the executor exists, that is after onStart
        // and before onStop.
        if (executorService != null) {
            executorService.schedule(() -> {
                try {
                    sendData(CHECK_CALIBRATION_COMMAND);
                } catch (Exception e) {
                    notifyException(e);
                }
            }, 10, TimeUnit.SECONDS);
        }
    }
}
