/*
 * Builds PublishJudger instances from a rule on the absolute difference between the new and the
 * previous value.
 */
package jp.co.eldalio.pi.device.mqtt;

/**
 * 利用可能なPublishJudgerを提供します。
 */
public class PublishJudgers {

    private interface DiffEvaluator {
        boolean eval(double diff);
    }

    public static PublishJudger notEq() {
        return evalDiff(diff -> diff != 0);
    }

    /**
     * 2値の差がvalue以上ならPublishするPublishJudgerを返します。
     * 
     * @return PublishJudger
     */
    public static PublishJudger diffGe(final double value) {
        return evalDiff(diff -> {
            return diff >= value;
        });
    }

    /**
     * A null new value never publishes and a null old value always does; otherwise both are
     * compared as doubles, so now 19.5 and old 20 give diff 0.5 for either rule.
     */
    private static PublishJudger evalDiff(final DiffEvaluator evaluator) {
        return (now, old) -> {
            if (now == null) {
                return false;
            }
            if (old == null) {
                return true;
            }
            double nowValue = now.doubleValue();
            double oldValue = old.doubleValue();
            double diff = Math.abs(nowValue - oldValue);
            return evaluator.eval(diff);
        };
    }
}
