package jp.co.eldalio.pi.logic.pid;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.alert.AlertComponent;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.pi.logic.TimeSlotLogic;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PID制御ロジック共通ベースクラス
 * @param <T> 条件の型
 */
public abstract class PIDLogicBase<T extends PIDCondition> extends TimeSlotLogic<T> {

    /** 関連ID */
    public static final String KEY_PID_RELATE_ID = "PidRelateId";
    /** 比例帯 */
    public static final String KEY_PID_BAND_P = "PidBandP";
    /** 積分時間 */
    public static final String KEY_PID_INTERVAL_I = "PidIntervalI";
    /** 微分時間 */
    public static final String KEY_PID_INTERVAL_D = "PidIntervalD";
    /** 不感帯 */
    public static final String KEY_PID_SENSITIVITY = "PidSensitivity";
    /** CCMパラメータキー用接頭辞 */
    private static final String PREFIX_PID = "Pid";
    /** CCM送信 */
    public static final String KEY_PID_CCM_ENABLED = PREFIX_PID + "CcmEnabled";
    /** CCM送信 / 識別子 */
    public static final String KEY_PID_CCM_INFO_NAME = PREFIX_PID + "CcmInfoName";
    /** CCM送信 / 差分送信レベル */
    public static final String KEY_PID_CCM_LEVEL = PREFIX_PID + "CcmLevel";
    /** CCM送信 / ノード区分 */
    public static final String KEY_PID_CCM_NODE_TYPE = PREFIX_PID + "CcmNodeType";
    /** CCM送信 / 回線番号 */
    public static final String KEY_PID_CCM_LINE = PREFIX_PID + "CcmLine";
    /** CCM送信 / 送信単位 */
    public static final String KEY_PID_CCM_CAST = PREFIX_PID + "CcmCast";
    /** CCM送信 / ユニット名 */
    public static final String KEY_PID_CCM_UNIT = PREFIX_PID + "CcmUnit";
    /** CCM送信 / 室番号 */
    public static final String KEY_PID_CCM_ROOM = PREFIX_PID + "CcmRoom";
    /** CCM送信 / 領域番号 */
    public static final String KEY_PID_CCM_REGION = PREFIX_PID + "CcmRegion";
    /** CCM送信 / 接続順序 */
    public static final String KEY_PID_CCM_ORDER = PREFIX_PID + "CcmOrder";
    /** CCM送信 / 優先度 */
    public static final String KEY_PID_CCM_PRIORITY = PREFIX_PID + "CcmPriority";

    /** 状態キー : P項 */
    public static final String STS_P = "P";
    /** 状態キー : I項 */
    public static final String STS_I = "I";
    /** 状態キー : D項 */
    public static final String STS_D = "D";
    /** 状態キー : 目標設定値 */
    public static final String STS_TARGET = "TARGET";
    /** 状態キー : 制御偏差 */
    public static final String STS_DEVIATION = "DEVIATION";
    /** 状態キー : 偏差の差分 */
    public static final String STS_DIFF = "DIFF";
    /** 状態キー : 制御量 */
    public static final String STS_CTRL = "CTRL";
    /** 状態キー : 制御量(%) */
    public static final String STS_CTRL_RATE = "CTRL_RATE";
    /** 状態キー : 温度調整アラームNO */
    public static final String STS_ALT_ADJ_NO = "ALT_ADJ_NO";
    /** 状態キー : 環境制限アラームNO */
    public static final String STS_ALT_RST_NO = "ALT_RST_NO";
    /** 状態キー : 温度調整アラーム名 */
    public static final String STS_ALT_ADJ_NAME = "ALT_ADJ_NAME";
    /** 状態キー : 環境制限アラーム名 */
    public static final String STS_ALT_RST_NAME = "ALT_RST_NAME";
    /** 状態キー : 温度調整アラーム時の制御変数値 */
    public static final String STS_ALT_ADJ_CONTROL = "ALT_ADJ_CONTROL";
    /** 状態キー : 環境制限アラーム時の制御変数値 */
    public static final String STS_ALT_RST_CONTROL = "ALT_RST_CONTROL";

    /** 比例係数 */
    private double paramP;
    /** 積分係数 */
    private double paramI;
    /** 微分係数 */
    private double paramD;
    /** 関連コンポーネントID */
    private Long relateComponentId;
    /** ロジックアラーム条件リスト */
    private List<PIDAlertAction> alarmConditions = new ArrayList<PIDAlertAction>();
    /** 有効なロジックアラーム条件保持 */
    private List<PIDAlertAction> enabledAlarmConditions = new ArrayList<PIDAlertAction>();
    /** ノードインスタンス */
    private EldalioPiNode node;
    /** 前回偏差 */
    private double prevDeviation;
    /** 制御量 */
    private Number rateValue;
    /** 不感帯 */
    private double sensitivity;
    /** 不感帯1段分の制御量(%) */
    private double posUnit;
    /** 積分値(-100～100) */
    private double integValue;
    /** 入力値 */
    private Double evalValue;
    /** 不感帯内部状態：前回段数 -1:段数外 */
    private int prevStep;
    /** ロガー */
    private static final Log LOGGER = LogFactory.getLog(PIDLogicBase.class);
    /** PID目標値CCMサービス */
    private CcmService pidCcmService;

    public PIDLogicBase(Long id) {
        super(id);

        MapParams config = getConfig();
        /* 実行間隔10秒 */
        config.setInt("ExecuteInterval", 10);
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();

        // Both lists are cleared so that re-initialising does not add the numbered alarms a second
        // time.
        this.alarmConditions.clear();
        this.enabledAlarmConditions.clear();

        // A NaN previous deviation makes the first cycle's D term zero, because no earlier sample
        // exists.
        this.prevDeviation = Double.NaN;
        this.rateValue = null;
        this.integValue = 0;
        this.evalValue = null;
        // -1 cannot equal any positive step or positive step minus one, so the first cycle is
        // never treated as inside the dead band.
        this.prevStep = -1;
        /* 位置調整ロジックの場合は値がそのまま位置に入るので、不感帯が指定されている場合の最小単位を用意. */
        this.posUnit = 1;

        MapParams conf = getConfig();

        this.sensitivity = conf.getDouble(KEY_PID_SENSITIVITY, 0);
        final double band_p = conf.getDouble(KEY_PID_BAND_P, 0);
        final double tp = conf.getDouble("ExecuteInterval", 0);
        final double ti = conf.getDouble(KEY_PID_INTERVAL_I, 0);
        final double td = conf.getDouble(KEY_PID_INTERVAL_D, 0);
        if (band_p != 0) {
            // Proportional band to gain: a band of 5 gives 20% of output per unit of deviation. A
            // negative band gives a negative gain, which reverses the direction check in
            // evaluateCondition. A band of 0 leaves paramP at its previous value.
            this.paramP = 100 /* 0～100% */ / band_p;
        }
        if (this.sensitivity != 0) {
            // 不感帯が設定されていたときは、1段分の %値 を出しておく
            this.posUnit = (100 /* 0～100% */ / band_p) * this.sensitivity;
        }
        if (ti > 0) {
            // The integral gain per cycle: P 20, tp 10 s and ti 100 s give 2. A ti of 0 or less
            // leaves the previous paramI in place.
            this.paramI = this.paramP * (tp / ti);
        }
        if (td > 0) {
            // The derivative gain per cycle: P 20, td 30 s and tp 10 s give 60. A td of 0 or less
            // leaves the previous paramD in place.
            this.paramD = this.paramP * (td / tp);
        }
        // The id is stored in the config as a string; a non-numeric value makes Long.parseLong
        // throw a NumberFormatException.
        this.relateComponentId = (conf.getString(KEY_PID_RELATE_ID) == null)
                ? null : Long.parseLong(conf.getString(KEY_PID_RELATE_ID));
        this.node = (EldalioPiNode) getNode();

        // 有効な場合のみCCMサービスに追加
        if (conf.getBoolean(KEY_PID_CCM_ENABLED, false)) {
            final String name = conf.getString("LogicName");
            /* CCMパラメータ */
            final String ccmInfoName = conf.getString(KEY_PID_CCM_INFO_NAME, "");
            final String ccmNodeType = conf.getString(KEY_PID_CCM_NODE_TYPE, "");
            final String ccmLine = conf.getString(KEY_PID_CCM_LINE, "");
            final String ccmLevel = conf.getString(KEY_PID_CCM_LEVEL);
            final String unit = conf.getString(KEY_PID_CCM_UNIT);
            final int ccmRoom = conf.getInt(KEY_PID_CCM_ROOM, 0);
            final int ccmRegion = conf.getInt(KEY_PID_CCM_REGION, 0);
            final int ccmOrder = conf.getInt(KEY_PID_CCM_ORDER, 0);
            final int ccmPriority = conf.getInt(KEY_PID_CCM_PRIORITY, 0);
            final int ccmCast = conf.getInt(KEY_PID_CCM_CAST, 0);

            // CCM種別を生成
            String ccmId = ccmInfoName;
            // 回線追加
            if (ccmLine != null && ccmLine.length() > 0) {
                // The CCM type is the info name, optionally followed by ".line" and then
                // ".nodeType", for example "Name.L.N". An empty or missing part is left out along
                // with its dot.
                ccmId += "." + ccmLine;
            }
            // ノード追加
            if (ccmNodeType != null && ccmNodeType.length() > 0) {
                ccmId += "." + ccmNodeType;
            }

            // CCM生成 - PID制御の目標値はこちらに送信する
            Ccm ccm = new Ccm();
            ccm.setSide('S');
            ccm.setType(new CcmID(ccmId));
            ccm.setUnit(unit);
            ccm.setCast(ccmCast);
            ccm.setRoom(ccmRoom);
            ccm.setRegion(ccmRegion);
            ccm.setOrder(ccmOrder);
            ccm.setPriority(ccmPriority);
            ccm.setLevel(new CcmLevel(ccmLevel));
            // The service is registered with the node and then enabled; evaluateCondition sends
            // the target through it only while it is enabled.
            this.pidCcmService = new CcmService(ccm);
            this.pidCcmService.setName(name + " [Target]");
            this.node.addCcmService(this.pidCcmService);
            this.pidCcmService.setEnable(true);
        }

        /* アラーム設定を読み込む */
        MapParams config = getConfig();
        // Alarms are read from 1 upward until the first missing "AlertAction-i". With alarms 1, 2
        // and 4 configured, alarm 4 is never loaded.
        for (int i = 1; config.getString(PIDAlertAction.KEY_ALERT_ACTION + "-" + i) != null; i++) {
            PIDAlertAction alert = new PIDAlertAction(i);
            alert.init(getConfig());
            // リストに追加
            addAlertAction(alert);
        }
    }

    @Override
    protected void onStop() throws Exception {
        // PID用CCM送信を停止
        if (this.pidCcmService != null) {
            // The service is disabled and removed from the node so it stops sending targets after
            // this logic stops.
            this.pidCcmService.setEnable(false);
            this.node.removeCcmService(this.pidCcmService);
        }
        super.onStop();
    }

    @Override
    protected T evaluateCondition(Date executedTime) throws LogicException {

        // The base class picks the condition for the current slot; it may be null, and then no PID
        // step runs. The alarms are still evaluated and their active flags updated.
        T condition = super.evaluateCondition(executedTime);

        /* アラーム判定 */
        PIDAlertAction preRestrictAlm = null, // 直前の制限アラーム
        restrictAlarm = null; // 今回の制限アラーム
        PIDAlertAction preAdjustAlm = null, // 直前の調整アラーム
        adjustAlarm = null; // 今回の調整アラーム

        // For each kind, the alarm that was active last cycle is remembered. The first matching
        // alarm in list order becomes this cycle's alarm, and every flag is cleared so only the
        // chosen alarms are active afterwards.
        for (PIDAlertAction alm : this.enabledAlarmConditions) {
            if (PIDAlertAction.ACTION_ADJUST_TARGET.equals(alm.getCrtAction())) {
                // 前回発動アラーム
                if (alm.isActive()) {
                    preAdjustAlm = alm;
                }
                /*
                 * - 最初に一致したアラームのみ抽出
                 */
                if (alm.isMatched() && adjustAlarm == null) {
                    adjustAlarm = alm;
                }
            } else if (PIDAlertAction.ACTION_RESTRICT_VALUE.equals(alm.getCrtAction())) {
                // 前回発動アラーム
                if (alm.isActive()) {
                    preRestrictAlm = alm;
                }
                /*
                 * - 最初に一致したアラームのみ抽出
                 */
                if (alm.isMatched() && restrictAlarm == null) {
                    restrictAlarm = alm;
                }
            }
            // ALARMを一旦リセット
            alm.setActive(false);
        }

        // アラームログ出力メッセージ用フラグ
        double adjust = 0;
        boolean outputLog = false;

        // 温度調整
        if (adjustAlarm != null) {
            // 動作発動を示すために、アラームを発動
            adjustAlarm.setActive(true);
            if (PIDAlertAction.ACTION_ADJUST_TARGET.equals(adjustAlarm.getCrtAction())) {
                adjust = adjustAlarm.getTargetAdjust();
            }

            // 前回アラームと変化したときにログ出力
            if (isLogEnabled() && (preAdjustAlm == null || preAdjustAlm != adjustAlarm)) {
                outputLog = true;
            }
        }

        // 環境制限
        if (restrictAlarm != null) {
            // 動作発動を示すために、アラームを発動
            restrictAlarm.setActive(true);
            // 前回アラームと変化したときにログ出力
            if (isLogEnabled() && (preRestrictAlm == null || preRestrictAlm != restrictAlarm)) {
                outputLog = true;
            }
        }

        // アラームログ出力
        if (outputLog) {
            // At most one log line is written per cycle, and the adjust alarm takes precedence
            // when both changed.
            PIDAlertAction logAlarm = (adjustAlarm != null) ? adjustAlarm : restrictAlarm;
            // アラームコンテキスト
            IComponent compo = SysRuntime.getNode().getComponent(logAlarm.getCrtComponentId());
            // ロジック
            MapParams aconf = getConfig();
            SysLogger.log(SysLogger.Category.LOGIC, MessageCode.AUTO_ACTION, aconf
                    .getString("ComponentName"),
                    "ALARM-" + compo.getConfig().getString("ComponentName"));
        }

        if (condition != null) {
            // 調整値を反映
            double targetValue = condition.calcTarget(executedTime, adjust);

            /* 目標値のCCM送信 */
            if (this.pidCcmService != null && this.pidCcmService.isEnable()) {
                // 目標値送信
                this.pidCcmService.setValue(executedTime.getTime(), targetValue);
            }

            // 入力値
            IComponent comp = this.node.getComponent(getRelateComponentId());
            if (comp != null) {
                Number val = comp.getValue();
                if (val != null) {
                    // 入力値を保持する
                    this.evalValue = comp.getValue().doubleValue();
                    // 偏差 = 入力値 - 目標値
                    final double e0 = this.evalValue - targetValue;

                    // 不感帯チェック
                    // 偏差を不感帯幅で割った段数で判定する
                    boolean dead = false;
                    if (this.sensitivity > 0) {
                        // The cast truncates toward zero: a deviation of 2 with a sensitivity of
                        // 0.5 gives step 4. If the previous step was 4 and this one is 4 or 3, the
                        // deviation stayed in or fell back within its band, so it counts as dead.
                        // A step of 5 is not dead. Steps of zero or below are never dead. prevStep
                        // is updated every time.
                        final int step = (int) (e0 / this.sensitivity);
                        if (step > 0 && (step == this.prevStep || step == this.prevStep - 1)) {
                            // 偏差が段数内に収まる＝不感帯処理
                            dead = true;
                        }
                        this.prevStep = step;
                    }

                    // I
                    // 不感帯内はI項は加算しない。
                    if (!dead) {
                        // The integral grows by paramI × deviation per cycle; it is frozen while
                        // inside the dead band.
                        this.integValue += (this.paramI * e0);
                    }

                    // D
                    double diff = 0;
                    // The D term uses the change since the previous cycle's deviation, or 0 when
                    // there is none.
                    if (!Double.isNaN(this.prevDeviation)) {
                        diff = (e0 - this.prevDeviation);
                    }
                    final double var = this.paramP * e0, //
                    inte = this.integValue, //
                    diff_var = this.paramD * diff;

                    final double ctrl = var + inte + diff_var;
                    // 前回偏差を更新
                    this.prevDeviation = e0;

                    // 不感帯内は無処理。
                    if (!dead) {
                        // 制御変数(不感帯指定時は最小単位で切捨て)
                        this.rateValue = ctrl;
                        // The output is rounded toward zero to a multiple of the step width. With
                        // a width of 10, 47 becomes 40 and -47 becomes -40 because Java's % keeps
                        // the sign. A width of 1 or less, including the default of 1 when no dead
                        // band is set, skips rounding.
                        if (this.posUnit > 1) {
                            final double unit_amari = ctrl % this.posUnit;

                            this.rateValue = (ctrl - unit_amari);
                        }
                    }

                    // Windup対策(積分飽和)
                    // P項が範囲外なら積分値をリセットする
                    if (var < 0 || var > 100) {
                        this.integValue = 0.0D;
                    }
                    // The integral is clamped to ±100 so it can never exceed the full output
                    // range.
                    if (this.integValue > 100) {
                        this.integValue = 100.0D;
                    } else if (this.integValue < -100) {
                        this.integValue = -100.0D;
                    }

                    // 制御量を0～100%に制限する
                    if (this.rateValue != null) {
                        if (this.rateValue.doubleValue() < 0) {
                            this.rateValue = 0;
                        } else if (this.rateValue.doubleValue() > 100) {
                            this.rateValue = 100;
                        }
                    }

                    // 偏差の符号が動作方向と逆の場合は制御量を0とする
                    if (!dead) {
                        // With a positive gain, the output is used only while the input is above
                        // the target; with a negative gain, only while it is below. && binds
                        // tighter than ||, so each pair is tested as a unit. If the sign is wrong,
                        // the output is forced to 0.
                        if (this.paramP > 0 && e0 <= 0 || this.paramP < 0 && e0 >= 0) {
                            this.rateValue = 0;
                        }
                    }
                    // 状態を更新
                    MapParams status = getStatus();
                    status.setDouble(STS_P, var);
                    status.setDouble(STS_I, inte);
                    status.setDouble(STS_D, diff_var);
                    status.setDouble(STS_TARGET, targetValue);
                    status.setDouble(STS_DEVIATION, e0);
                    status.setDouble(STS_DIFF, diff);
                    status.setDouble(STS_CTRL_RATE, this.rateValue.doubleValue());

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String
                                .format("NAME=%s, P=%.3f, I=%.3f, D=%.3f, DEV=%.3f, INTEG=%.3f, DIFF=%.3f, CTRL_RATE=%s",
                                getConfig().getString("LogicName"), var, inte, diff_var, e0,
                                this.integValue, diff, this.rateValue));
                    }
                }
            } else {
                // 制御対象のコンポーネントが取得できない場合は前回偏差をリセットする
                this.prevDeviation = Double.NaN;
            }
        }

        /* アラームがきていたらスリープ時間の制約のためコンディションに設定 */
        if (condition != null) {
            // The condition carries this cycle's alarms for later use. A promptly alarm sets the
            // sleep time to 0 through setSleepTime.
            if (adjustAlarm != null) {
                condition.setAdjustAlertAction(adjustAlarm);
                if (adjustAlarm.isPromptly()) {
                    setSleepTime(0);
                }
            } else {
                condition.setAdjustAlertAction(null);
            }

            if (restrictAlarm != null) {
                condition.setRestrictAlertAction(restrictAlarm);
                if (restrictAlarm.isPromptly()) {
                    setSleepTime(0);
                }
            } else {
                condition.setRestrictAlertAction(null);
            }

            // 状態情報の更新
            updateAdjustAlertStatus(adjustAlarm);
            updateRestrictAlertStatus(restrictAlarm);
        }
        return condition;
    }

    @Override
    protected void doAction(Date executedTime, T condition) throws LogicException {
        if (this.evalValue == null) {
            return;
        }
        // The method returns without acting until an input has been read and a rate computed.
        // Inside the dead band, rateValue is unchanged, so the previous rate is sent again.
        if (this.rateValue == null) {
            return;
        }
        // サブクラスで装置別処理
        doPIDAction(executedTime, condition, this.rateValue.doubleValue());
    }

    /**
     * The three adjust-alarm status keys are removed when no adjust alarm is active. Otherwise
     * they are set to the alarm number, the alarm component's name and the adjustment. The
     * component is cast to AlertComponent.
     */
    private void updateAdjustAlertStatus(PIDAlertAction alertAction) {
        /* 状態情報の更新 */
        MapParams status = getStatus();
        if (alertAction == null) {
            status.remove(STS_ALT_ADJ_NO);
            status.remove(STS_ALT_ADJ_NAME);
            status.remove(STS_ALT_ADJ_CONTROL);
            return;
        }
        status.setInt(STS_ALT_ADJ_NO, alertAction.getId());
        AlertComponent alert = (AlertComponent) getNode().getComponent(alertAction.getCrtComponentId());
        status.setString(STS_ALT_ADJ_NAME, alert.getConfig().getString("ComponentName"));
        status.setDouble(STS_ALT_ADJ_CONTROL, alertAction.getTargetAdjust());
    }

    private void updateRestrictAlertStatus(PIDAlertAction alertAction) {
        /* 状態情報の更新 */
        MapParams status = getStatus();
        if (alertAction == null) {
            status.remove(STS_ALT_RST_NO);
            status.remove(STS_ALT_RST_NAME);
            status.remove(STS_ALT_RST_CONTROL);
            return;
        }
        status.setInt(STS_ALT_RST_NO, alertAction.getId());
        AlertComponent alert = (AlertComponent) getNode().getComponent(alertAction.getCrtComponentId());
        status.setString(STS_ALT_RST_NAME, alert.getConfig().getString("ComponentName"));
        // 状態
        if (PIDSwitchLogic.class.isInstance(this)) {
            // For a switch logic, the restrict control shows "OFF" for a switch value of 0 and
            // "ON" for any other value. For a position logic, it shows "min-max", such as "20-80".
            // Other subclasses never set this key.
            status.setString(STS_ALT_RST_CONTROL, alertAction.getSwitchValue() == 0 ? "OFF" : "ON");
        } else if (PIDPositionLogic.class.isInstance(this)) {
            status.setString(STS_ALT_RST_CONTROL, String.format("%d-%d", alertAction.getPositionMin(), alertAction
                    .getPositionMax()));
        }
    }

    /**
     * 算出した制御量に応じたロジック処理
     * @param executedTime 実行時刻
     * @param condition 条件
     * @param rate 制御量(0～100%値)
     */
    protected abstract void doPIDAction(Date executedTime, T condition, double rate)
            throws LogicException;

    /**
     * Every alarm is kept in the full list, but only those with a component id go into the list
     * that evaluateCondition uses.
     */
    public void addAlertAction(PIDAlertAction alarm) {
        this.alarmConditions.add(alarm);
        // 有効設定のみListに追加する
        if (alarm.isEnabled()) {
            this.enabledAlarmConditions.add(alarm);
        }
    }

    /**
     * ロジックに設定された有効無効を問わない全アラームの取得
     * @return ロジックアラーム条件のリスト
     */
    public List<PIDAlertAction> getAlarmConditions() {
        // The field itself is returned, not a copy.
        return this.alarmConditions;
    }

    /**
     * 有効設定のみに絞ったアラームの取得
     * @return 有効なロジックアラーム条件リスト
     */
    public List<PIDAlertAction> getEnabledAlarmConditions() {
        // The list evaluated each cycle is returned directly, so changes made through it affect
        // alarm selection.
        return this.enabledAlarmConditions;
    }

    public Double getEvalValue() {
        return this.evalValue;
    }

    public Long getRelateComponentId() {
        return relateComponentId;
    }
}
