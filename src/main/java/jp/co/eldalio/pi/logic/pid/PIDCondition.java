/*
 * Time-slot condition that carries a start target and finds its end target by searching the
 * conditions after it. init copies the end time settings of the first usable later condition into
 * this condition's "End*" keys, then hands the config to the base class, so the slot ends where
 * that condition starts. calcTarget then moves the target linearly from start to end across the
 * slot. isMatched also requires both targets to be numbers.
 */
package jp.co.eldalio.pi.logic.pid;

import java.util.Date;

import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.logic.TimeSlotCondition;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * PIDで使用する独自のタイムスロット条件抽象クラス
 */
public abstract class PIDCondition extends TimeSlotCondition {

    /** 最大条件数 */
    public static final int MAX_CONDITION_SIZE = 100;

    /** 目標設定値 */
    public static final String KEY_PID_TARGET = "PidTarget";
    /** 制御間隔 */
    public static final String KEY_PID_SLEEP_INTERVAL = "PidSleepInterval";

    /** 24h(ミリ秒) */
    private static final long H24 = 24 * 60 * 60 * 1000L;

    /** スタート時目標設定値 */
    private double startTarget;
    /** エンド時目標設定値 */
    private double endTarget;
    /** 制御間隔(ミリ秒) */
    private long sleepInterval;
    /** 調整アラーム行動設定 */
    private PIDAlertAction adjustAlertAction;
    /** 制限アラーム行動設定 */
    private PIDAlertAction restrictAlertAction;

    public PIDCondition(int id) {
        super(id);
    }

    public double getStartTarget() {
        return this.startTarget;
    }

    public double getEndTarget() {
        return this.endTarget;
    }

    public PIDAlertAction getAdjustAlertAction() {
        return this.adjustAlertAction;
    }

    public void setAdjustAlertAction(PIDAlertAction adjustAlertAction) {
        this.adjustAlertAction = adjustAlertAction;
    }

    public PIDAlertAction getRestrictAlertAction() {
        return this.restrictAlertAction;
    }

    public void setRestrictAlertAction(PIDAlertAction restrictAlertAction) {
        this.restrictAlertAction = restrictAlertAction;
    }

    public long getSleepInterval() {
        return this.sleepInterval;
    }

    /**
     * When no start target is set and a FIXED_TIME start lacks its hour or minute, this returns
     * before the end search and before super.init runs.
     */
    @Override
    public void init(MapParams config) {
        /* 開始条件の不正チェック */
        final String idx = "-" + getId();
        final String startType = config.getString("StartType" + idx);
        final int startHour = config.getInt("StartHour" + idx, -1);
        final int startMinute = config.getInt("StartMinute" + idx, -1);

        /* 開始目標値(未設定時はNaN) */
        this.startTarget = config.getDouble(KEY_PID_TARGET + idx, Double.NaN);
        /* 制御間隔は秒単位. ミリ秒になおして保持 */
        this.sleepInterval = config.getInt(KEY_PID_SLEEP_INTERVAL + idx, 0) * 1000L;
        if (Double.isNaN(this.startTarget)) {
            // 以下未設定時
            if (TimeType.FIXED_TIME.toString().equals(startType) &&
                    (startHour < 0 || startMinute < 0)) {
                /* このまま書き込んでも意味ないので不正とする */
                return;
            }
        }
        /* 終了目標は設定探索によって決める */
        this.endTarget = Double.NaN;
        // The search starts at the next id and tries at most MAX_CONDITION_SIZE times; a step that
        // finds no condition also uses up one try.
        int i = 0;
        int next = getId() + 1;
        while (i < MAX_CONDITION_SIZE) {
            final String nextNo = "-" + next;
            final String type = config.getString("StartType" + nextNo);
            // A missing StartType means the ids have run past the last condition. Setting next to
            // 0 means the increment below makes it 1. With conditions 1 to 3 and this id 3, id 4
            // is missing, so id 1 is checked next. A lone condition 1 wraps back to itself.
            if (type == null) {
                /* 次の条件が見つからなければ先頭の条件に戻る */
                next = 0;
            } else {
                /* 次の条件が見つかれば各パラメータ値を取り出す */
                final int hour = config.getInt("StartHour" + nextNo, -1);
                final int min = config.getInt("StartMinute" + nextNo, -1);
                final int delay = config.getInt("StartDelay" + nextNo, 0);
                final double target = config.getDouble(KEY_PID_TARGET + nextNo, Double.NaN);
                /* これらの値から問題ないと判定されたら探索終了 */
                if (!Double.isNaN(target)) {
                    // A candidate is usable when it has a target, and, if its start is FIXED_TIME,
                    // both its hour and minute are non-negative.
                    if (!TimeType.FIXED_TIME.toString().equals(type) || (hour >= 0 && min >= 0)) {
                        config.setString("EndType" + idx, type);
                        config.setInt("EndHour" + idx, hour);
                        config.setInt("EndMinute" + idx, min);
                        config.setInt("EndDelay" + idx, delay);
                        this.endTarget = target;
                        break;
                    }
                }
            }
            i++;
            next++;
        }
        /* 終わり条件が設定されていなければ開始と同じとみなす */
        if (Double.isNaN(this.endTarget)) {
            // If no candidate is found, the target stays flat at the start value. That value may
            // still be NaN, which makes isMatched fail.
            this.endTarget = this.startTarget;
        }
        super.init(config);
    }

    @Override
    public boolean isMatched(Date evalTime) {
        // タイムスロット内にあり、開始終了目標値が有効ならOK
        if (super.isMatched(evalTime)) {
            // Both targets must be numbers, so the interpolation in calcTarget never starts from
            // NaN.
            if (!Double.isNaN(this.startTarget) && !Double.isNaN(this.endTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 調整値を加味した目標設定値の計算
     * @param evalTime 評価時刻
     * @param adjustValue 調整値
     * @return 目標設定値
     */
    public double calcTarget(Date evalTime, double adjustValue) {
        /* タイムスロットの開始と終了を保持 */
        Date startTime = getTimeSlot().getStart().getTime();
        // The slot's start and end dates give the span over which the target moves from
        // startTarget to endTarget.
        Date endTime = getTimeSlot().getEnd().getTime();

        /* 開始時刻が終了時刻より後ならば日付またぎ */
        if (startTime.after(endTime)) {
            // The slot crosses midnight here. For example, 22:00 to 02:00 becomes a 4-hour span by
            // moving the end one day later.
            endTime = new Date(endTime.getTime() + H24);
        }
        /* スロット上の時間変化を目標設定値の変化に写像 */
        final double diff = this.endTarget - this.startTarget;
        long span = endTime.getTime() - startTime.getTime();
        // A slot whose start equals its end is treated as a full 24-hour span, so the division
        // below never divides by zero.
        if (span == 0) {
            span = H24;
        }
        long elapse = evalTime.getTime() - startTime.getTime();
        // This is linear interpolation plus the alarm adjustment, and it is not clamped to
        // endTarget. For example, with a start of 06:00 at 20, an end of 08:00 at 24 and an
        // evaluation at 07:00, the result is (4 / 7,200,000 ms) × 3,600,000 ms + 20 = 22, plus
        // adjustValue.
        return (diff / span) * elapse + this.startTarget + adjustValue;
    }
}
