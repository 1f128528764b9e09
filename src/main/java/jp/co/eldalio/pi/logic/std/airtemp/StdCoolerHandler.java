/*
 * Switches a cooling-type actuator on when the measured temperature reaches the condition's
 * target, and off only once it falls below target minus sensitivity. In between, the value is left
 * unchanged, which gives hysteresis. For example, with a target of 25 and a sensitivity of 3, 26
 * °C switches on, 23 °C keeps the current state, and 21.9 °C switches off.
 */
package jp.co.eldalio.pi.logic.std.airtemp;

import java.util.Date;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 気温制御のスイッチアクチュエータのハンドラ
 * <p>
 * 制御モードがオートの場合、目標値以上で作動し目標値から許容差を引いた値より低くなると停止する。<br>
 * 例: 目標値:20℃、許容差:5℃の場合に20℃になったら作動し15℃を下回ったら停止する。
 * </p>
 */
public class StdCoolerHandler extends AirTempSwitchHandlerBase<SwitchActuator, StdAirTempLogic, StdAirTempCondition> {

    private static final Log LOGGER = LogFactory.getLog(StdHeaterHandler.class);

    /** 許容差 */
    private final double sensitivity;

    /**
     * コンストラクタ
     * @param actuator アクチュエータ
     * @param logic ハンドラの動作元になる親ロジック
     * @param sensitivity 許容値
     */
    public StdCoolerHandler(SwitchActuator actuator, StdAirTempLogic logic, double sensitivity) {
        super(actuator, logic);
        this.sensitivity = sensitivity;
    }

    @Override
    protected void doExecuteSub(SwitchActuator actuator, StdAirTempLogic logic, StdAirTempCondition condition) throws Exception {
        // 現在の気温を調べる
        Number temp = logic.getTemperature();
        // Without a reading, the actuator's value is left untouched for this cycle.
        if (temp == null) {
            return;
        }
        // A NaN target makes both comparisons false, so the value is left unchanged.
        double coolTemp = condition.calcTarget(actuator.getId(), new Date());
        double senseTemp = temp.doubleValue();
        LOGGER.debug("id=" + actuator.getId() + ", target_temp=" + coolTemp);

        if (senseTemp >= coolTemp) {
            // 目標値以上なので冷却してください
            setControlValue(1);
        } else if (senseTemp < coolTemp - sensitivity) {
            // 目標値より下なので冷却しなくても良い
            setControlValue(0);
        }
    }

}
