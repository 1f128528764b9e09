/*
 * Reads a weather station's frames over a serial port and publishes temperature, humidity, wind,
 * light, UV, rain, pressure and low-battery values on data ports. Chunks passed to dataReceived
 * build up in a 25-byte buffer until a frame of 17, 21 or 25 bytes starting with '$' is complete.
 * checkSum then validates the frame, parseData decodes it, and the ports are updated. A watchdog
 * scheduled in onStart clears the ports and reconnects when no valid frame has arrived for 30
 * seconds. Repeated buffer overflows trigger a restart.
 */
package jp.co.eldalio.pi.device.weather;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.UartDeviceBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MisolWh65lpDevice extends UartDeviceBase {

	private static final int DATA_SIZE_17 = 17;
	private static final int DATA_SIZE_21 = 21;
	private static final int DATA_SIZE_25 = 25;

	/**
	 * Holds the frame being assembled; readIndex counts the bytes collected so far.
	 */
	private byte[] buffer = new byte[DATA_SIZE_25];
	private int readIndex;
	/**
	 * Time of the last valid frame; 0 means none since start or since the last expiry, which keeps
	 * the watchdog idle.
	 */
	private long lastUpdatedTime;
	private ScheduledExecutorService executorService;

	private static final Log LOGGER = LogFactory.getLog(MisolWh65lpDevice.class);

	private IDataPort tempPort;
	private IDataPort humidPort;
	private IDataPort windSpeedPort;
	private IDataPort gustSpeedPort;
	private IDataPort windDirection;
	private IDataPort luxPort;
	private IDataPort uvPort;
	private IDataPort rainfallPort;
	private IDataPort lowBatteryPort;
	private IDataPort pressurePort;
	
	/**
	 * Counts overflows in a row; each valid frame and each start reset it.
	 */
	private int overflowCount;
	
	private static final int OVERFLOW_RESTART_COUNT = 5;

	/**
	 * Decoded frame fields, held before they are copied to the ports.
	 */
	static class WH65LPData {
		// DataFrame [ fc, sc, dir, dir+tmp+wind+st, tmp, hm, wind, gust, rain+rain, uv+uv, lux+lux+lux, checksum ]

		byte familyCode;	// 0x24('$')
		byte id;
		short windDirection;
		float temperature;
		short humidity;
		float windSpeed;
		float gustSpeed;
		float rainfall;
		short uv;
		float lux;
		short lowBattery;
		float pressure;
		@Override
		public String toString() {
			return "FC:" + String.format("%02X", familyCode) + ", SC:" + String.format("%02X", id) + ", DIR:"
					+ windDirection + ", TMP:" + temperature + ", HM:" + humidity + ", WIND:" + windSpeed + ", GUST:"
					+ gustSpeed + ", RAIN:" + rainfall + ", UVI:" + uv + ", LIGHT:" + lux + ", LOW_BAT:" + lowBattery
					+ ", PRESSURE:" + pressure;
		}
	}

	public MisolWh65lpDevice(Long deviceId) {
		super(deviceId);
		// Defaults are serial device /dev/ttyUSB_WST and a SenseInterval of 18.
		getConfig().setString("SerialPortId", "/dev/ttyUSB_WST");
		getConfig().setInt("SenseInterval", 18);

		tempPort = new DataPortImpl("TEMP", 16388, "C");
		humidPort = new DataPortImpl("HUMID", 16388, "%RH");
		windSpeedPort = new DataPortImpl("WIND_SPEED", 16388, "m/s");
		gustSpeedPort = new DataPortImpl("GUST_SPEED", 16388, "m/s");
		windDirection = new DataPortImpl("WIND_DIR", 16400, "°");
		luxPort = new DataPortImpl("LUX", 16388, "lux");
		uvPort = new DataPortImpl("UV", 16388, "μW/cm2");
		rainfallPort = new DataPortImpl("RAIN", 16388, "mm");
		pressurePort = new DataPortImpl("PRESSURE", 16388, "hPa");
		lowBatteryPort = new DataPortImpl("LOW_BATT", 16385);
		addPort(tempPort, humidPort, windSpeedPort, gustSpeedPort, windDirection, luxPort, uvPort, luxPort, uvPort,
				rainfallPort, pressurePort, lowBatteryPort);
	}

	@Override
	protected void onStart() throws Exception {
		lastUpdatedTime = 0;
		overflowCount= 0;
		// 30 s is both the watchdog period and the staleness limit, so a lost feed is noticed 30
		// to 60 s after the last frame.
		final long expiredMillis = 1000 * 30;
		// The executor is created only when absent; onStop nulls it, so a later start schedules a
		// fresh watchdog.
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
			executorService.scheduleAtFixedRate(() -> {
				if (lastUpdatedTime > 0 && System.currentTimeMillis() - lastUpdatedTime > expiredMillis) {
					resetValues();
					lastUpdatedTime = 0;
					setState(2);
					logDeviceError(this, "Value expired.");
					// Reconnect errors are caught and only logged, because an exception escaping a
					// fixed-rate task would cancel all later checks.
					try {
						reconnect();
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
			}, expiredMillis, expiredMillis, TimeUnit.MILLISECONDS);
		}
		super.onStart();
	}

	@Override
	protected void onStop() throws Exception {
		if (executorService != null) {
			executorService.shutdown();
			// Waits at most 3 s for a check already running to finish.
			executorService.awaitTermination(3, TimeUnit.SECONDS);
			executorService = null;
		}
		super.onStop();
	}

	@Override
	public void dataReceived(byte[] data) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("receive data : " + toHexString(data));
		}

		// A chunk that would push the buffer past 25 bytes discards the partial frame; five such
		// overflows with no valid frame between them call restart.
		if (readIndex + data.length > buffer.length) {
			LOGGER.warn("buffer overflow. size=" + (readIndex + data.length));
			overflowCount++;
			if (OVERFLOW_RESTART_COUNT <= overflowCount) {
				overflowCount = 0;
				restart();
			}
			readIndex = 0;
			return;
		}
		System.arraycopy(data, 0, buffer, readIndex, data.length);

		// The copy happens first so buffer[0] can be tested; a chunk that begins a frame without
		// '$' is dropped, and readIndex stays 0.
		if (readIndex == 0 && buffer[0] != 0x24/*'$'*/) {
			readIndex = 0;
			return;
		}

		readIndex += data.length;
		// A frame is processed only when the total lands exactly on 17, 21 or 25; any other total
		// waits for more bytes.
		if (readIndex ==  DATA_SIZE_17 || readIndex == DATA_SIZE_21 || readIndex == DATA_SIZE_25) {
			if (checkSum(buffer, readIndex)) {
				WH65LPData sdata = parseData(buffer, readIndex);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("raw data : " + toHexString(buffer));
					LOGGER.debug(sdata);
				}

				tempPort.setValue(sdata.temperature); //ポートに値をセットする。
				humidPort.setValue(sdata.humidity);
				windSpeedPort.setValue(sdata.windSpeed);
				gustSpeedPort.setValue(sdata.gustSpeed);
				windDirection.setValue(sdata.windDirection);
				luxPort.setValue(sdata.lux);
				uvPort.setValue(sdata.uv);
				rainfallPort.setValue(sdata.rainfall);
				pressurePort.setValue(sdata.pressure);;
				lowBatteryPort.setValue(sdata.lowBattery);

				// Recording the time arms the watchdog.
				lastUpdatedTime = System.currentTimeMillis();
				overflowCount = 0;
				setState(0);

			} else {
				// A bad checksum clears every port and sets state 2.
				String msg = "illegal data : size=" + readIndex + ", buffer=" + toHexString(buffer); 
				LOGGER.warn(msg);
				logDeviceError(this, msg);
				resetValues();;
				setState(2);
			}
			// The buffer is emptied after each complete frame, whether valid or not.
			readIndex = 0;
		}
	}

	private void resetValues() {
		tempPort.setValue(null);
		humidPort.setValue(null);
		windSpeedPort.setValue(null);
		gustSpeedPort.setValue(null);
		windDirection.setValue(null);
		luxPort.setValue(null);
		uvPort.setValue(null);
		rainfallPort.setValue(null);
		pressurePort.setValue(null);
		lowBatteryPort.setValue(null);
	}

	private static WH65LPData parseData(byte[] dataFrame, int size) {
		// Frames shorter than 15 bytes are rejected; dataReceived only passes lengths of 17, 21 or
		// 25.
		if (dataFrame == null || 15 > size) { // 送られてくるデータの全長が15未満の場合
			throw new RuntimeException("data frame size invalid : " + dataFrame.length);
		}
		WH65LPData data = new WH65LPData();
		data.familyCode = (byte) (dataFrame[0]);
		if (data.familyCode != 0x24) { // familyCode の値が 0x24 じゃなければエラー
			throw new RuntimeException("invalid sensor model familyCode: " + data.familyCode);
		}
		data.id = (byte) (dataFrame[1]);
		// Bit 7 of byte 3 becomes bit 8 of the direction, which combines with byte 2 into a 9-bit
		// value.
		data.windDirection = (short) ((dataFrame[3] << 1) & 0x100 | (dataFrame[2] & 0xff)); // windDirection
		// The result is 8 when bit 3 of byte 3 is set and 0 otherwise.
		data.lowBattery = (short) ((dataFrame[3] & 0x08)); // lowBattery
		// Builds an 11-bit value from bits 0-2 of byte 3 and byte 4, offset by 400 tenths; bits 2
		// and byte 0x9A give 666, and (666-400)*0.1 = 26.6.
		data.temperature = (float)((((dataFrame[3] << 8) & 0x700 | (dataFrame[4] & 0xff)) - 400) * 0.1); // Temperature
																										// 温度
		data.humidity = (short) ((dataFrame[5] & 0xff)); // Humidity 湿度
		// Bit 4 of byte 3 becomes bit 8 of the raw speed, which is scaled by 0.06375, so raw 100
		// gives 6.375.
		data.windSpeed = (float)((((dataFrame[3] << 4) & 0x100 | (dataFrame[6] & 0xff))) * 0.06375); // windSpeed 風速
		data.gustSpeed = (float)((dataFrame[7] & 0xff) * 0.51); // gustSpeed 突風の速度
		// A 16-bit count from bytes 8-9, at 0.254 per count.
		data.rainfall = (float)((((dataFrame[8] << 8) & 0xff00 | (dataFrame[9] & 0xff))) * (0.254)); // Rainfall 降水量
		data.uv = (short) ((((dataFrame[10] << 8) & 0xff00) | (dataFrame[11] & 0xff))); // uv UVI
		// A 24-bit value from bytes 12-14, in tenths.
		data.lux = (float)((((dataFrame[12] << 16) & 0xff0000 | (dataFrame[13] << 8) & 0xff00 | (dataFrame[14]  & 0xff))) * 0.1); // light
																																		// 光輝度
		if (size > DATA_SIZE_17) {
			data.pressure = (float)(((dataFrame[17] << 16) & 0xff0000 | (dataFrame[18] << 8) & 0xff00 | (dataFrame[19] & 0xff)) * 0.01);
		}
		return data;
	}

	private static boolean checkSum(byte[] data, int size) {

		// checksumチェック
		byte sum = 0;
		// The byte sum of bytes 0-15 wraps modulo 256 and must equal byte 16, so a total of 0x1A3
		// is compared as 0xA3.
		for (int i = 0; i < 16; i++) {
			sum += (data[i] & 0xff);
		}
		if (sum != data[16]) {
			// チェックサムエラー
			return false;
		}
		if (size == DATA_SIZE_17) {
			return true;
		}
		sum = 0;
		// Longer frames also need bytes 17-19 to sum to byte 20; bytes after 20 in a 25-byte frame
		// are not checked.
		for (int i = 17; i < 20; i++) {
			sum += (data[i] & 0xff);
		}
		if (sum == data[20]) {
			return true;
		}

		return false;
	}

	/**
	 * Writes two uppercase hex digits per byte over the whole array passed, filled or not.
	 */
	private static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
