/*
 * Runs a sensor on a fixed-rate background schedule: each cycle throttles saving, checks the
 * measuring window and the reset condition, then reads a value and sometimes persists it. onInit
 * builds the optional time slot and the reset rule (a reset time or a value threshold) from
 * config, and onStart restores any saved accumulated value before scheduling the cycles.
 * beforeTime is shared between onStart and the cyclic task so that a reset time is detected only
 * when it falls between two consecutive checks. Subclasses supply the measured, default and reset
 * values.
 */
package jp.co.eldalio.pi.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.calculator.CalculatorComponent;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.util.Converters;
import jp.co.eldalio.pi.util.JsonUtils;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ScheduledSensor extends SensorComponent {

	/**
	 * The interval and delay are read in onStart as seconds for scheduleAtFixedRate; an interval
	 * of 0 or less schedules nothing.
	 */
	public static final String KEY_SENS_INTERVAL = "SensInterval";
	public static final String KEY_SENS_DELAY = "SensDelay";

	public static final String KEY_TIME_START_HOUR = "StartHour";
	public static final String KEY_TIME_START_MIN = "StartMinute";
	public static final String KEY_TIME_START_TYPE = "StartType";
	public static final String KEY_TIME_START_DELAY = "StartDelay";
	public static final String KEY_TIME_END_HOUR = "EndHour";
	public static final String KEY_TIME_END_MIN = "EndMinute";
	public static final String KEY_TIME_END_TYPE = "EndType";
	public static final String KEY_TIME_END_DELAY = "EndDelay";

	public static final String KEY_TIME_RESET_HOUR = "ResetHour";
	public static final String KEY_TIME_RESET_MIN = "ResetMinute";
	public static final String KEY_TIME_RESET_TYPE = "ResetType";
	public static final String KEY_TIME_RESET_DELAY = "ResetDelay";

	public static final String KEY_RESET_THRESHOLD = "ResetThreshold";

	public static final String KEY_DAY_OF_WEEK = "DayOfWeek";
	
	private static final String TIME_NONE = "NONE";
	/**
	 * Appended to the component id to form the key under which the current value is stored and
	 * restored across restarts.
	 */
	private static final String WORK_SENS = "-SENS";

	private static final String THRESHOLD_OVER = "THRESHOLD_OVER";
	private static final String THRESHOLD_LESS = "THRESHOLD_LESS";

	private static final Log LOGGER = LogFactory.getLog(CalculatorComponent.class);

	/**
	 * Runs once per interval: tick decides whether saving is allowed this cycle, then a reset (if
	 * flagged) is applied before the new value is read, so a sensed value is never wiped by the
	 * same cycle's reset.
	 */
	private class CyclicTask implements Runnable {
		@Override
		public void run() {
			try {
				tick();
				int check = checkTime();
				if ((check & TIME_RESET) != 0) {
					reset();
				}
				
				// check equals TIME_OUT only when neither flag is set, so a cycle flagged
				// TIME_RESET alone (reset outside the window) sets no new value and saves nothing.
				Number num = null;
				if ((check & TIME_IN) != 0) {
					// 設定時刻内のときは sense() を呼び出す
					num = sense();
					setValue(num);
				} else if (check == TIME_OUT) {
					// 設定時刻外のときは getDefaultValue() から取得
					// -> 日射量など日中のみ計測するセンサ向け
					num = getDefaultValue();
					if (num != null) {
						setValue(num);
					}
				}
				// Saving is throttled by tick, so with a 10 s interval roughly every cycle saves,
				// while a faster interval skips most writes.
				if (num != null && isSaveEnabled()) {
					WorkDao.saveWorkData(workDataId, System.currentTimeMillis(), num);
				}
			} catch (Exception e) {
				LOGGER.error(String.format("calculation failed. id=%s, name=%s", getId(), getConfig().getString("ComponentName")), e);
				notifyException(e);
			}
		}
	}

	/**
	 * Bit flags combined by checkTime; for example TIME_IN | TIME_RESET is 3, meaning a reset is
	 * due and measuring is allowed.
	 */
	private static final int TIME_OUT = 0;
	private static final int TIME_IN = 1 << 0;
	private static final int TIME_RESET = 1 << 1;

	private ScheduledExecutorService executorService;

	private TimeSlot timeSlot;
	private RelativeTime resetTime;

	private String workDataId;
	/**
	 * Time of the previous check; checkTime overwrites it each call, so a reset time crossed once
	 * triggers exactly one reset.
	 */
	private Date beforeTime;

	/**
	 * Set only when the reset type is a threshold mode; null means no threshold check is done.
	 */
	private Double thresholdValue;
	private boolean thresholdOver;

	/**
	 * Starts at 0, so the first tick after construction always enables saving.
	 */
	private long prevSavedTime;
	private boolean isSaveEnabled;
	private static final long SAVE_INTERVAL_MIN = 10L * 1000L;
	
	/**
	 * Defaults: sense every 10 s after 5 s, and no start, end or reset time until config overrides
	 * them.
	 */
	public ScheduledSensor(Long id) {
		super(id);
		MapParams config = getConfig();
		config.setInt(KEY_SENS_INTERVAL, 10);
		config.setInt(KEY_SENS_DELAY, 5);
		config.setInt("CcmCast", 1);

		config.setString(KEY_TIME_START_TYPE, TIME_NONE);
		config.setString(KEY_TIME_END_TYPE, TIME_NONE);
		config.setString(KEY_TIME_RESET_TYPE, TIME_NONE);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();

		timeSlot = null;
		resetTime = null;
		beforeTime = null;
		thresholdValue = null;
		
		isSaveEnabled = true;
		
		MapParams conf = getConfig();

		// DayOfWeek is a JSON array of numeric strings; an empty or unreadable array falls back to
		// no days before being turned into a flag.
		ObjectMapper mapper = new ObjectMapper();
		String str = conf.getString(KEY_DAY_OF_WEEK, "[]");
		String[] days = JsonUtils.read(mapper, str, String[].class, new String[0]);
		int dayOfWeekFlag = TimeSlot.calcDayOfWeekFlag(Converters.convert(Integer::parseInt, Arrays.asList(days)));

		workDataId = getId() + WORK_SENS;

		// 計測時刻 -> timeSlot
		String startType = conf.getString(KEY_TIME_START_TYPE, TIME_NONE);
		String endType = conf.getString(KEY_TIME_END_TYPE, TIME_NONE);
		if (!TIME_NONE.equals(startType) && !TIME_NONE.equals(endType)) {
			RelativeTime startTime = new RelativeTime(TimeType.valueOf(startType));
			startTime.setHour(conf.getInt(KEY_TIME_START_HOUR, 0));
			startTime.setMinute(conf.getInt(KEY_TIME_START_MIN, 0));
			// Delays are configured in minutes and stored in milliseconds, e.g. 5 becomes 300000.
			startTime.setDelay(conf.getInt(KEY_TIME_START_DELAY, 0) * 60 * 1000);

			RelativeTime endTime = new RelativeTime(TimeType.valueOf(endType));
			endTime.setHour(conf.getInt(KEY_TIME_END_HOUR, 0));
			endTime.setMinute(conf.getInt(KEY_TIME_END_MIN, 0));
			endTime.setDelay(conf.getInt(KEY_TIME_END_DELAY, 0) * 60 * 1000);

			timeSlot = new TimeSlot(startTime, endTime, dayOfWeekFlag);
		}
		
		String resetType = conf.getString(KEY_TIME_RESET_TYPE, TIME_NONE);
		// 積算値リセット時刻設定
		try {
			// If building the reset time throws, the catch below reads the reset type as a
			// threshold mode instead; a resetTime left partly built stays set.
			if (!TIME_NONE.equals(resetType)) {
				resetTime = new RelativeTime(TimeType.valueOf(resetType));
				resetTime.setHour(conf.getInt(KEY_TIME_RESET_HOUR, 0));
				resetTime.setMinute(conf.getInt(KEY_TIME_RESET_MIN, 0));
				resetTime.setDelay(conf.getInt(KEY_TIME_RESET_DELAY, 0) * 60 * 1000);
			} 
		} catch (Exception e) {
			
			// With THRESHOLD_OVER and ResetThreshold 100, a value of 100 or more triggers a reset;
			// with THRESHOLD_LESS, a value at or below it does.
			if (THRESHOLD_OVER.equals(resetType)) {
				thresholdOver = true;
				thresholdValue = conf.getDouble(KEY_RESET_THRESHOLD, Double.MAX_VALUE);
			} else if (THRESHOLD_LESS.equals(resetType)) {
				thresholdOver = false;
				thresholdValue = conf.getDouble(KEY_RESET_THRESHOLD, Double.MIN_VALUE);
			}
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();

		// 再起動の場合は積算値を再開するため保存値を componentValue にセットして計測を再開する
		// ただし、リセット時刻を超えている場合は初期値での測定からやり直し
		WorkDataEntity workData = WorkDao.getWorkData(workDataId);
		// Restoring sets beforeTime to the saved time first, so checkTime can tell whether a reset
		// time passed while the sensor was stopped.
		if (workData != null && workData.getValue() != null) {
			beforeTime = new Date(workData.getTime());
			if ((checkTime() & TIME_RESET) == 0) {
				setValue(workData.getValue());
			} else {
				reset();
			}
		} else {
			beforeTime = new Date();
		}

		// onStop discards the executor, so each restart creates a fresh one here.
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}
		int interval = getConfig().getInt(KEY_SENS_INTERVAL, 0);
		int delay = getConfig().getInt(KEY_SENS_DELAY, 0);
		// A zero or negative interval leaves the sensor without cyclic updates.
		if (interval > 0) {
			executorService.scheduleAtFixedRate(new CyclicTask(), delay, interval, TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		// shutdownNow interrupts a running cycle; the current value is then saved unthrottled so
		// onStart can resume from it.
		if (executorService != null) {
			executorService.shutdownNow();
			executorService = null;
		}

		// getValue()そのものを保存 
		WorkDao.saveWorkData(workDataId, System.currentTimeMillis(), getValue());
		
		super.onStop();
	}

	/**
	 * Without a configured time slot, every moment counts as inside the measuring window.
	 */
	protected boolean isMatched(Date evalDate) {
		if (timeSlot == null) {
			return true;
		} else {
			return timeSlot.isMatched(evalDate);
		}
	}

	/**
	 * 計測可能か否かチェックする<br>
	 * 
	 * @return 以下の組み合わせ
	 *         TIME_OUT : 時間外              TIME_IN : 時間内
	 *         TIME_RESET : リセット時刻直後
	 *         TIME_IN | TIME_RESET : リセット時刻直後で測定可能
	 * 
	 */
	private int checkTime() {
		
		// Evaluated against the current wall-clock time each call; calls also move beforeTime
		// forward, so calling this has side effects.
		Date evalTime = new Date();
		int timeStatus = 0;

		// リセット時刻直後ならリセット有効
		if (resetTime != null && beforeTime != null) {
			// The reset time is refreshed relative to evalTime before comparing, so a daily time
			// refers to the current occurrence.
			resetTime.update(evalTime);
			Date reset = resetTime.getTime();
			// Example: beforeTime 23:59:55, reset 00:00:00, evalTime 00:00:05 gives a reset; the
			// next check has beforeTime 00:00:05 and does not.
			if (beforeTime.getTime() < reset.getTime() &&
				reset.getTime() <= evalTime.getTime()) {
				// 直前の評価時刻よりリセット時刻の方が後で、
				// 現評価時刻よりリセット時刻の方が前
				// == 評価時刻の間にリセット時刻があれば、リセット
				timeStatus |= TIME_RESET;
			} 
		} else if (thresholdValue != null) {
			// resetTimeが定義されていない場合は、値に対するしきい値評価を行う
			Number val = getValue();
			// A threshold is only checked when no reset time exists; a time-based reset takes
			// priority.
			if (val == null) {
				// 値がない場合はリセットしない
			} else if (thresholdOver && val.doubleValue() >= thresholdValue) {
				timeStatus |= TIME_RESET;
			} else if (!thresholdOver && val.doubleValue() <= thresholdValue) {
				timeStatus |= TIME_RESET;
			}
		}
		
		// 現評価時刻が測定可能な時間内かチェック
		if (isMatched(evalTime)) {
			timeStatus |= TIME_IN;
		}

		// Updated after the reset check so the window compared is always from the last check to
		// now.
		beforeTime = evalTime;

		return timeStatus;
	}

	protected TimeSlot getTimeSlot() {
		return timeSlot;
	}

	/**
	 * Called only inside the measuring window; an exception is logged and passed to
	 * notifyException by the cyclic task.
	 */
	protected abstract Number sense() throws Exception;

	/**
	 * Used outside the window; returning null leaves the current value unchanged.
	 */
	protected abstract Number getDefaultValue();

	/**
	 * Value written on reset, both at runtime and when a restored value is already past its reset
	 * time.
	 */
	protected abstract Number getResetValue();
	
	/**
	 * Allows a save at most once per SAVE_INTERVAL_MIN: with prevSavedTime 1000 and now 9000 the
	 * gap is 8000 ms, so saving is disabled.
	 */
	protected void tick() throws Exception {
		long currTime = System.currentTimeMillis();
		if (currTime - prevSavedTime >= SAVE_INTERVAL_MIN) {
			isSaveEnabled = true;
			prevSavedTime = currTime;
		} else {
			isSaveEnabled = false;
		}
	}
	
	protected boolean isSaveEnabled() {
		return isSaveEnabled;
	}
	
	/**
	 * Deleting the stored entry means a restart after a reset begins from a fresh value rather
	 * than the old total.
	 */
	public void reset() throws Exception {
		setValue(getResetValue());
		WorkDao.deleteWorkData(workDataId);
	}
}
