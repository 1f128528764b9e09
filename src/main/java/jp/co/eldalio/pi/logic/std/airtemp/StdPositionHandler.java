/*
 * Feeds the position handler base class with the ventilation target from the condition's
 * calcTarget for this actuator, and a fixed sensitivity. The base class turns these into a window
 * or fan-speed position.
 */
package jp.co.eldalio.pi.logic.std.airtemp;

import java.util.Date;

import jp.co.eldalio.pi.logic.AirTempPositionHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 気温制御のポジションアクチュエータ(窓・換気扇速度)のハンドラ
 */
public class StdPositionHandler extends AirTempPositionHandlerBase<PositionActuator, StdAirTempLogic, StdAirTempCondition> {

    private static final Log LOGGER = LogFactory.getLog(StdPositionHandler.class);

    /** 許容差 */
    private double sensitivity;

    /**
     * コンストラクタ
     * @param actuator アクチュエータ
     * @param logic ロジック
     * @param sensitivity 許容値
     */
    public StdPositionHandler(PositionActuator actuator, StdAirTempLogic logic, double sensitivity) {
        super(actuator, logic);
        this.sensitivity = sensitivity;
    }

    @Override
    protected Double getVentTemp(StdAirTempCondition condition) {
        PositionActuator actuator = getActuator();
        // The target is computed for the moment of the call; an actuator without configured
        // temperatures yields NaN.
        return condition.calcTarget(actuator.getId(), new Date());
    }

    @Override
    protected Double getSensitivity(StdAirTempCondition condition) {
        // Sensitivity is set per actuator at construction and is the same for every condition.
        return sensitivity;
    }

}
