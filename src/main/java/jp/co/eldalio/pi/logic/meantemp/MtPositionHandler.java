/*
 * Supplies the position-actuator base handler with two values: the mean-temperature logic's vent
 * temperature shifted by this actuator's condition offset, and the actuator's sensitivity.
 */
package jp.co.eldalio.pi.logic.meantemp;

import jp.co.eldalio.pi.logic.AirTempPositionHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 平均気温制御のポジションハンドラ
 * 
 */
public class MtPositionHandler
		extends
		AirTempPositionHandlerBase<PositionActuator, MeanTempLogic, MeanTempCondition> {

	private static final Log LOGGER = LogFactory.getLog(MtPositionHandler.class);
	
	public MtPositionHandler(PositionActuator actuator, MeanTempLogic logic) {
		super(actuator, logic);
	}

	@Override
	protected Double getVentTemp(MeanTempCondition condition) {
		Double baseVentTemp = getLogic().getVentTemp();
		// Returns null rather than a target when the logic has no vent temperature.
		if (baseVentTemp == null) {
			return null;
		}
		PositionActuator actuator = getActuator();
		double offset = condition.getTempOffset(actuator.getId());
		// Example: vent 24.0 with offset 2.0 gives a target of 26.0.
		return baseVentTemp + offset;
	}

	@Override
	protected Double getSensitivity(MeanTempCondition condition) {
		PositionActuator actuator = getActuator();
		return condition.getSensitivity(actuator.getId());
	}
}
