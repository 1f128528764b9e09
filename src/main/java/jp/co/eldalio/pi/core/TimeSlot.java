/*
 * Tests whether an instant falls inside a start to end window defined by two RelativeTime values,
 * optionally limited to certain days of the week. isMatched first updates both times against the
 * evaluated instant, then checks a normal window, a window that crosses midnight, or an equal
 * start and end. The day mask uses Calendar.DAY_OF_WEEK numbers as bit positions, and a mask of 0
 * means every day.
 */
package jp.co.eldalio.pi.core;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 時間フレームの開始～終了時刻を表す
 */
public class TimeSlot implements Serializable {

    final private RelativeTime startTime;
    final private RelativeTime endTime;
    private boolean validEquals;
    final private int dayOfWeekFlag;

    /**
     * Sets bit n for each day number n; e.g. days 1 and 7 (Sunday and Saturday) give 2 + 128 =
     * 130.
     */
    public static int calcDayOfWeekFlag(List<Integer> days) {
        int dayOfWeekFlag = 0;
        for (int day : days) {
            dayOfWeekFlag |= (1 << day);
        }
        return dayOfWeekFlag;
    }

    @SuppressWarnings("unused")
    private static final Log LOGGER = LogFactory.getLog(TimeSlot.class);

    public TimeSlot(RelativeTime start, RelativeTime end) {
        this(start, end, 0, true);
    }

    public TimeSlot(RelativeTime start, RelativeTime end, int dayOfWeekFlag) {
        this(start, end, dayOfWeekFlag, true);
    }

    /**
     * Null start or end is rejected. validEquals decides whether equal start and end match the
     * whole day or never match.
     */
    public TimeSlot(RelativeTime start, RelativeTime end, int dayOfWeekFlag, boolean validEquals) {
        if (start == null || end == null) {
            throw new IllegalArgumentException();
        }

        startTime = start;
        endTime = end;
        this.validEquals = validEquals;
        this.dayOfWeekFlag = dayOfWeekFlag;
    }

    public int getDayOfWeekFlag() {
        return this.dayOfWeekFlag;
    }

    public RelativeTime getStart() {
        return startTime;
    }

    public RelativeTime getEnd() {
        return endTime;
    }

    /**
     * 開始時間と終了時間が等しい場合の挙動を定義する。
     * 有効な場合は常に、無効な場合は常に非有効として扱う。
     *
     * @return 開始時間と終了時間が等しい場合の挙動
     */
    public boolean isValidEquals() {
        return validEquals;
    }

    public void setValidEquals(boolean validEquals) {
        this.validEquals = validEquals;
    }

    public boolean isMatched(Date evalTime) {
        /* Time条件を取得できる状態にする（引数で渡された評価時間に対して相対的に動作するため） */
        startTime.update(evalTime);
        // update mutates the shared RelativeTime objects, so a later isMatched with another
        // instant changes what getStart and getEnd hold. A null time from either makes the slot
        // never match.
        endTime.update(evalTime);
        Date start = startTime.getTime();
        Date end = endTime.getTime();

        int evalDayOfWeek = 0;
        if (start == null || end == null) {
            return false;
        }

        // The day of week is taken in the JVM default time zone.
        if (dayOfWeekFlag != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(evalTime);
            evalDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        }

        // Both ends are inclusive.
        if (start.before(end) &&
            evalTime.getTime() >= start.getTime() &&
            evalTime.getTime() <= end.getTime()) {
            return (dayOfWeekFlag == 0) || (0 != (dayOfWeekFlag & (1 << evalDayOfWeek)));
        }

        // The slot crosses midnight. Times before end test the bit for the previous day, on which
        // the slot started.
        if (start.after(end)) {
            if (evalTime.getTime() >= start.getTime()) {
                return (dayOfWeekFlag == 0) || (0 != (dayOfWeekFlag & (1 << evalDayOfWeek)));
            }

            if (evalTime.getTime() <= end.getTime()) {
                // The previous day of week: Sunday 1 gives (1 + 5) % 7 + 1 = 7 (Saturday), and
                // Monday 2 gives 1 (Sunday).
                return (dayOfWeekFlag == 0) || (0 != (dayOfWeekFlag & (1 << ((evalDayOfWeek + 5) % 7 + 1))));
            }
        }

        // An instant between end and start of a midnight-crossing slot reaches here and fails,
        // since start and end differ.
        if (isValidEquals() && start.equals(end)) {
            return (dayOfWeekFlag == 0) || (0 != (dayOfWeekFlag & (1 << evalDayOfWeek)));
        }

        return false;
    }
}
