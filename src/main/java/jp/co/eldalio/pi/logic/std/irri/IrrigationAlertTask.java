/*
 * Carries one numbered alert-triggered irrigation entry on top of IrrigationTask. init reads its
 * settings from keys suffixed with "-" plus the task number. isMatched reads a component on the
 * runtime node to decide whether the alert currently applies. The active flag is stored only for
 * callers.
 */
package jp.co.eldalio.pi.logic.std.irri;

import java.io.Serializable;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

public class IrrigationAlertTask extends IrrigationTask implements Serializable {

    public static final String KEY_ALERT_ID = "AlertId";
    public static final String KEY_ALERT_ACTION = "AlertAction";
    public static final String KEY_ALERT_SEQ_ID = "AlertSeqId";
    public static final String KEY_ALERT_IRRI_TIME = "AlertIrriTime";
    public static final String KEY_ALERT_IRRI_RATE = "AlertIrriRate";
    public static final String KEY_ALERT_WAIT_INTERVAL = "AlertWaitInterval";
    
    /**
     * 警報アクション種別(開始)
     */
    public static final String IRRI_ALERT_START = "IRRI_ALERT_START";
    
    /**
     * 警報アクション種別(停止)
     */
    public static final String IRRI_ALERT_STOP = "IRRI_ALERT_STOP";
    
    /**
     * 警報コンポーネントID
     */
    private Long alertComponentId;
    
    /**
     * 警報時のSeqId
     */
    private int alertSeqId;
    
    /**
     * 実行中フラグ
     */
    private boolean active;



    public IrrigationAlertTask(int no, StdIrrigationLogic logic) {
        super(no, logic);
    }
    
    /**
     * Example: task 2 reads AlertAction-2 and AlertId-2. A missing action key returns false and
     * leaves every field unset. A missing rate defaults to 100 and a missing wait to 0.
     */
    public boolean init(MapParams params) {
        String idx = "-" + getNo();
        if(params.getString(KEY_ALERT_ACTION + idx) == null) {
            //警報アクション未定義時は初期化なし
            return false;
        }
        this.alertComponentId = params.getLong(KEY_ALERT_ID + idx, -1L);
        this.alertSeqId = params.getInt(KEY_ALERT_SEQ_ID + idx, -1);
        setTaskType(params.getString(KEY_ALERT_ACTION + idx, IRRI_ALERT_STOP));
        setIrriRate(params.getInt(KEY_ALERT_IRRI_RATE + idx, 100));
        setWaitTime(params.getInt(KEY_ALERT_WAIT_INTERVAL + idx, 0));
        return true;
    }

    public int getAlertSeqId() {
        return alertSeqId;
    }

    //警報コンポーネントの値が正の場合に一致と判定
    public boolean isMatched() {
        // An unset id defaults to -1 and is looked up like any other id. A null component means
        // not matched.
        IComponent comp = SysRuntime.getNode().getComponent(this.alertComponentId);
        if ( comp == null ) {
            return false;
        }
        Number v = comp.getValue();
        // intValue truncates, so a value of 0.7 becomes 0 and does not match. Only values of 1 or
        // more match.
        if ( v == null || v.intValue() <= 0 ) {
            return false;
        }
        return true;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only stored here; nothing in this class reads it.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

}
