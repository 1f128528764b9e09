/*
 * Rebuilds the frames a weather station streams over a serial port, checks their byte-sum
 * checksums, decodes the sensor fields and writes them to ten data ports. dataReceived appends
 * each received chunk to a 25-byte buffer, and a frame is judged when the running length first
 * equals 17, 21 or 25. A scheduled task started in onStart shares lastUpdatedTime with
 * dataReceived. When no good frame has arrived for 30 seconds, it clears every port, sets state 2
 * and reconnects.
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

/**
 * 気象ステーションを扱うクラスです。<br>
 *
 *
 */
public class WeatherStationDevice extends UartDeviceBase {
	/** データサイズ(タイプA) */
	private static final int DATA_SIZE_17 = 0x11;
	/** データサイズ(タイプB) */
	private static final int DATA_SIZE_21 = 0x15;
	/** データサイズ(タイプC) */
	private static final int DATA_SIZE_25 = 0x19;
	/** 値の有効時間（ミリ秒） */
	private static final long EXPIRE_MILLIS = 30000;
	/**
	 * ロガー
	 */
	private static final Log LOGGER = LogFactory.getLog(WeatherStationDevice.class);

	/** バッファ */
	private byte[] buffer = new byte[DATA_SIZE_25];
	/** バッファの読み込み位置 */
	private int readIndex;
	/** データポート */
	private IDataPort tempPort, humidPort, windSpeedPort, gustSpeedPort,
			windDirection, luxPort, uvPort, rainfallPort, lowBatteryPort, pressurePort;
	/** 最新の取得時間。データ有効時間を経過すると値をクリアする */
	private long lastUpdatedTime;
	/** 値のクリア判定スレッド */
	private ScheduledExecutorService executorService;
	/** バッファオーバーフロー回数 */
	private int overflowCount;
	/** Restart回数上限 */
	private static final int OVERFLOW_RESTART_COUNT = 5;

	/**
	 * Holds one decoded frame. pressure keeps its default 0 when the frame carries none.
	 */
	static class SenSuData {
		byte familyCode, id;
		short windDirection, lowBattery, humidity, uv;
		float windSpeed, gustSpeed, rainfall, temperature, lux, pressure;

		@Override
		public String toString() {
			return "FC:" + String.format("%02X", this.familyCode) + 
					", SC:" + String.format("%02X", this.id) +
					", DIR:" + this.windDirection + 
					", TMP:" + this.temperature + 
					", HM:" + this.humidity + 
					", WIND:" + this.windSpeed + 
					", GUST:" + this.gustSpeed + 
					", RAIN:" + this.rainfall + 
					", UVI:" + this.uv + 
					", LIGHT:" + this.lux + 
					", LOW_BAT:" + this.lowBattery + 
					", PRESSURE:" + this.pressure;
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param deviceId デバイスID
	 */
	public WeatherStationDevice(Long deviceId) {
		super(deviceId);
		this.getConfig().setString("SerialPortId", "/dev/ttyUSB_WST"); // デフォルトは/dev/ttyUSB_WST
		this.getConfig().setInt("SenseInterval", (int) TimeUnit.SECONDS.toSeconds(18)); // 計測周期 デフォルト18秒
		this.tempPort = new DataPortImpl("TEMP", 16388, "C");
		this.humidPort = new DataPortImpl("HUMID", 16388, "%RH");
		this.windSpeedPort = new DataPortImpl("WIND_SPEED", 16388, "m/s");
		this.gustSpeedPort = new DataPortImpl("GUST_SPEED", 16388, "m/s");
		this.windDirection = new DataPortImpl("WIND_DIR", 16400, "°");
		this.luxPort = new DataPortImpl("LUX", 16388, "lux");
		this.uvPort = new DataPortImpl("UV", 16388, "\u03bcW/cm2");
		this.rainfallPort = new DataPortImpl("RAIN", 16388, "mm");
		this.pressurePort = new DataPortImpl("PRESSURE", 16388, "hPa");
		this.lowBatteryPort = new DataPortImpl("LOW_BATT", 16385);
		this.addPort(tempPort, humidPort, windSpeedPort, gustSpeedPort, windDirection, luxPort, uvPort, luxPort, uvPort, rainfallPort, pressurePort, lowBatteryPort);
	}

	@Override
	protected void onStart() throws Exception {
		// Starting the clock here keeps the expiry task from acting on a timestamp left over from
		// before the last stop.
		this.lastUpdatedTime = System.currentTimeMillis();
		overflowCount = 0;
		// onStop sets the executor back to null, so each start after a stop schedules one new
		// expiry task instead of stacking a second one.
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
			executorService.scheduleAtFixedRate(() -> {
						// The check runs every 30 s, so a stream that stops just after a good
						// frame is noticed 30 to 60 seconds later. Resetting lastUpdatedTime below
						// makes the expiry repeat at most once per period rather than on every
						// run.
						if( (System.currentTimeMillis() - lastUpdatedTime) > EXPIRE_MILLIS ){
							resetValues();
							this.lastUpdatedTime = System.currentTimeMillis();
							this.setState(2);
							this.logDeviceError(this, "Value expired.");
							try{
								this.reconnect();
							} catch (Exception e) {
								LOGGER.error(e.getMessage(), e);
							}
						}
					}, EXPIRE_MILLIS, EXPIRE_MILLIS, TimeUnit.MILLISECONDS);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() throws Exception {
		if (executorService != null) {
			executorService.shutdown();
			executorService.awaitTermination(3, TimeUnit.SECONDS);
			executorService = null;
		}
		super.onStop();
	}

	/*
	 * （非 Javadoc）
	 * @see jp.co.eldalio.pi.device.UartDeviceBase#dataReceived(byte[])
	 */
	@Override
	public void dataReceived(byte[] data) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("receive data : " + toHexString(data));
		}
		// A chunk that would run past 25 bytes throws away the partial frame. Each good frame
		// resets the counter, so five overflows with no good frame between them call restart().
		if (this.readIndex + data.length > this.buffer.length) {
			LOGGER.warn("buffer overflow. size=" + (this.readIndex + data.length));
			if (OVERFLOW_RESTART_COUNT <= ++overflowCount) {
				overflowCount = 0;
				this.restart();
			}
			this.readIndex = 0; // バッファをクリア
			return;
		}
		// The chunk is copied before the start check. If it does not begin with '$', readIndex
		// stays 0, so the next chunk overwrites it.
		System.arraycopy(data, 0, this.buffer, this.readIndex, data.length);
		if (this.readIndex == 0) {
			if(this.buffer[0] != '$'){
				// データの先頭ではないので無視
				this.readIndex = 0;
				return;
			}
		}
		this.readIndex += data.length;
		// The length is tested after every chunk. A running count that misses 17, 21 and 25 keeps
		// growing until a chunk lands on 25 or the overflow branch clears it.
		if (this.readIndex == DATA_SIZE_17 || this.readIndex == DATA_SIZE_21 || this.readIndex == DATA_SIZE_25) {
			if (checkSum(buffer, this.readIndex)) {
				SenSuData sdata = parseData(buffer, this.readIndex);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("raw data : " + toHexString(buffer) );
					LOGGER.debug(sdata);
				}
				tempPort.setValue(sdata.temperature);
				humidPort.setValue(sdata.humidity);
				windSpeedPort.setValue(sdata.windSpeed);
				gustSpeedPort.setValue(sdata.gustSpeed);
				windDirection.setValue(sdata.windDirection);
				luxPort.setValue(sdata.lux);
				uvPort.setValue(sdata.uv);
				rainfallPort.setValue(sdata.rainfall);
				pressurePort.setValue(sdata.pressure);
				lowBatteryPort.setValue(sdata.lowBattery);
				this.lastUpdatedTime = System.currentTimeMillis();
				overflowCount = 0;
				this.setState(0);
			} else {
				String msg = "illegal data : size=" + this.readIndex + ", buffer=" + toHexString(buffer);
				LOGGER.warn(msg);
				this.logDeviceError(this, msg);
				resetValues();
				this.setState(2);
			}
			this.readIndex = 0;
		}
	}

	/**
	 * Sets every port to null so that no value is reported; used on expiry and on a bad checksum.
	 */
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

	/**
	 * データフレームのパース
	 *
	 * @param dataFrame
	 * @return
	 */
	private static SenSuData parseData(byte[] dataFrame, int size) {
		// Fifteen bytes cover indexes 0 to 14, which hold every field read below except pressure.
		// Pressure reads bytes 17 to 19 only when size exceeds 17.
		if (dataFrame == null || size < 15) {
			throw new RuntimeException("data frame size invalid : " + dataFrame.length);
		}
		// Byte 3 is shared between fields: bit 7 is bit 8 of the wind direction, bit 4 is bit 8 of
		// the average wind speed, bit 3 is the low-battery flag (0 or 8), and bits 0 to 2 are the
		// top of the temperature. Example: byte 3 = 0x82, byte 2 = 0x2D and byte 4 = 0x58 give a
		// direction of 256 + 45 = 301 and a temperature of (512 + 88 - 400) × 0.1 = 20.0.
		SenSuData data = new SenSuData();
		// FAMILY
		data.familyCode = dataFrame[0];
		// SENSOR ID NUMBER
		data.id = dataFrame[1];
		// WIND DIRECTION(DEG)
		data.windDirection = (short) ((((dataFrame[3] << 1) & 0x100) + (dataFrame[2] & 0xff)));
		// BATT
		data.lowBattery = (short) (dataFrame[3] & 0x08);
		// TEMPERATURE
		data.temperature = (float) (((((dataFrame[3] << 8) & 0x700) + (dataFrame[4]  & 0xff)) - 400) * 0.1);
		// HUMIDITY
		data.humidity = (short) (dataFrame[5] & 0xff);
		// WIND VELOCITY AVE
		data.windSpeed = (float) ((((dataFrame[3] << 4) & 0x100) + (dataFrame[6] & 0xff )) * 0.137);
		// WIND VELOCITY GUST
		data.gustSpeed = (float) ((dataFrame[7] & 0xff) * 1.114);
		// RAIN
		data.rainfall = (float) ((((dataFrame[8] << 8) & 0xFF00) + (dataFrame[9] & 0xff)) * 0.3);
		// UV-Index
		data.uv = (short) (((dataFrame[10] << 8) & 0xFF00) + (dataFrame[11] & 0xff));
		// ILLUMINATION
		data.lux = (float) (
				(((dataFrame[12] << 16) & 0xFF0000) +
				((dataFrame[13] << 8) & 0xFF00) +
				(dataFrame[14] & 0xff)) * 0.1
		);
		// タイプBの場合
		if(size > 17){
			// PRESSURE hPa　圧力
			data.pressure = (float) ((((dataFrame[17] << 16) & 0xFF0000) +
				((dataFrame[18] << 8) & 0xFF00) +
				(dataFrame[19] & 0xff)) * 0.01);
		}
		// For a 17-byte frame pressure stays 0.0, and dataReceived still writes that 0 to the
		// pressure port.
		return data;
	}

	/**
	 * チェックサム
	 *
	 * @param data
	 * @return
	 */
	private static boolean checkSum(byte[] data, int size) {
		// データ本体
		byte sum = 0;
		// Assigning to the byte sum wraps it modulo 256, so it matches the byte at index 16
		// exactly. For example, bytes totalling 0x1A3 must be followed by 0xA3.
		for (int i = 0; i < 16; i++) {
			sum += (data[i] & 0xff);
		}
		if (sum != data[16]) {
			return false;
		}
		// A 17-byte frame passes after the first sum alone. Longer frames must also have bytes 17
		// to 19 summing to byte 20.
		if (size == 17) {
			// DATA TYPE AのチェックサムOK
			return true;
		}
		// タイプBのチェックサム
		sum = 0;
		for (int i = 17; i < 20; i++) {
			sum += (data[i] & 0xff);
		}
		if (sum != data[20]) {
			return false;
		}
		// タイプBのチェックサムOK
		return true;
	}

	private static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
