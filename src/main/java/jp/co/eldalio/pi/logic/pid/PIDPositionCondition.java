/*
 * Adds an allowed position range to the PID time-slot condition, read from "PidPositionMax-id" and
 * "PidPositionMin-id" after the base initialisation. The defaults are 100 and 0.
 */
package jp.co.eldalio.pi.logic.pid;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 調整位置を制御するPIDロジックのタイムスロット条件
 */
public class PIDPositionCondition extends PIDCondition {

    /** 最大ポジション */
    public static final String KEY_PID_POSITION_MAX = "PidPositionMax";
    /** 最小ポジション */
    public static final String KEY_PID_POSITION_MIN = "PidPositionMin";

    /** 最大位置 */
    private int maxPosition;
    /** 最小位置 */
    private int minPosition;

    public PIDPositionCondition(int id) {
        super(id);
    }

    public int getMaxPosition() {
        return this.maxPosition;
    }

    public int getMinPosition() {
        return this.minPosition;
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
    }

    public void setMinPosition(int minPosition) {
        this.minPosition = minPosition;
    }

    @Override
    public void init(MapParams config) {
        // The base init runs first, so the time slot and targets are set up before the positions
        // are read. The positions are read even when the base init returned early.
        super.init(config);

        /* 各パラメータを設定 */
        String id = "-" + getId();
        this.maxPosition = config.getInt(KEY_PID_POSITION_MAX + id, 100);
        this.minPosition = config.getInt(KEY_PID_POSITION_MIN + id, 0);
    }
}
