/*
 * Drives a UART CO2 sensor with fixed Modbus-style frames. onStart sends the configured ABC
 * setting and schedules a CO2 read every SenseInterval seconds on a single-thread executor.
 * Replies arrive in chunks through dataReceived, are collected in an 8-byte buffer and
 * CRC-checked. Each reply is then routed by its function code to the CO2 port, the cached ABC flag
 * or the calibration log. checkTTL runs after each poll and clears the value once replies have
 * been missing too long.
 */
package jp.co.eldalio.pi.device.co2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.ICo2Device;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.MessageCode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Senseair製 SaK30 CO2センサー
 *
 */
public class SaK30UartDevice extends UartCo2DeviceBase implements ICo2Device {

	public final static String KEY_ABC_FUNCTION_ENABLED = "AbcFunctionEnabled";

	private final Log logger = LogFactory.getLog(getClass());

	// コマンド定義(Modbus)
	private final static byte READ_HOLDING_REGISTER = 0x03;
	private final static byte READ_INPUT_REGISTER = 0x04;
	private final static byte WRITE_HOLDING_REGISTER = 0x06;

	// コマンド定義
	private static final byte[] READ_CO2_COMMAND = { (byte)0xfe, 0x04, 00, 0x03, 00, 0x01, (byte)0xd5, (byte)0xc5 };
	private static final byte[] STOP_CALIBRATION_COMMAND = { (byte)0xfe, 0x06, 00, 0x00, 00, 00, (byte)0x9d, (byte)0xc5 };
	private static final byte[] START_CALIBRATION_COMMAND = { (byte)0xfe, 0x06, 00, 0x01, 0x7c, 0x06, 0x6c, (byte)0xc7 };
	private static final byte[] DISABLE_ABC_COMMAND = { (byte)0xfe, 0x06, 00, 0x1f, 00, 00, (byte)0xac, (byte)0x03 };
	private static final byte[] ENABLE_ABC_COMMAND = { (byte)0xfe, 0x06, 00, 0x1f, 00, (byte)0xb4, (byte)0xac, (byte)0x74 };

	private ScheduledExecutorService executorService;
	/**
	 * Holds one reply while it arrives in pieces; read replies are 7 bytes and write echoes are 8.
	 */
	private final byte[] buffer = new byte[8];
	private int bufPos;

	private boolean abcFunctionEnabled;

	private final IDataPort port;
	private long ttl;
	/**
	 * Milliseconds of the last complete CO2 reply, valid or not; it stays 0 until then, which
	 * keeps checkTTL idle.
	 */
	private long lastUpdatedTime;

	public SaK30UartDevice(Long deviceId) {
		super(deviceId);
		getConfig().setString("DeviceName", SaK30UartDevice.class.getSimpleName());
		getConfig().setBoolean(KEY_ABC_FUNCTION_ENABLED, false);
		getConfig().setInt("SenseInterval", 10);
		this.port = new DataPortImpl("CO2", 16388, "ppm");
		addPort(this.port);
	}

	@Override
	protected void onStart() throws Exception {
		this.setState(0);
		super.onStart();

		// ABC is switched on or off on start according to the configured key.
		// abcFunctionEnabled changes only when the sensor's reply is parsed in dataReceived.
		setAbcFunctionEnabled(getConfig().getBoolean(KEY_ABC_FUNCTION_ENABLED, false));

		if (this.executorService == null) {
			this.executorService = Executors.newSingleThreadScheduledExecutor();
		}
		// A missing key gives 0 and no polling; the default of 10 gives a ttl of 20.
		int period = getConfig().getInt("SenseInterval", 0);
		this.ttl = (period * 2L);
		if (period > 0) {
			// Replies are handled later in dataReceived; the catch keeps one failure from
			// cancelling all later fixed-rate runs.
			this.executorService.scheduleAtFixedRate(() -> {
				try {
					sendData(READ_CO2_COMMAND);
					checkTTL();

				} catch (Exception e) {
					port.setValue(null);
					notifyException(e);
				}
			}, 0, period, TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		// shutdown cancels polling, but a pending calibration stop task still runs under the
		// executor's default policy; the wait is capped at 3 seconds.
		if (this.executorService != null) {
			this.executorService.shutdown();
			this.executorService.awaitTermination(3L, TimeUnit.SECONDS);
			this.executorService = null;
		}
		super.onStop();
	}

	@Override
	public void dataReceived(byte[] data) {
		if (logger.isDebugEnabled()) {
			logger.debug(BytesUtils.toHexString(data));
		}
		// On overrun both the collected bytes and this chunk are discarded, so the next chunk
		// starts a new frame.
		if (bufPos + data.length > buffer.length) {
			logger.warn("invalid data size. size=" + (bufPos + data.length));
			bufPos = 0;
			return;
		}

		System.arraycopy(data, 0, buffer, bufPos, data.length);
		bufPos += data.length;

		switch (buffer[1]) {
		// CO2取得
		case READ_INPUT_REGISTER:
			if (bufPos == 7) {
				if (checkCRC(buffer, bufPos)) {
					// Big-endian value in bytes 3 and 4: 0x01 and 0xA4 give 256 + 164 = 420 ppm.
					int co2 = (buffer[3] & 0xff) * 256 + (buffer[4] & 0xff);
					port.setValue(co2);
					setState(0);
				} else {
					port.setValue(null);
					logger.warn("CRC invalid. data=" + BytesUtils.toHexString(buffer));
					setState(2);
				}
				bufPos = 0;
				// Set even on a CRC failure, so checkTTL still sees the sensor as answering.
				lastUpdatedTime = System.currentTimeMillis();
			}
			break;

		// 制御ビットの読み取り
		case READ_HOLDING_REGISTER:
			if (bufPos == 7) {
				if (checkCRC(buffer, bufPos)) {
					abcFunctionEnabled = buffer[4] != 0;
				} else {
					port.setValue(null);
					logger.warn("CRC invalid. data=" + BytesUtils.toHexString(buffer));
				}
				bufPos = 0;
			}
			break;

		// 制御ビットの書き込み
		case WRITE_HOLDING_REGISTER:
			if (bufPos == 8) {
				if (checkCRC(buffer, bufPos)) {
					// Byte 3 is the low byte of the echoed register and picks calibration end,
					// calibration start, or ABC with its new value in byte 5.
					switch (buffer[3]) {
					case 0x00:
						logger.debug("Manual calibration end.");
						SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_END, getConfig().getString("DeviceName"));
						break;
					case 0x01:
						logger.debug("Manual calibration start.");
						SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_START, getConfig().getString("DeviceName"));
						break;
					case 0x1f:
						abcFunctionEnabled = buffer[5] != 0;
						break;
					}
				} else {
					port.setValue(null);
					logger.warn("CRC invalid. data=" + BytesUtils.toHexString(buffer));
				}
				bufPos = 0;
			}
			break;
		}

		// An unknown function code never completes a frame above, so a full buffer is cleared
		// here.
		if (bufPos == buffer.length) {
			bufPos = 0;
		}
	}

	public void changeAbcFunction(boolean enabled) throws Exception {
		if (enabled) {
			sendData(ENABLE_ABC_COMMAND);
		} else {
			sendData(DISABLE_ABC_COMMAND);
		}
	}

	/**
	 * Computes a CRC-16 with start value 0xFFFF and reflected polynomial 0xA001 over all but the
	 * last two bytes, which hold the expected value low byte first; length must be at least 2.
	 */
	private static boolean checkCRC(byte[] data, int length) {
		int crc = (data[length - 2] & 0xff) + ((data[length - 1] & 0xff) << 8);

		int l_crc = 0xffff;
		for (int pos = 0; pos < length - 2; pos++) {
			l_crc ^= data[pos] & 0xff;
			for (int i = 8; i != 0; i--) {
				if ((l_crc & 0x0001) != 0) {
					l_crc >>= 1;
					l_crc ^= 0xA001;
				} else {
					l_crc >>= 1;
				}
			}
		}

		return crc == l_crc;
	}

	public boolean isAbcFunctionEnabled() {
		return abcFunctionEnabled;
	}

	/**
	 * Only sends the frame; the field read by isAbcFunctionEnabled changes when dataReceived
	 * parses the sensor's echo.
	 */
	public void setAbcFunctionEnabled(boolean abcFunctionEnabled) throws Exception {
		if (abcFunctionEnabled) {
			sendData(ENABLE_ABC_COMMAND);
		} else {
			sendData(DISABLE_ABC_COMMAND);
		}
	}

	@Override
	public void executeCalibration(int targetPPM) throws Exception {
		sendData(START_CALIBRATION_COMMAND);
		SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_START, getConfig().getString("DeviceName"));

		// 固定時間後に停止(10秒)
		if (executorService != null) {
			executorService.schedule(() -> {
				try {
					sendData(STOP_CALIBRATION_COMMAND);
					SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_END, getConfig().getString("DeviceName"));
				} catch (Exception e) {
					notifyException(e);
				}
			}, 10, TimeUnit.SECONDS);
		}
	}

	void checkTTL() {
		// With SenseInterval 10, ttl is 20 and the value clears after more than 40000 ms without a
		// CO2 reply; the state and the error log change only while the state is still 0.
		if (ttl > 0 && lastUpdatedTime > 0) {
			long act = System.currentTimeMillis() - lastUpdatedTime;
			if (act > ((ttl * 1000) * 2)) {
				port.setValue(null);
				if (getState() == 0) {
					setState(2);
					logDeviceError(this, "Data not received.");
				}
			}
		}
	}
}
