/*
 * Exposes eight virtual sensor ports whose values are interpolated from a cloud weather forecast
 * list, for a point a configured number of minutes ahead of now. onInit loads the room number and
 * forecast offset, which onCloudLink and the calculation task use. onCloudLink replaces the
 * forecast list with the one fetched for that room. onStart schedules a CalcTask on an executor
 * shared by all instances of the class; the task finds the two consecutive forecasts that bracket
 * the target time and writes interpolated values to the ports, or clears the ports when no pair
 * matches. onStop cancels the task and shuts the shared executor down once no instance still has a
 * task registered.
 */
package jp.co.eldalio.pi.device.basic;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.cloud.EldalioCloudClient;
import jp.co.eldalio.cloud.Weather;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.ICloudLinkDevice;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * クラウドからの天気予報値によって仮想的な値を作り出すデバイス.
 *
 */
public class WeatherForecastDevice extends AbstractDevice implements
		ICloudLinkDevice {
	/**
	 * 予報場設定値.
	 */
	public static final String KEY_ROOM_NO = "RoomNo";
	/**
	 * 現在から先の何分後のデータかの設定値.
	 */
	public static final String KEY_FORECAST_MIN = "ForecastMin";
	/**
	 * ログ出力の有無の設定値
	 */
	public static final String KEY_LOG_ENABLED = "LogEnabled";
	/**
	 * 計算間隔
	 */
	public static final String KEY_CALC_INTERVAL = "CalcInterval";

	/**
	 * Milliseconds per minute; forecastMin * MINUTE turns the configured offset into milliseconds,
	 * e.g. 60 gives 3,600,000.
	 */
	private static final long MINUTE = 60 * 1000L;

	private int roomNo;
	private int forecastMin;

	/**
	 * 気温ポート
	 */
	protected IDataPort tempPort;
	/**
	 * 湿度ポート.
	 */
	protected IDataPort humidPort;
	/**
	 * 風向ポート.
	 */
	protected IDataPort windDirectionPort;
	/**
	 * 風速ポート
	 */
	protected IDataPort windSpeedPort;
	/**
	 * 気圧ポート.
	 */
	protected IDataPort pressurePort;
	/**
	 * 雨量ポート.
	 */
	protected IDataPort rainPort;
	/**
	 * 雲量ポート.
	 */
	protected IDataPort cloudinessPort;
	/**
	 * 日射ポート
	 */
	protected IDataPort solarRadPort;

	/**
	 * Starts empty, so the task matches nothing and clears the ports until the first cloud link.
	 * onCloudLink replaces the whole reference, and the scheduler thread reads it.
	 */
	List<Weather> weatherForecasts = Collections.<Weather> emptyList();
	/**
	 * Static, so every forecast device runs its task on this one thread; created lazily in onStart
	 * and discarded in onStop.
	 */
	private static ScheduledExecutorService executorService;
	/**
	 * Tasks scheduled by all instances, used as a count that decides when the shared executor may
	 * be shut down.
	 */
	private static Set<CalcTask> activeTasks = new HashSet<CalcTask>();

	private CalcTask calcTask;
	private ScheduledFuture<?> calcFuture;
	private static final Log LOGGER = LogFactory
			.getLog(WeatherForecastDevice.class);
	private boolean logEnabled;

	/**
	 * Runs every CalcInterval seconds on the shared thread and reads the current forecast list
	 * once per run.
	 */
	private class CalcTask implements Runnable {
		@Override
		public void run() {
			try {
				long forecastTime = System.currentTimeMillis() + forecastMin
						* MINUTE;

				Weather before = null;
				boolean matched = false;
				// Pairs consecutive entries in list order; the first entry only primes before. A
				// pair matches only when from <= forecastTime < to, so a list with fewer than two
				// entries never matches.
				for (Weather after : weatherForecasts) {
					if (before == null) {
						before = after;
						continue;
					}
					long from = before.getDateTime().getTime();
					long to = after.getDateTime().getTime();
					if (from <= forecastTime && to > forecastTime) {
						// Example: from 12:00, to 15:00, target 13:00 gives interval 10,800,000
						// ms, delay 3,600,000 ms and a weight of 1/3.
						double interval = to - from;
						double delay = forecastTime - from;
						tempPort.setValue(calcForecast(before.getTemp()
								.floatValue(), after.getTemp().floatValue(),
								interval, delay));
						// Humidity and cloudiness are read as integers, but the interpolated
						// result passed to the port is still a double.
						humidPort.setValue(calcForecast(before.getHumidity()
								.intValue(), after.getHumidity().intValue(),
								interval, delay));
						solarRadPort.setValue(calcForecast(before.getSolarRad()
								.floatValue(), after.getSolarRad()
								.floatValue(), interval, delay));
						windSpeedPort.setValue(calcForecast(before
								.getWindSpeed().floatValue(), after
								.getWindSpeed().floatValue(), interval, delay));
						rainPort.setValue(calcForecast(before.getRain()
								.floatValue(), after.getRain().floatValue(),
								interval, delay));
						pressurePort.setValue(calcForecast(before.getPressure()
								.floatValue(), after.getPressure().floatValue(),
								interval, delay));
						cloudinessPort.setValue(calcForecast(before
								.getCloudiness().intValue(), after
								.getCloudiness().intValue(), interval, delay));
						// Wind direction is not interpolated: the nearer forecast wins, before
						// while delay is under half the interval. Its value is multiplied by 22.5
						// and truncated, so 4 becomes 90 and 5 becomes 112.
						if (delay < (interval / 2)) {
							windDirectionPort.setValue((int) (before
									.getWindDir().intValue() * 22.5));
						} else {
							windDirectionPort.setValue((int) (after
									.getWindDir().intValue() * 22.5));
						}
						matched = true;
						break;
					}
					before = after;
				}
				// No pair bracketed the target (empty list, target before the first entry, or at
				// or after the last), so the ports are set to null rather than keeping stale
				// values.
				if (!matched) {
					resetValues();
				}
				// State 0 after a normal run; any throwable, such as a null forecast field failing
				// on floatValue(), is logged, sets state 1 and clears the ports.
				setState(0);
			} catch (Throwable e) {
				LOGGER.error("calc error.", e);
				setState(1);
				resetValues();
			}
		}

	}

	/**
	 * コンストラクタ
	 * 
	 * @param deviceId
	 */
	public WeatherForecastDevice(Long deviceId) {
		// Defaults: room 1, 60 minutes ahead, recalculation every 10 seconds; LogEnabled is not
		// set here, so onInit falls back to false.
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", WeatherForecastDevice.class
				.getSimpleName());
		config.setInt(KEY_ROOM_NO, 1);
		config.setInt(KEY_FORECAST_MIN, 60);
		config.setInt(KEY_CALC_INTERVAL, 10);

		tempPort = new DataPortImpl("TEMP", 16388, "℃");
		humidPort = new DataPortImpl("HUMID", 16388, "%RH");
		solarRadPort = new DataPortImpl("SOLAR_RAD", 16388, "W");
		windSpeedPort = new DataPortImpl("WIND_SPEED", 16388, "m/s");
		windDirectionPort = new DataPortImpl("WIND_DIR", 16400, "°");
		rainPort = new DataPortImpl("RAIN", 16388, "mm");
		pressurePort = new DataPortImpl("PRESSURE", 16388, "hPa");
		cloudinessPort = new DataPortImpl("CLOUDINESS", 16388, "%");
		// Registers all eight ports, each created once here and reused for the device's lifetime.
		addPort(tempPort, humidPort, solarRadPort, windSpeedPort,
				windDirectionPort, rainPort, pressurePort, cloudinessPort);
	}

	@Override
	protected void onInit() throws Exception {
		MapParams config = getConfig();
		roomNo = config.getInt(KEY_ROOM_NO);
		forecastMin = config.getInt(KEY_FORECAST_MIN);
		logEnabled = config.getBoolean(KEY_LOG_ENABLED, false);
	}

	@Override
	protected void onStart() throws Exception {
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}

		// Period in seconds; a missing, zero or negative value schedules nothing, leaving calcTask
		// null so onStop skips the cancel step.
		int period = getConfig().getInt(KEY_CALC_INTERVAL, 0);
		if (period > 0) {
			calcTask = new CalcTask();
			activeTasks.add(calcTask);
			// Zero initial delay, so the first calculation runs at once, usually before any
			// forecasts have arrived, and clears the ports.
			calcFuture = executorService.scheduleAtFixedRate(calcTask, 0, period,
					TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (calcTask != null) {
			// cancel(false) lets a calculation that is already running finish.
			calcFuture.cancel(false);
			calcFuture = null;
			activeTasks.remove(calcTask);
			calcTask = null;
		}
		// Shuts down only when no other instance still has a task; the next onStart then creates a
		// fresh executor.
		if ((executorService != null) && (activeTasks.size() == 0)) {
			executorService.shutdownNow();
			executorService = null;
		}
	}

	@Override
	public void onCloudLink(EldalioCloudClient cloudClient)
			throws DeviceException {
		try {
			// Swaps in the new list as a whole; a run already iterating keeps the list it started
			// with.
			weatherForecasts = cloudClient.getWeatherForecasts(roomNo);
			if (logEnabled) {
				SysLogger.log(SysLogger.Category.DEVICE, getId(),
						MessageCode.DATA_UPDATED,
						getConfig().getString("DeviceName"));
			}
		} catch (Exception e) {
			// Wraps any failure with the device id and name; the previous forecast list stays in
			// place.
			throw new DeviceException(String.format("cloud access error. id=%d, name=%s",getId(), getConfig().getString("DeviceName")), e);
		}
	}

	private void resetValues() {
		tempPort.setValue(null);
		humidPort.setValue(null);
		solarRadPort.setValue(null);
		windSpeedPort.setValue(null);
		rainPort.setValue(null);
		pressurePort.setValue(null);
		cloudinessPort.setValue(null);
		windDirectionPort.setValue(null);
	}

	/**
	 * Linear interpolation before + (after - before) * delay / interval; e.g. before 10, after 16,
	 * weight 1/3 gives 12. The caller's bracket check makes interval strictly positive.
	 */
	private double calcForecast(double before, double after, double interval,
			double delay) {
		double degree = delay / interval;
		return ((after - before) * degree) + before;
	}
}
