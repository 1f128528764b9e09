/*
 * Counts how long a set of rule conditions holds by adding SensInterval seconds on each calculate
 * call while the rules match. The count is capped at Integer.MAX_VALUE and stored in the work data
 * area under the component ID plus "-ITG_TIME". onInit builds the rule evaluator from this
 * component's own config. onStart restores the saved count and reads the interval, and onStop
 * saves the count. With ResetType RULES_MISMATCHED, a non-matching evaluation whose active and
 * evaluated condition counts are equal and non-zero resets the count to 0.
 */
package jp.co.eldalio.pi.calculator;

import java.util.Date;

import jp.co.eldalio.pi.core.RuleEvaluator;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 積算時間計算コンポーネント。ルール条件を満たす間、計測間隔を積算します。
 *
 */
public class IntegrationTimeCalculator extends CalculatorComponent {
    private static final Log LOGGER = LogFactory.getLog(IntegrationTimeCalculator.class);
    // ワークエリアの登録用インデックス
    private static final String WORK_ITG_TIME = "-ITG_TIME";
    // リセットタイプ：動作条件がマッチしなかった時
    private static final String RULES_MISMATCHED = "RULES_MISMATCHED";

    /** ルール評価 */
    private RuleEvaluator ruleEvaluator;
    /** 積算間隔 */
    private int interval;
    /** ルールの不一致チェックによる自動リセット */
    private boolean ruleMismachedCheck;
    /** ワーク積算時間登録ID */
    private String workItgId;

    /** 積算値 */
    private Number integTime;

    /**
     * コンストラクタ
     *
     * @param id コンポーネントID
     */
    public IntegrationTimeCalculator(Long id) {
        super(id);

        MapParams config = getConfig();
        config.setString("CcmInfoName", "IntegTime");
        config.setString("CcmUnit", "s");
        config.setInt("CcmCast", 0);
        config.setInt("SensInterval", 1);
        config.setString("Unit", "s");
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();

        MapParams config = getConfig();

        //  条件の記述を取得、ルール評価用クラスに設定
        this.ruleEvaluator = new RuleEvaluator("CALC-" + getId());
        this.ruleEvaluator.setTimeSlot(getTimeSlot());
        this.ruleEvaluator.importParams(config);

        // A missing ResetType defaults to an empty string, which leaves automatic reset off.
        ruleMismachedCheck = RULES_MISMATCHED.equals(config.getString("ResetType", ""));
    }

    @Override
    protected Number getResetValue() {
        return 0;
    }

    @Override
    protected void onStart() throws Exception {
        this.workItgId = getId() + WORK_ITG_TIME;

        WorkDataEntity work = WorkDao.getWorkData(this.workItgId);
        if (work != null) {
            // A restored value may be any Number; the arithmetic in calculate works on its
            // intValue.
            this.integTime = work.getValue();
        }

        // The interval is added once per calculate call, not measured from elapsed time.
        this.interval = getConfig().getInt("SensInterval");

        super.onStart();
    }

    @Override
    protected void onStop() throws Exception {
        WorkDao.saveWorkData(this.workItgId, System.currentTimeMillis(), this.integTime);

        super.onStop();
    }

    @Override
    protected Number calculate() throws Exception {
        Date dt = new Date();
        if (ruleEvaluator.isMatched(dt)) {
            // 動作条件が存在した場合のみカウントする
            if (ruleEvaluator.getActiveCount() > 0) {
                // 初回のカウントは 0 から開始し、計測間隔を積算する
                if (this.integTime == null) {
                    // The first counted call yields one interval rather than 0.
                    this.integTime = this.interval;
                } else if (Integer.MAX_VALUE - this.integTime.intValue() <= this.interval){
                    this.integTime = Integer.MAX_VALUE;
                } else {
                    this.integTime = this.integTime.intValue() + this.interval;
                }
            }
        } else if (ruleMismachedCheck &&
            ruleEvaluator.getActiveCount() > 0 &&
            ruleEvaluator.getActiveCount() == ruleEvaluator.getEvaluatedCount()) {

            // reset clears the evaluator's state as well as setting the count to 0, and the save
            // below then stores that 0.
            reset();
        }

        // The count is saved after either branch, so an automatic reset also reaches storage when
        // saving is enabled.
        if (isSaveEnabled()) {
            // 積算値をデータベースに保存
            WorkDao.saveWorkData(this.workItgId, System.currentTimeMillis(), this.integTime);
        }

        return this.integTime;
    }

    @Override
    public void reset() throws Exception {
        super.reset();

        ruleEvaluator.reset();
        this.integTime = getResetValue();
    }
}
