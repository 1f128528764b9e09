/*
 * Switches a heater on when the measured temperature is at or below the condition's target, and
 * off only once it rises above target plus sensitivity. In between, the value is left unchanged,
 * which gives hysteresis. For example, with a target of 15 and a sensitivity of 4, 14 °C switches
 * on, 17 °C keeps the current state, and 19.1 °C switches off.
 */
package jp.co.eldalio.pi.logic.std.airtemp;

import java.util.Date;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 気温制御のヒータースイッチアクチュエータのハンドラ
 *
 * <p>
 * 制御モードがオートの場合、目標値以下で作動し目標値に許容差を足した値より高くなると停止する。<br>
 * 例: 目標値:20℃、許容差:5℃の場合に20℃になったら作動し25℃を超えたら停止する。
 * </p>
 */
public class StdHeaterHandler extends AirTempSwitchHandlerBase<SwitchActuator, StdAirTempLogic, StdAirTempCondition> {

    private static final Log LOGGER = LogFactory.getLog(StdHeaterHandler.class);

    /** 許容差 */
    private final double sensitivity;

    /**
     * コンストラクタ
     * @param actuator アクチュエータ
     * @param logic ハンドラの動作元になる親ロジック
     * @param sensitivity 許容値
     */
    public StdHeaterHandler(SwitchActuator actuator, StdAirTempLogic logic, double sensitivity) {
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
        double heatTemp = condition.calcTarget(actuator.getId(), new Date());
        double senseTemp = temp.doubleValue();
        LOGGER.debug("id=" + actuator.getId() + ", target_temp=" + heatTemp);

        if (senseTemp <= heatTemp) {
            // 目標値以下なので加温してください
            setControlValue(1);
        } else if (senseTemp > heatTemp + sensitivity) {
            // 目標値より上なので加温しなくても良い
            setControlValue(0);
        }
    }

}
