/*
 * Turns start and end conditions supplied by subclasses into an alert value of 1 or 0, using two
 * countdowns in seconds. The decision countdown must run out while the start condition keeps
 * matching before the alert turns on. The hold countdown keeps the alert on after the start
 * condition stops matching. Each sense() call first subtracts the sensing interval from both
 * countdowns, then chooses a state. When HoldRestart is set, the remaining hold time is saved as
 * work data on stop and restored on start, less the seconds the component was stopped.
 */
package jp.co.eldalio.pi.alert;

import jp.co.eldalio.pi.core.ScheduledSensor;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アラート判定共通処理。
 * <p>
 * アラートコンポーネントの値にはアラートONの時に1、アラートOFFの時に0が設定される。
 *
 */
public abstract class AlertComponent extends ScheduledSensor implements ISwitcher {
    /** アラート判定時間(秒) */
    public static final String KEY_DECISION_TIME = "DecisionTime";
    /** アラート保持時間 */
    public static final String KEY_HOLD_TIME = "HoldTime";
    /** 保持時間継続処理ON */
    public static final String KEY_HOLD_RESTART = "HoldRestart";
    /** ワークデータID(保持残時間) */
    public static final String WORK_REMAIN_TIME = "-RemainTime";

    private static final Log LOGGER = LogFactory.getLog(AlertComponent.class);

    //////////////////////////////////////////////////
    // データメンバ

    /** アラートの保持時間(秒) */
    private int holdTime;
    /** センシング間隔(秒) */
    private int senseInterval;
    /** アラートの保持残時間 */
    private int holdRemainTime;
    /** アラートの判定時間 */
    private int decisionTime;
    /** アラートの判定残時間 */
    private int decisionRemainTime;
    /** 判定開始処理を一度だけ有効にするためのフラグ */
    private boolean decisionStarted;
    /** 起動時に保持時間を継続するかどうか */
    private boolean holdRestart;
    /** ワークデータID(保持残時間) */
    private String workRemainTimeId;

    //////////////////////////////////////////////////
    // コンストラクタ

    public AlertComponent(Long id) {
        super(id);
        MapParams config = getConfig();
        // These defaults are written before onInit reads the config; a DecisionTime of 0 lets a
        // matching start condition turn the alert on in the same sense() call, because the
        // decision branch requires decisionTime > 0.
        config.setInt("CcmCast", 0);
        config.setString("CcmSide", "S");
        config.setString("CcmInfoName", "Alert");
        config.setInt(KEY_DECISION_TIME, 0);
        config.setInt(KEY_HOLD_TIME, 0);
    }

    //////////////////////////////////////////////////
    // ゲッタ／セッタ

    @Override
    public void on() {
        // Goes through the overridden setValue, so off() also clears the remaining hold time.
        setValue(1);
    }

    @Override
    public void off() {
        setValue(0);
    }

    @Override
    public boolean isOn() {
        // A null value counts as off; a value other than 0 or 1, such as 2, makes both isOn and
        // isOff return false.
        return getValue() != null && getValue().intValue() == 1;
    }

    @Override
    public boolean isOff() {
        return getValue() == null || getValue().intValue() == 0;
    }

    /**
     * アラートの保持残時間を取得する。
     *
     * @return アラートの保持残時間(秒)。
     */
    public int getHoldRemainTime() {
        return holdRemainTime;
    }

    /**
     * アラートの判定残時間を取得する。
     *
     * @return アラートの判定残時間(秒)。
     */
    public int getDecisionRemainTime() {
        return decisionRemainTime;
    }

    //////////////////////////////////////////////////
    // イベントリスナ

    @Override
    protected void onInit() throws Exception {
        super.onInit();

        // 各種設定
        MapParams config = getConfig();
        decisionTime = config.getInt(KEY_DECISION_TIME, 0);
        holdTime = config.getInt(KEY_HOLD_TIME, 0);
        // If SensInterval is missing it is 0, and then sense() never counts either countdown down.
        senseInterval = config.getInt("SensInterval", 0);
        // Clears any decision left from a previous run so the delay can begin again.
        decisionStarted = false;
        holdRestart = config.getBoolean(KEY_HOLD_RESTART, false);
    }

    @Override
    protected void onStart() throws Exception {
        // 保持時間継続処理ONの場合はDBからワークテーブルの値を取得する
        if (holdRestart) {
            // This work ID is assigned only when holdRestart is true, and onStop saves under it
            // only under the same flag.
            workRemainTimeId = this.getId() + WORK_REMAIN_TIME;
            WorkDataEntity work = WorkDao.getWorkData(workRemainTimeId);
            if (work != null && work.getValue() != null) {
                // ワークテーブルの残時間−経過時間で残時間を再設定
                int delay = (int) ((System.currentTimeMillis() - work.getTime()) / 1000);
                setHoldRemainTime(work.getValue().intValue() - delay);
            }
        } else {
            // 保持時間継続処理OFFの場合は残時間を初期化して動作開始する
            setHoldRemainTime(0);
        }
        super.onStart();
    }

    @Override
    protected void onStop() throws Exception {
        // 保持時間継続処理ONの場合のみワークテーブル更新
        if (holdRestart) {
            // Stores the current time with the remaining seconds so the next onStart can subtract
            // the time the component was stopped.
            WorkDao.saveWorkData(workRemainTimeId, System.currentTimeMillis(), (double) holdRemainTime);
        }
        super.onStop();
    }

    /**
     * ＜アラートのセンシング＞
     * アラート開始、継続、終了のいずれかの状態を判定し、
     * アラートONのときは1、アラートOFFのときは0を返す。
     * アラートの保持残時間や判定残時間を更新する。
     *
     * @return アラートONのときは1、アラートOFFのときは0。
     */
    @Override
    protected Number sense() throws Exception {
        // 判定残時間をセンシング間隔分引く
        int preDecisionRemainTime = getDecisionRemainTime();
        // Counts down only while positive, and the setter clamps at 0; for example 5 remaining
        // with an interval of 10 becomes 0, not -5.
        if (preDecisionRemainTime > 0) {
            setDecisionRemainTime(preDecisionRemainTime - senseInterval);
        }
        // 保持残時間をセンシング間隔分引く
        int preHoldRemainTime = getHoldRemainTime();
        if (preHoldRemainTime > 0) {
            setHoldRemainTime(preHoldRemainTime - senseInterval);
        }

        // Both conditions are evaluated on every call, whichever branch is taken.
        boolean alertStart = checkAlertStart();
        boolean alertEnd = checkAlertEnd();

        int state;

        // Order of priority: start matching, then a running hold, then a value that is still on
        // with no end match, and otherwise off.
        if (alertStart) {
            // アラート開始の判定処理
            if (getDecisionRemainTime() > 0) {
                // 判定時間中は判定継続
                state = 0;
            } else if (isHoldRemainTimeLeZero(preHoldRemainTime) && decisionTime > 0 && !decisionStarted) {
                // アラートOFFから開始条件がマッチした場合は判定開始する
                setDecisionRemainTime(decisionTime);
                // Marks the delay as used so that, once it reaches 0 while start still matches,
                // the next call skips this branch and turns the alert on. Example with
                // DecisionTime 60 and interval 10: the countdown starts at 60, runs 50 down to 0
                // over six more calls, and the sixth turns the alert on.
                decisionStarted = true;
                // アラートOFF継続
                state = 0;
            } else {
                // アラート開始
                decisionStarted = false;
                // The hold is refilled to its full length on every matching call, so it only
                // counts down after the start condition stops matching.
                setHoldRemainTime(holdTime);
                state = 1;
            }
        } else if (getHoldRemainTime() > 0) {
            // アラート保持中(開始条件非マッチの状態)の継続/終了の判定
            if (!alertEnd) {
                // 終了条件がマッチするまではアラートの保持残時間を最大に設定
                setHoldRemainTime(holdTime);
            }
            // アラートON継続
            state = 1;
        } else if (isOn() && !alertEnd) {
            // 保持残時間が0だがON状態の場合
            // 終了条件がマッチするまではアラートの保持残時間を最大に設定
            setHoldRemainTime(holdTime);
            // Covers a hold time of 0: an alert that is on stays on until the end condition
            // matches.
            state = 1;
        } else {
            // アラートOFF
            decisionStarted = false;
            // A delay that is still pending is dropped, so if the start condition stops matching
            // during the delay, the full delay must run again.
            setDecisionRemainTime(0);
            state = 0;
        }

        if (LOGGER.isDebugEnabled()) {
            String msg = getConfig().getString("ComponentName") + ", holdRemainTime=" + getHoldRemainTime();
            if (state == 1) {
                LOGGER.debug("ON:" + msg);
            } else {
                LOGGER.debug("OFF:" + msg);
            }
        }
        return state;
    }

    /**
     * 現在の保持残時間が0以下かどうかを判定する。
     * ただしセンシング間隔と保持時間が同じで、前回の保持残時間が1以上だった場合はfalseとする。
     * 
     * @param preHoldRemainTime センシング間隔分を引く前の保持残時間。
     * @return 保持残時間が0以下とみなす場合はtrue。
     */
    private boolean isHoldRemainTimeLeZero(int preHoldRemainTime) {
        // Example with SensInterval and HoldTime both 10: a hold of 10 is counted down to 0 in
        // this call. Without the check below, a start match would begin a new decision delay and
        // the alert would turn off for that time. Returning false sends the call to the
        // alert-start branch instead, which keeps the alert on.
        int holdRemainTime = getHoldRemainTime();
        boolean holdRemainTimeLeZero = holdRemainTime <= 0;

        // センシング間隔と保持時間が同じ場合は、直前まで保持中だったときに判定を再開しない
        if (senseInterval == holdTime && holdRemainTimeLeZero && preHoldRemainTime > 0) {
            return false;
        }

        return holdRemainTimeLeZero;
    }

    /**
     * アラートの保持残時間を設定する。
     * 0以下を指定された場合は0に変換する。
     *
     * @param time アラートの保持残時間。
     */
    private void setHoldRemainTime(int time) {
        // Clamping keeps remaining time at 0 or more, which the > 0 tests in sense() depend on.
        this.holdRemainTime = Math.max(time, 0);
    }

    /**
     * アラートの判定残時間を設定する。
     * 0以下を指定された場合は0に変換する。
     *
     * @param time アラートの判定残時間。
     */
    private void setDecisionRemainTime(int time) {
        this.decisionRemainTime = Math.max(time, 0);
    }

    /**
     * コンポーネントの値をセットする。
     * nullまたは0を指定した場合は、アラートの保持残時間を0クリアする。
     *
     * @param num 値。
     */
    @Override
    public void setValue(Number num) {
        super.setValue(num);
        // A value of null or 0, whether set by off() or by other code, ends a hold at once.
        if (num == null || num.intValue() == 0) {
            setHoldRemainTime(0);
        }
    }

    /**
     * コンポーネントをリセットし、アラートの保持残時間とそのワークデータをクリアする。
     */
    @Override
    public void reset() throws Exception {
        super.reset();
        setHoldRemainTime(0);
        // Deleting the saved remaining time stops a later restart from restoring a hold that was
        // in place before the reset.
        WorkDao.deleteWorkData(workRemainTimeId);
    }

    /**
     * ＜アラート開始条件の判定処理＞
     * アラート開始条件が成立するかの判定処理を行う。
     * 
     * @return アラート開始条件が成立すればtrue。
     * @throws Exception
     */
    protected abstract boolean checkAlertStart() throws Exception;

    /**
     * ＜アラート終了条件の判定処理＞
     * アラート終了条件が成立するかの判定処理を行う。
     * 
     * @return アラート終了条件が成立すればtrue。
     * @throws Exception
     */
    protected abstract boolean checkAlertEnd() throws Exception;

}
