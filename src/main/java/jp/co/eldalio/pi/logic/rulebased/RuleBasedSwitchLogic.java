/*
 * Drives switch actuators from rule conditions. A matched condition turns them on or off at once,
 * after a delay, or on a one-shot or repeating timer. Each cycle, execute counts down every
 * condition's remaining action time before the base class runs, and doAction then acts on a
 * matched condition. Delayed and timed switching runs as DelayActionTask jobs on the logic's
 * executor; reserving a new job flags the previous one as cancelled, so only the latest one
 * switches. After acting, doAction resets the other conditions and the matched condition's ADD
 * rule items.
 */
package jp.co.eldalio.pi.logic.rulebased;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.core.RuleItem;
import jp.co.eldalio.pi.logic.ControlStatus;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleBasedSwitchLogic extends RuleBasedLogicBase<RuleBasedSwitchCondition> {

    private static final Log LOGGER = LogFactory.getLog(RuleBasedSwitchLogic.class);

    /** 制御値ステータスキー(SWT:0,1) */
    public static final String STS_SWT = "SWT";
    /** 遅延時間ステータスキー(DELAY:s) */
    public static final String STS_DELAY = "DELAY";

    /** 遅延時間を利用した制御を行うタスク */
    private DelayActionTask delayTask;

    /**
     * コンストラクタ
     * @param logicId ロジックID
     */
    public RuleBasedSwitchLogic(Long logicId) {
        super(logicId);
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();
        // コンポーネントの初期化
        for (ActuatorComponent actuator : getLinkedActuators()) {
            // Only actuators in Autonomy mode are forced to 0 (off) at start; actuators in other
            // modes keep their current value.
            if (actuator.getActionMode() == ActionMode.Autonomy) {
                actuator.setValue(0);
            }
        }
    }

    @Override
    protected void execute() throws Exception {
        // 条件ごとの制御残時間を減算
        for (RuleBasedSwitchCondition cnd : getConditions()) {
            // The countdown runs before super.execute so TIMER conditions see time already spent.
            // For example, a remaining time of 60000 with an execute interval of 10000 reaches 0
            // on the sixth cycle.
            cnd.subtractActionRemainTime(getExecuteInterval());
        }

        super.execute();
    }

    /**
     * 条件に合致した場合に制御を行う。
     * <p>ActionTypeが "TIMER_ONESHOT" または "TIMER_REPEAT" の場合、ActionRemainTimeを調べて0以下
     * の場合だけ制御する。"TIMER_ONESHOT"では未作動の場合のみ1回制御する</p>
     */
    @Override
    protected void doAction(Date evalTime, RuleBasedSwitchCondition condition) throws LogicException {
        try {
            if ("ON".equals(condition.getActionType())) {
                // 作動割り込み時間
                long delayInterval = condition.getDelayInterval();
                // A positive delay switches later through a task; a delay of 0 or less switches
                // immediately.
                if (delayInterval > 0) {
                    // 遅延時間あり
                    if (getPreValue() == null || getPreValue().intValue() != 1) {
                        // The pause length depends on the delay. With an interval of 10000, a
                        // delay of 30000 sleeps 40000, so evaluation resumes only after the task
                        // has fired; a delay of 5000 sleeps 5000.
                        if (delayInterval >= getExecuteInterval()) {
                            // 遅延時間が長い場合は遅延時間終了後まで処理を停止する
                            setSleepTime(delayInterval + getExecuteInterval());
                        } else {
                            setSleepTime(delayInterval);
                        }
                        // 遅延タスクを設定する
                        reserveDelayTask(new DelayActionTask(condition, true), delayInterval);
                        // Publishes the pending value and delay to the status log; the reservation
                        // is skipped entirely when the previous value is already 1.
                        logDelayAction(condition, 1, delayInterval);
                    }
                } else {
                    actuate(evalTime, condition, 1);
                }
            } else if ("OFF".equals(condition.getActionType())) {
                // 作動割り込み時間
                long delayInterval = condition.getDelayInterval();
                if (delayInterval > 0) {
                    // 遅延時間あり
                    if (getPreValue() == null || getPreValue().intValue() != 0) {
                        if (delayInterval >= getExecuteInterval()) {
                            // 遅延時間が長い場合は遅延時間終了後まで処理を停止する
                            setSleepTime(delayInterval + getExecuteInterval());
                        } else {
                            setSleepTime(delayInterval);
                        }
                        // 遅延タスクを設定する
                        reserveDelayTask(new DelayActionTask(condition, false), delayInterval);
                        logDelayAction(condition, 0, delayInterval);
                    }
                } else {
                    actuate(evalTime, condition, 0);
                }
            } else if ("TIMER_ONESHOT".equals(condition.getActionType())) {
                long onInterval = condition.getActiveInterval();
                // Fires only while the condition is not yet marked actuated, has a positive active
                // interval and has its remaining time run out, so it switches on once and an OFF
                // task ends it after onInterval.
                if (!condition.isActuated() && onInterval > 0 && condition.getActionRemainTime() <= 0) {
                    actuate(evalTime, condition, 1);
                    condition.setActionRemainTime(onInterval);
                    condition.setActuated(true);
                    // The logic sleeps for the on period only when abort is disabled; with abort
                    // enabled, evaluation continues during the timer.
                    if (!condition.isAbortEnabled()) {
                        setSleepTime(onInterval);
                    }
                    // 遅延タスクを設定する(インターバル後に制御を終了する)
                    reserveDelayTask(new DelayActionTask(condition, false), onInterval);
                }
            } else if ("TIMER_REPEAT".equals(condition.getActionType())) {
                long onInterval = condition.getActiveInterval();
                long offInterval = condition.getInactiveInterval();

                // One period is on plus off. For example, on 60000 and off 120000 gives a
                // remaining time of 180000: the switch goes on now, off after 60000, and on again
                // once the countdown reaches 0.
                if (onInterval > 0 && condition.getActionRemainTime() <= 0) {
                    actuate(evalTime, condition, 1);
                    // ONとOFFインターバルの合計
                    condition.setActionRemainTime(onInterval + offInterval);
                    if (!condition.isAbortEnabled()) {
                        setSleepTime(onInterval + offInterval);
                    }
                    // 遅延タスクを設定する(インターバル後に制御を終了する)
                    if (offInterval > 0) {
                        // With an off interval of 0, no OFF task is scheduled, so the switch is
                        // only ever set to 1 each period.
                        reserveDelayTask(new DelayActionTask(condition, false), onInterval);
                    }
                }
            }
            // 同ロジック内の他ルールの状態をクリアする
            for (RuleBasedSwitchCondition cnd : getConditions()) {
                // Other conditions lose their active flag and remaining time, so a timer
                // interrupted by another rule restarts from zero.
                if (cnd != condition) {
                    cnd.setActive(false);
                    cnd.setActionRemainTime(0);
                } else {
                    // 合致判定以外の状態クリア
                    for (RuleItem rcond : cnd.getRuleItems()) {
                        // 加算判定クリア
                        if ("ADD".equals(rcond.getCheckType())) {
                            // Accumulated values of ADD rule items are reset so the matched
                            // condition starts accumulating afresh.
                            rcond.setCheckValue(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new LogicException(e);
        }
    }

    /**
     * 遅延タスクを予約する
     * @param task 遅延タスク
     * @param delay 遅延ミリ秒
     */
    private void reserveDelayTask(DelayActionTask task, long delay) {
        // cancel only sets a flag; the old task stays scheduled but does nothing when it runs.
        if (delayTask != null) {
            // 既に遅延タスクがある場合はキャンセルする
            delayTask.cancel();
        }
        delayTask = task;
        getExecutor().schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * 遅延アクションの状態を外部に公開する
     * @param condition 条件
     * @param value 待機値
     * @param delay 待機時間(ms)
     */
    private void logDelayAction(RuleBasedSwitchCondition condition, int value, long delay) {
        ControlStatus status = getStatus();
        status.setString("ConditionName", condition.getName());
        status.setInt(STS_SWT, value);
        // Milliseconds are shown as whole seconds by integer division, so 2500 becomes 2.
        status.setInt(STS_DELAY, (int) (delay / 1000));
        log(status);
        // 状態をクリア
        getStatus().remove(STS_SWT);
        getStatus().remove(STS_DELAY);
    }

    /**
     * Switchコンポーネントに限りリンク可能
     */
    @Override
    public boolean isLinkable(Class<?> compoType) {
        // Any type that implements or extends ISwitcher is accepted.
        return ISwitcher.class.isAssignableFrom(compoType);
    }

    /**
     * 遅延時間を利用した制御を行うタスククラス
     */
    private class DelayActionTask implements Runnable {

        RuleBasedSwitchCondition cond;
        boolean onFlg;
        /**
         * Set by cancel and read on the executor thread when the task runs.
         */
        boolean cancelFlg;

        /**
         * コンストラクタ
         * @param onFlg ONアクションの場合にtrue、OFFアクションの場合はfalse
         */
        DelayActionTask(RuleBasedSwitchCondition cond, boolean onFlg) {
            this.cond = cond;
            this.onFlg = onFlg;
        }

        /**
         * 遅延制御をキャンセルする（他の遅延タスクが予約された場合）
         */
        void cancel() {
            cancelFlg = true;
        }

        @Override
        public void run() {
            // キャンセルされていない場合
            if (!cancelFlg) {
                try {
                    // The action time is taken when the task fires, not when it was reserved.
                    if (onFlg == true) {
                        // ONアクションを動作させる
                        actuate(new Date(), cond, 1);
                    } else {
                        actuate(new Date(), cond, 0);
                    }
                } catch (Exception e) {
                    // Errors are logged rather than thrown, since nothing on the executor thread
                    // handles them.
                    LOGGER.error("delay action failed.", e);
                }
            }
        }
    }

    @Override
    protected RuleBasedSwitchCondition createCondition(int conditionId) {
        return new RuleBasedSwitchCondition(conditionId);
    }

}
