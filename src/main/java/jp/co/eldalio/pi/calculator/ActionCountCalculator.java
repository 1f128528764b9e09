/*
 * Counts how many times a target component's value goes from off to on. Each calculate call
 * compares the target's current value with the value it saw in the previous call. The count is
 * saved as work data on stop, and on each call when periodic saving is enabled. On start it is
 * restored only if the saved time falls inside this component's current time slot.
 */
package jp.co.eldalio.pi.calculator;

import java.util.Date;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アクション回数を集計する。
 * 
 */
public class ActionCountCalculator extends CalculatorComponent {

    /** 集計対象セットアップID */
    public static final String KEY_CALC_TARGET_ID = "CalcTargetId";

    /** ワークデータID領域 */
    private static final String WORK_COUNT = "-COUNT";

    //////////////////////////////////////////////////
    // データメンバ

    /** 演算対象 */
    private IComponent target;

    /** 前回値(ON状態判定用) */
    private Number preState;

    /** カウント */
    private Number count;

    /** ワークデータID(集計回数) */
    private String workCountId;

    private static final Log LOGGER = LogFactory.getLog(ActionCountCalculator.class);

    //////////////////////////////////////////////////
    // コンストラクタ

    public ActionCountCalculator(Long id) {
        super(id);
        // デフォルト値
        MapParams config = getConfig();
        config.setString("CcmInfoName", "ActionCount");
        config.setString("CcmUnit", "cnt");
        config.setInt("CcmCast", 0);
        // A one-second default interval lets short ON pulses of the target be seen between two
        // calls.
        config.setInt("SensInterval", 1);
    }

    //////////////////////////////////////////////////
    // イベントリスナ

    @Override
    protected Number getResetValue() {
        return 0;
    }

    @Override
    protected void onStart() throws Exception {
        // IDをキーにワークデータの情報を取得する
        workCountId = getId() + KEY_CALC_TARGET_ID;
        WorkDataEntity work = WorkDao.getWorkData(workCountId);
        // 保存されていたワークデータの時間が現在の時間帯と合致する場合は値を引き継ぐ
        if (work != null && getTimeSlot() != null && getTimeSlot().isMatched(new Date(work.getTime()))) {
            count = work.getValue();
        } else {
            count = getResetValue();
        }

        MapParams conf = getConfig();
        // 演算対象の制御コンポーネントを初期化
        Long targetId = conf.getLongObj(KEY_CALC_TARGET_ID);
        // Cleared first so that, without a target ID, calculate returns the count unchanged.
        target = null;
        if (targetId != null) {
            target = SysRuntime.getNode().getComponent(targetId);
        }
        super.onStart();
    }

    @Override
    protected void onStop() throws Exception {
        // ワークテーブルの更新
        WorkDao.saveWorkData(workCountId, System.currentTimeMillis(), count);
        super.onStop();
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        count = getResetValue();
        WorkDao.deleteWorkData(workCountId);
    }

    @Override
    protected Number calculate() throws Exception {
        // Without a target, preState is not updated and nothing is saved.
        if (target != null) {
            Number val = target.getValue();

            // OFF→ONを判定できるかどうか
            if (preState != null && preState.intValue() != 0) {
                // 前回もONだったら何もしない
            } else if (val == null || val.intValue() < 1) {
                // 今も0以下だったら何もしない
            } else {
                // OFF→ONが検出された場合
                count = count == null ? 1 : count.intValue() + 1;
            }

            // Kept even when null, so a target that reports null and then 1 is counted as a new
            // transition.
            preState = val;

            // センサから定期保存を行う場合はワークテーブル更新
            if (isSaveEnabled()) {
                // Saving on every call as well keeps the count after an unclean stop that skips
                // onStop.
                WorkDao.saveWorkData(workCountId, System.currentTimeMillis(), count);
            }
        }
        return count;
    }

}
