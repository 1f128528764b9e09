/*
 * Computes left operator right from the current values of two other components as a double, and
 * can convert the result to its absolute value. The two components are looked up in onStart from
 * their configured IDs. calculate returns null when either component is unset or either value is
 * null.
 */
package jp.co.eldalio.pi.calculator;

import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 四則演算を行う。
 * <p>
 * 左辺／右辺のソースはそれぞれコンポーネントとし、ID(セットアップID)を指定する。
 * 
 */
public class BasicOperationCalculator extends CalculatorComponent {

    /** 左辺のコンポーネントID */
    public static final String KEY_CALC_LEFT_ID = "CalcLeftId";

    /** 右辺のコンポーネントID */
    public static final String KEY_CALC_RIGHT_ID = "CalcRightId";

    /** 演算子 */
    public static final String KEY_CALC_OPERATION = "CalcOperation";

    /** 絶対値に変換するかどうか */
    public static final String KEY_CALC_ABS_MODE = "CalcAbsMode";

    //////////////////////////////////////////////////
    // データメンバ

    /** 左辺のコンポーネント */
    private IComponent leftTerm;
    /** 右辺のコンポーネント */
    private IComponent rightTerm;
    /** 演算子 */
    private String operation;
    /** 絶対値に変換するかどうか */
    private boolean absMode;

    //////////////////////////////////////////////////
    // コンストラクタ

    public BasicOperationCalculator(Long id) {
        super(id);
        // デフォルト値
        MapParams config = getConfig();
        config.setString("CcmInfoName", "BasicCalc");
    }

    //////////////////////////////////////////////////
    // イベントリスナ

    @Override
    protected void onStart() throws Exception {
        MapParams conf = getConfig();
        // 設定より読み込み
        Long leftId = conf.getLongObj(KEY_CALC_LEFT_ID);
        Long rightId = conf.getLongObj(KEY_CALC_RIGHT_ID);
        // When no operator is configured, values are added.
        operation = conf.getString(KEY_CALC_OPERATION, "+");
        absMode = conf.getBoolean(KEY_CALC_ABS_MODE, false);

        leftTerm = null;
        rightTerm = null;
        // Both IDs are required; if either is missing, neither component is looked up and every
        // result is null.
        if (leftId != null && rightId != null) {
            IUecsNode node = getNode();
            leftTerm = node.getComponent(leftId);
            rightTerm = node.getComponent(rightId);
        }
        super.onStart();
    }

    @Override
    protected Number calculate() {
        // 演算
        if (leftTerm != null && rightTerm != null) {
            Number lval = leftTerm.getValue();
            Number rval = rightTerm.getValue();

            if (lval == null || rval == null) {
                return null;
            }

            // An operator other than + - * / leaves the result at 0.0.
            double result = 0.0;
            if (operation.equals("+")) {
                result = lval.doubleValue() + rval.doubleValue();
            } else if (operation.equals("-")) {
                result = lval.doubleValue() - rval.doubleValue();
            } else if (operation.equals("*")) {
                result = lval.doubleValue() * rval.doubleValue();
            } else if (operation.equals("/")) {
                // Double division gives Infinity or NaN for a zero right value instead of throwing
                // an exception.
                result = lval.doubleValue() / rval.doubleValue();
            }
            // Example: left 3, right -5 with "+" gives -2, and with absMode on it gives 2.
            if (absMode) {
                // 絶対値
                result = Math.abs(result);
            }
            return result;
        }
        return null;
    }

}
