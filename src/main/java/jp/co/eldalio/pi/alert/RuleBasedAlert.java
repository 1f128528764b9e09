/*
 * Supplies the alert's start and end conditions from two RuleEvaluator instances, built from this
 * component's config in onInit with different name prefixes and an extra argument of 1 for the end
 * evaluator. The value defaults to 0 and resets to 0, which means the alert is off.
 */
package jp.co.eldalio.pi.alert;

import java.util.Date;

import jp.co.eldalio.pi.core.RuleEvaluator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleBasedAlert extends AlertComponent {

    /** ロガー */
    private static final Log LOGGER = LogFactory.getLog(AlertComponent.class);

    /** 開始条件の式リスト */
    private RuleEvaluator startRuleEvaluator;
    /** 終了条件の式リスト */
    private RuleEvaluator endRuleEvaluator;

    public RuleBasedAlert(Long id) {
        super(id);
    }

    //////////////////////////////////////////////////
    // イベントリスナ

    @Override
    protected void onInit() throws Exception {
        super.onInit();
        MapParams config = getConfig();
        // The base onInit runs first, so the config and time slot are in place before the
        // evaluators import them.
        startRuleEvaluator = new RuleEvaluator("ALERT-" + this.getId());
        startRuleEvaluator.setTimeSlot(getTimeSlot());
        startRuleEvaluator.importParams(config);
        endRuleEvaluator = new RuleEvaluator("ALERT-E-" + this.getId(), 1);
        endRuleEvaluator.setTimeSlot(getTimeSlot());
        endRuleEvaluator.importParams(config);
    }

    @Override
    protected Number getDefaultValue() {
        return 0;
    }

    @Override
    protected Number getResetValue() {
        return 0;
    }

    //////////////////////////////////////////////////
    // アラート判定処理

    @Override
    protected boolean checkAlertStart() throws Exception {
        // The start condition also needs at least one active rule, so an alert with no active
        // start rules never starts.
        return startRuleEvaluator.isMatched(new Date()) && startRuleEvaluator.getActiveCount() > 0;
    }

    @Override
    protected boolean checkAlertEnd() throws Exception {
        // An end rule set with no active rules counts as matched, so the alert is then never held
        // by the isOn branch of the base class.
        return endRuleEvaluator.isMatched(new Date()) || endRuleEvaluator.getActiveCount() == 0;
    }

    @Override
    public void reset() throws Exception {
        super.reset();
        // The evaluators are reset after the base reset has cleared the hold time and its work
        // data.
        startRuleEvaluator.reset();
        endRuleEvaluator.reset();
    }

}
