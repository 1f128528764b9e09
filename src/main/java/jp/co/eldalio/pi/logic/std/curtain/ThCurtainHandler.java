/*
 * Positions one curtain from a temperature sensor during an open or a close time slot, and lets
 * alert actions from the main logic override it. init reads thresholds, four target positions and
 * hold times from the logic's config and resets the countdowns, so it must run before execute.
 * execute then runs once per cycle with the current slot condition. The first matching alert
 * action fixes the position; otherwise the curtain steps toward the band the temperature falls in,
 * and each move starts a hold countdown. The result is applied only when the curtain has no
 * LsCurtainHandler or that handler's isThInterlock() is true.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import jp.co.eldalio.pi.logic.ActuatorHandlerBase;
import jp.co.eldalio.pi.logic.ControlStatus;
import jp.co.eldalio.uecs.core.component.actuator.CurtainActuator;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThCurtainHandler extends ActuatorHandlerBase<CurtainActuator, StdThCurtainLogic, StdThCurtainCondition> {

    /**
     * 開側温度感度設定キー
     */
    public static final String KEY_OPEN_SENS = "OpenSens";
    /**
     * 閉側温度感度設定キー
     */
    public static final String KEY_CLOSE_SENS = "CloseSens";
    /**
     * 開側基準温度設定キー
     */
    public static final String KEY_OPEN_TEMP = "OpenTemp";
    /**
     * 閉側基準温度設定キー
     */
    public static final String KEY_CLOSE_TEMP = "CloseTemp";
    /**
     * 開度位置1設定キー
     */
    public static final String KEY_POS_1 = "Position1";
    /**
     * 開度位置2設定キー
     */
    public static final String KEY_POS_2 = "Position2";
    /**
     * 開度位置3設定キー
     */
    public static final String KEY_POS_3 = "Position3";
    /**
     * 開度位置4設定キー
     */
    public static final String KEY_POS_4 = "Position4";
    /**
     * 保持時間設定キー
     */
    public static final String KEY_HOLD_TIME = "HoldTime";
    /**
     * 動作拘束ステータスキーの接頭辞
     */
    private static final String STS_CONSTRAINT = "CONSTRAINT-";
    
    /**
     * 開側時間帯
     */
    public static final int TIME_SLOT_OPEN = 1;
    /**
     * 閉側時間帯
     */
    public static final int TIME_SLOT_CLOSE = 2;
    
    /**
     * 位置調整幅[%]
     */
    private static final int ADJUST = 3;
    
    /**
     * Band offsets: the open side tests openTemp, openTemp+sens and openTemp+2*sens, and the close
     * side mirrors these below closeTemp. The default 0 collapses all three into one threshold.
     */
    private double openSensitivity;
    private double closeSensitivity;
    
    private double openTemp;
    private double closeTemp;
    
    /**
     * Target positions, in the same percent scale as ADJUST. The band test in execute compares the
     * current position only against position2 and position3.
     */
    private int position1;
    private int position2;
    private int position3;
    private int position4;
    
    /**
     * Hold times in seconds, because init multiplies the configured minutes by 60. A value of 0
     * turns holding off for that side.
     */
    private int openHoldTime;
    private int closeHoldTime;
    
    /**
     * Subtracted from the remaining hold on each idle cycle, so it must be in the same unit as the
     * hold times.
     */
    private int execInterval;
    private int openHoldRemain;
    private int closeHoldRemain;
    /**
     * Alert action logged most recently, so the same action is not logged again on every cycle.
     * Temperature control clears it.
     */
    private CurtainAlertAction preAlert;
    /**
     * Set while an alert drives the curtain. The next temperature decision then jumps straight to
     * the band position instead of stepping, and clears the flag.
     */
    private boolean preAlerted;
    
    /**
     * 動作拘束ステータスキー
     */
    private final String restrictKey;
    
    private static final Log LOGGER = LogFactory.getLog(ThCurtainHandler.class);
    
    
    /**
     * 時間帯制御の1つ前の状態
     */
    private StdThCurtainCondition prevCondition;


    /**
     * The restrict key includes the curtain id, so several curtains can share the main logic's
     * status without overwriting each other's entry.
     */
    public ThCurtainHandler(CurtainActuator curtain, StdThCurtainLogic logic) {
        super(curtain, logic);
        restrictKey = STS_CONSTRAINT + curtain.getId();
    }
    
    @Override
    public void init() {
        MapParams config = getLogic().getConfig();
        this.openSensitivity = config.getDouble(KEY_OPEN_SENS, 0.0d);
        this.closeSensitivity = config.getDouble(KEY_CLOSE_SENS, 0.0d);
        // With no config, the open side reacts from 15 degrees and the close side from 14.
        this.openTemp = config.getDouble(KEY_OPEN_TEMP, 15d);
        this.closeTemp = config.getDouble(KEY_CLOSE_TEMP, 14d);
        this.position1 = config.getInt(KEY_POS_1, 0);
        this.position2 = config.getInt(KEY_POS_2, 5);
        this.position3 = config.getInt(KEY_POS_3, 10);
        this.position4 = config.getInt(KEY_POS_4, 100);
        
        // ExecuteInterval defaults to 1 when not configured.
        this.execInterval = config.getInt("ExecuteInterval", 1);
        
        //保持時間
        //共通項目の保持時間設定
        int holdTime = config.getInt(KEY_HOLD_TIME, 5) * 60;
        //開閉別の保持時間設定
        this.openHoldTime = config.getInt(KEY_HOLD_TIME + "-1", -1) * 60;
        this.closeHoldTime = config.getInt(KEY_HOLD_TIME + "-2", -1) * 60;
        // An absent per-side key yields -1*60 = -60, which falls back to the common value. An
        // explicit 0 stays 0 and disables holding for that side.
        if(this.openHoldTime < 0) {
            this.openHoldTime = holdTime;
        }
        if(this.closeHoldTime < 0) {
            this.closeHoldTime = holdTime;
        }
        this.openHoldRemain = 0;
        this.closeHoldRemain = 0;
        
        this.prevCondition = null;
        this.preAlerted = false;
        this.preAlert = null;
        
        // Seeds the control value with the actual position, so the first execute compares against
        // the real state.
        super.initControlValue(getActuator().getPosition());
    }
    
    @Override
    public void execute(StdThCurtainCondition condition) throws Exception {
        StdThCurtainLogic logic = getLogic();
        CurtainActuator curtain = getActuator();
        ControlStatus status = logic.getStatus();
        //メイン側共用ステータスを取得
        ControlStatus mainStatus = logic.getMainLogic().getStatus();
        //アラートアクション有効時は保持せず、動作を変更
        mainStatus.remove(this.restrictKey);
        //現在(制御前)の位置
        int pos = curtain.getPosition();
        // nextPos starts at the current position, so when no rule fires the curtain is left where
        // it is.
        int nextPos = pos;
        //アラートアクションによる位置判定
        //前回と異なるアラートアクションの場合のみアクションログを記録
        boolean alertEnabled = false;
        // Only the first action that is matched, has position >= 0 and is TH-enabled sets the
        // position. Once alertEnabled is true, the inner test skips all later actions.
        for(CurtainAlertAction alertAction : getLogic().getMainLogic().getAlertActions()) {
            if(alertAction.isMatched() && alertAction.getPosition() >= 0) {
                if(!alertEnabled && alertAction.isThEnabled()) {
                    nextPos = alertAction.getPosition();
                    alertEnabled = true;
                    this.preAlerted = true;
                    // The restrict key is removed at the start of every cycle, so it exists only
                    // during cycles in which an alert drives this curtain.
                    mainStatus.setString(this.restrictKey, "AlertAction");
                    //ログ出力の前回判定
                    if(this.preAlert != null && this.preAlert == alertAction) {
                        // The same action as the last one logged skips the log entry, so a long
                        // alert produces a single log record.
                        continue;
                    }
                    //アクションログに記録
                    status.setString("CrtnActionType", "alert");
                    status.setInt("CrtnActionNo", alertAction.getNo());
                    status.setString("CrtnActionTarget", 
                            getActuator().getConfig().getString("ComponentName"));
                    status.setInt("CrtnActionValue", alertAction.getPosition());
                    this.preAlert = alertAction;
                    //ログ記録
                    logic.getMainLogic().log(status);
                }
            }
        }
        //温度による位置判定(保持時間ありの場合は1段階の調整で抜ける)
        decide:
        if(!alertEnabled) {
            SensorComponent tempSensor = logic.getTempSensor();
            // With no sensor or no value, the method returns before the apply step. The control
            // value stays unchanged and no hold time counts down.
            if (tempSensor != null && tempSensor.getValue() != null) {
                double temp = tempSensor.getValue().doubleValue();
                // Condition id 1 selects the open side. Any other id is treated as the close side.
                boolean timeSlotOpen = TIME_SLOT_OPEN == condition.getId();
                //保持時間残り
                int holdRemain = 0;
                if(timeSlotOpen) {
                    holdRemain = this.openHoldRemain;
                } else {
                    holdRemain = this.closeHoldRemain;
                }
                // While a hold is pending, the cycle returns without deciding or applying. The
                // countdown only advances when the action state is 0. Example: 300 remaining and
                // an interval of 60 take five such cycles.
                if(holdRemain > 0) {
                    LOGGER.debug("hold remain=" + holdRemain + "[sec]");
                    int actionState = curtain.getActionState();
                    if(actionState == 0) {
                        //時間を減らす
                        holdRemain -= this.execInterval;
                        if(timeSlotOpen) {
                            this.openHoldRemain = holdRemain;
                        } else {
                            this.closeHoldRemain = holdRemain;
                        }
                    }
                    return;
                }
                //時間依存型かどうか
                //開閉別の保持時間設定
                int holdTime = timeSlotOpen ? this.openHoldTime : this.closeHoldTime;
                // With holding on, each decision moves at most one band. Without holding, the
                // switch falls through every case.
                boolean holdTimeOn = holdTime > 0;
                //現在の位置の、次の調整位置を算出
                int step = 1;
                // Example with defaults position2=5, position3=10, ADJUST=3: pos 0 gives step 1,
                // pos 6 gives step 2, pos 12 gives step 3, pos 100 gives step 4.
                if(pos > this.position2 - ADJUST && pos <= this.position2 + ADJUST) {
                    step = 2;
                } else if(pos > this.position2 + ADJUST && pos <= this.position3 + ADJUST) {
                    step = 3;
                } else if(pos > this.position3 + ADJUST) {
                    step = 4;
                } else {
                    step = 1;
                }
                if(timeSlotOpen) {
                    //開側
                    if(this.preAlerted) {
                        //アラートアクション直後
                        if(temp >= this.openTemp + this.openSensitivity * 2.0d) {
                            //開閉位置4
                            nextPos = this.position4;
                        } else if(temp >= this.openTemp + this.openSensitivity) {
                            //開閉位置3
                            nextPos = this.position3;
                        } else if(temp >= this.openTemp) {
                            //開閉位置2
                            nextPos = this.position2;
                        } else {
                            //開閉位置1
                            nextPos = this.position1;
                        }
                        this.preAlerted = false;
                    } else {
                        // Starting at the current step, each case tests the next higher threshold,
                        // so the open side can only raise nextPos. Example with openTemp 15, sens
                        // 0, pos 0, temp 16: holding gives position2=5, not holding falls through
                        // to position4=100.
                        switch(step) {
                        case 1:
                            if(temp >= this.openTemp) {
                                //開閉位置2
                                nextPos = this.position2;
                            }
                            if(holdTimeOn) {
                                // Leaves the labeled block for the apply step even when the
                                // threshold was not met, so nextPos stays at pos and the later
                                // cases and final check are skipped.
                                break decide;
                            }
                        case 2:
                            if(temp >= this.openTemp + this.openSensitivity) {
                                //開閉位置3
                                nextPos = this.position3;
                            }
                            if(holdTimeOn) {
                                break decide;
                            }
                        case 3:
                            if(temp >= this.openTemp + this.openSensitivity * 2.0d) {
                                //開閉位置4
                                nextPos = this.position4;
                            }
                            if(holdTimeOn) {
                                break decide;
                            }
                        default:
                            break;
                        }
                        // Reached when not holding or from step 4 via default, and jumps to
                        // position4 once the top threshold is met.
                        if(temp >= this.openTemp + this.openSensitivity * 2.0d) {
                            //開閉位置4
                            nextPos = this.position4;
                        }
                    }
                } else {
                    //閉側
                    if(this.preAlerted) {
                        //アラートアクション直後
                        if(temp <= this.closeTemp - this.closeSensitivity * 2.0d) {
                            //開閉位置1
                            nextPos = this.position1;
                        } else if(temp <= this.closeTemp - this.closeSensitivity) {
                            //開閉位置2
                            nextPos = this.position2;
                        } else if(temp <= this.closeTemp) {
                            //開閉位置3
                            nextPos = this.position3;
                        } else {
                            //開閉位置4
                            nextPos = this.position4;
                        }
                        this.preAlerted = false;
                    } else {
                        // Mirrors the open side from step 4 downward, so the close side can only
                        // lower nextPos. Step 1 goes straight to the final position1 check.
                        switch(step) {
                        case 4:
                            if(temp <= this.closeTemp) {
                                //開閉位置3
                                nextPos = this.position3;
                            }
                            if(holdTimeOn) {
                                break decide;
                            }
                        case 3:
                            if(temp <= this.closeTemp - this.closeSensitivity) {
                                //開閉位置2
                                nextPos = this.position2;
                            }
                            if(holdTimeOn) {
                                break decide;
                            }
                        case 2:
                            if(temp <= this.closeTemp - this.closeSensitivity * 2.0d) {
                                //開閉位置1
                                nextPos = this.position1;
                            }
                            if(holdTimeOn) {
                                break decide;
                            }
                        default:
                            break;
                        }
                        if(temp <= this.closeTemp - this.closeSensitivity * 2.0d) {
                            //開閉位置1
                            nextPos = this.position1;
                        }
                    }
                }
            } else {
                return;
            }
        }
        // Cast to LsCurtainHandler so its interlock flag can gate whether this handler may move
        // the curtain.
        StdLsCurtainLogic lsLogic = getLogic().getMainLogic().getLsCurtainLogic();
        LsCurtainHandler lsHandler = (LsCurtainHandler)lsLogic.getHandler(curtain);
        //通常のカーテンの制御値を変更する
        if(lsHandler == null || lsHandler.isThInterlock()) {
            if(alertEnabled) {
                // The alert path always applies its position, because the control value is not
                // compared here.
                setControlValue(nextPos, true);
            } else {
                // Clearing preAlert means that a later return of the same alert action is logged
                // again.
                this.preAlert = null;
                // A heat-retention log entry is written only when the control value actually
                // changes.
                if(getControlValue() != nextPos) {
                    //アクションログに記録
                    status.setString("CrtnActionType", "heat-retention");
                    status.setInt("CrtnActionNo", condition.getId());
                    status.setString("CrtnActionTarget", 
                            getActuator().getConfig().getString("ComponentName"));
                    status.setInt("CrtnActionValue", nextPos);
                    //ログ記録
                    logic.getMainLogic().log(status);
                }
                setControlValue(nextPos);
            }
            //保持時間設定
            if(alertEnabled) {
                // An alert zeroes both countdowns, so temperature control acts on the first cycle
                // after the alert ends.
                this.openHoldRemain = 0;
                this.closeHoldRemain = 0;
            } else if(pos != nextPos) {
                // After a temperature-driven move, both sides restart their hold, whatever the
                // current slot. The test compares the real position pos, not the control value.
                this.openHoldRemain = this.openHoldTime;
                this.closeHoldRemain = this.closeHoldTime;
            }
        }
    }
}
