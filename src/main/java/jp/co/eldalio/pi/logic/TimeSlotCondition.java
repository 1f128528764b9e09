/*
 * Describes a numbered time-slot condition that belongs to a logic. init reads the keys suffixed
 * with "-" plus the id, such as "StartType-2", and builds a TimeSlot from start and end times,
 * minute delays and a day-of-week flag. isMatched then checks a given time against that slot. A
 * condition with no slot matches every time, so an unconfigured condition never restricts its
 * logic.
 */
package jp.co.eldalio.pi.logic;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import jp.co.eldalio.pi.core.RelativeTime;
import jp.co.eldalio.pi.core.TimeSlot;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.util.Converters;
import jp.co.eldalio.pi.util.JsonUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 時間帯条件を表す。
 *
 */
public abstract class TimeSlotCondition implements Serializable {

	/** プロパティキー: 条件No：DayOfWeek */
	public static final String KEY_DAY_OF_WEEK = "DayOfWeek";

	/** プロパティキー: 条件No：StartHour */
	public static final String KEY_START_HOUR = "StartHour";
	/** プロパティキー: 条件No：StartMinute */
	public static final String KEY_START_MIN = "StartMinute";

	/** プロパティキー: 条件No：EndHour  */
	public static final String KEY_END_HOUR = "EndHour";
	/** プロパティキー: 条件No：EndMinute */
	public static final String KEY_END_MIN = "EndMinute";

	/** プロパティキー: 条件No：StartType */
	public static final String KEY_START_TYPE = "StartType";
	/** プロパティキー: 条件No：StartDelay */
	public static final String KEY_START_DELAY = "StartDelay";

	/** プロパティキー: 条件No：EndType */
	public static final String KEY_END_TYPE = "EndType";
	/** プロパティキー: 条件No：EndDelay */
	public static final String KEY_END_DELAY = "EndDelay";

	/**
	 * Number appended as "-id" to every config key this condition reads.
	 */
	private int id;

	/** 有効フラグ */
	private boolean active;

	/** 上位のLogic */
	private ControlLogic logic;

	/** タイムスロット */
	private TimeSlot timeSlot;

	private static final Log logger = LogFactory.getLog(TimeSlotCondition.class);

	public TimeSlotCondition(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public TimeSlot getTimeSlot() {
		return timeSlot;
	}

	public void setTimeSlot(TimeSlot timeSlot) {
		this.timeSlot = timeSlot;
	}

	public ControlLogic getLogic() {
		return logic;
	}

	protected void setLogic(ControlLogic logic) {
		this.logic = logic;
	}

	/**
	 * 時間帯が有効かを判定する。
	 */
	public boolean isEnabled() {
		// True only after init has built a slot.
		return (timeSlot != null);
	}

	/**
	 * 初期化する。
	 * @param config コンフィグ
	 */
	public void init(MapParams config) {
		// For id 2 this gives "-2", so the keys read are "StartType-2", "StartHour-2" and so on.
		final String idx = "-" + id;

		String startType = config.getString(KEY_START_TYPE + idx);
		String endType = config.getString(KEY_END_TYPE + idx);

		// DayOfWeek-id is a JSON array of numeric strings, with an empty array passed as the
		// fallback; the entries are converted to ints and combined into one flag.
		String[] days = JsonUtils.read(new ObjectMapper(),
				config.getString(KEY_DAY_OF_WEEK + idx, "[]"), String[].class, new String[0]);
		int dayOfWeekFlag = TimeSlot.calcDayOfWeekFlag(
				Converters.convert(Integer::parseInt, Arrays.asList(days)));

		// A slot is built only when both types are set and the start type is not NONE. An end type
		// of NONE reuses the start time as the end.
		if ((startType != null) && (endType != null)) {
			// StartType
			TimeType timeType = TimeType.valueOf(startType);
			if (TimeType.NONE != timeType) {
				RelativeTime start = new RelativeTime(timeType);
				start.setHour(config.getInt(KEY_START_HOUR + idx, 0));
				start.setMinute(config.getInt(KEY_START_MIN + idx, 0));
				// Delays are configured in minutes: 15 becomes 900000 ms.
				start.setDelay(config.getInt(KEY_START_DELAY + idx, 0) * 60_000);

				RelativeTime end = null;
				// EndType
				timeType = TimeType.valueOf(endType);
				if (TimeType.NONE != timeType) {
					end =  new RelativeTime(TimeType.valueOf(endType));
					end.setHour(config.getInt(KEY_END_HOUR + idx, 0));
					end.setMinute(config.getInt(KEY_END_MIN + idx, 0));
					end.setDelay(config.getInt(KEY_END_DELAY + idx, 0) * 60_000);
				} else {
					end = start;
				}
				setTimeSlot(new TimeSlot(start, end, dayOfWeekFlag));
			}
		}
	}

	/**
	 * 時間帯が適合しているか判定する。
	 * @param evalTime 評価対象時間
	 */
	public boolean isMatched(final Date evalTime) {
		// No slot means no time restriction, so any time matches.
		if (timeSlot == null) {
			return true;
		}

		boolean matched = timeSlot.isMatched(evalTime);

		// Only successful matches are logged, at debug level.
		if (logger.isDebugEnabled()) {
			if (matched) {
				logger.debug(String.format("No=%d, start=%s, end=%s",
						getId(),
						timeSlot.getStart().getTime(),
						timeSlot.getEnd().getTime()));
			}
		}

		return matched;
	}

}
