/*
 * Sets up one irrigation timer condition from config keys that carry its id as a suffix, and
 * decides whether it fires. init derives an end time one minute after the start time and writes it
 * into config, then lets the parent initialize. After that it reads the sequence id, rate, wait
 * interval and enabled flag. isMatched places the enabled and slot checks in front of the parent's
 * time match.
 */
package jp.co.eldalio.pi.logic.std.irri;

import java.util.Date;

import jp.co.eldalio.pi.logic.TimeSlotCondition;
import jp.co.eldalio.uecs.core.util.MapParams;

public class StdIrrigationCondition extends TimeSlotCondition {

    public static final String KEY_TIMER_SEQ_ID = "TimerSeqId";			// シーケンスID
    public static final String KEY_OPERATION_RATE = "OperationRate";	// 開閉率
    public static final String KEY_OPERATION_TIME = "OperationTime";	// 動作時間
    public static final String KEY_WAIT_INTERVAL = "WaitInterval";		// 次実行までの待機時間(分)
    public static final String KEY_ENABLED = "Enabled";					// 有効無効

    private int seqId;			// シーケンスID
    private int operationRate;	// 開閉率
    private int waitInterval;	// 次実行までの待機時間(分)
    private boolean enabled;	// 有効無効

    public StdIrrigationCondition(int id) {
        super(id);
    }

    @Override
    public void init(MapParams config) {
        // Every key of this condition carries the suffix "-" plus its id, so condition 3 reads
        // "StartHour-3" and "Enabled-3".
        String id = "-" + getId();

        // 終了時刻は開始時刻の1分後として設定する
        config.setString("EndType" + id, config.getString("StartType" + id));
        config.setInt("EndDelay" + id, config.getInt("StartDelay" + id, 0) + 1);
        int hour =  config.getInt("StartHour" + id, 0);
        int min =  config.getInt("StartMinute" + id, 0);
        // Minute 59 rolls over to the next hour: a 7:59 start gives an 8:00 end, and 23:59 wraps
        // to 0:00 instead of hour 24.
        if (min < 59) {
            config.setInt("EndHour" + id, hour);
            config.setInt("EndMinute" + id, min + 1);
        } else {
            config.setInt("EndMinute" + id, 0);
            if (hour < 23) {
                config.setInt("EndHour" + id, hour + 1);
            } else {
                config.setInt("EndHour" + id, 0);
            }
        }

        // Called only after the End keys are written, so they are already in config when the
        // parent initializes.
        super.init(config);

        seqId = config.getInt(KEY_TIMER_SEQ_ID + id, 0);
        operationRate = config.getInt(KEY_OPERATION_RATE + id, 0);
        waitInterval = config.getInt(KEY_WAIT_INTERVAL + id, 0);
        enabled = config.getBoolean(KEY_ENABLED + id, false);
    }

    @Override
    public boolean isMatched(Date evalTime) {
        // A condition with no slot or one that is disabled never matches, whatever the time.
        if (getTimeSlot() == null || !isEnabled()) {
            return false;
        }
        return super.isMatched(evalTime);
    }

    public int getSeqId() {
        return seqId;
    }

    public int getOperationRate() {
        return operationRate;
    }

    public int getWaitInterval() {
        return waitInterval;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
