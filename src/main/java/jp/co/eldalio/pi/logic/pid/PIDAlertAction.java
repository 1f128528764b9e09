/*
 * Describes one numbered alarm action used by the PID logic. init reads its settings from keys
 * ending in "-" plus the id. isMatched checks the alarm component's current value on the runtime
 * node. The active flag is not set here; the evaluating logic writes it each cycle to remember
 * which alarm fired last time.
 */
package jp.co.eldalio.pi.logic.pid;

import java.io.Serializable;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

public class PIDAlertAction implements Serializable {

    /** ALARM_ステートメント */
    public static final String ACTION_RESTRICT_VALUE = "RESTRICT_VALUE";
    public static final String ACTION_ADJUST_TARGET = "ADJUST_TARGET";
    public static final String KEY_ALERT_ID = "AlertId";
    public static final String KEY_ALERT_ACTION = "AlertAction";
    public static final String KEY_ALERT_SW_VAL = "AlertSwValue";
    public static final String KEY_ALERT_POS_MAX = "AlertPosMax";
    public static final String KEY_ALERT_POS_MIN = "AlertPosMin";
    public static final String KEY_ALERT_ADJUST = "AlertAdjust";
    public static final String KEY_ALERT_PROMPTLY = "AlertPromptly";
    /** アラームNO */
    private int id;
    /** 動作するコンポーネントID */
    private Long crtComponentId;
    /** 動作内容 */
    private String crtAction;
    /** 切替値 */
    private int switchValue;
    /** ポジション最大値 */
    private int positionMax;
    /** ポジション最小値 */
    private int positionMin;
    /** 目標調整値 */
    private double targetAdjust;
    /** 発動中判定 */
    private boolean active;
    /** 即時発動 */
    private boolean promptly;

    public PIDAlertAction(int id) {
        this.id = id;
    }

    /**
     * Each key gets the "-id" suffix, so alarm 2 reads "AlertAction-2", "AlertSwValue-2" and so
     * on. Missing values fall back to these defaults: the action is RESTRICT_VALUE, the switch
     * value is 0, both positions are -1, the adjustment is 0 and promptly is false.
     */
    public void init(MapParams params) {
        final String idx = "-" + getId();

        /* コンポーネント動作ID */
        crtComponentId = params.getLong(KEY_ALERT_ID + idx);
        /* 動作内容 */
        crtAction = params.getString(KEY_ALERT_ACTION + idx, ACTION_RESTRICT_VALUE);
        switchValue = params.getInt(KEY_ALERT_SW_VAL + idx, 0);
        positionMin = params.getInt(KEY_ALERT_POS_MIN + idx, -1);
        positionMax = params.getInt(KEY_ALERT_POS_MAX + idx, -1);
        targetAdjust = params.getDouble(KEY_ALERT_ADJUST + idx, 0);
        /* 即時調整 */
        promptly = params.getBoolean(KEY_ALERT_PROMPTLY + idx, false);
    }

    public int getId() {
        return this.id;
    }

    public Long getCrtComponentId() {
        return this.crtComponentId;
    }

    /**
     * Only enabled alarms go into the list that PIDLogicBase evaluates.
     */
    public boolean isEnabled() {
        return this.crtComponentId != null;
    }

    /**
     * The alarm fires only when the component exists and its value truncates to a positive int. A
     * value of 0.7 becomes 0 and does not fire, while 1.2 does.
     */
    public boolean isMatched() {
        IComponent comp = SysRuntime.getNode().getComponent(this.crtComponentId);
        if (comp == null) {
            return false;
        }
        Number v = comp.getValue();
        if (v != null && v.intValue() > 0) {
            return true;
        }
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * PIDLogicBase clears this flag on every enabled alarm each cycle, then sets it again only on
     * the alarm chosen for that cycle.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPromptly() {
        return this.promptly;
    }

    public int getSwitchValue() {
        return this.switchValue;
    }

    public int getPositionMax() {
        return this.positionMax;
    }

    public int getPositionMin() {
        return this.positionMin;
    }

    public String getCrtAction() {
        return this.crtAction;
    }

    public double getTargetAdjust() {
        return this.targetAdjust;
    }
}
