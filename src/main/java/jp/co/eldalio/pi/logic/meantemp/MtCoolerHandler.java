/*
 * Switches a cooler relay for the mean-temperature logic, using a hysteresis band around the
 * logic's vent temperature shifted by this actuator's offset.
 */
package jp.co.eldalio.pi.logic.meantemp;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 平均気温制御のための冷房ハンドラー
 * 
 */
public class MtCoolerHandler extends
AirTempSwitchHandlerBase<SwitchActuator, MeanTempLogic, MeanTempCondition> {
	private static final Log LOGGER = LogFactory
		.getLog(MtCoolerHandler.class);

	/**
	 * 冷房ハンドラ
	 * 
	 * @param actuator
	 * @param logic
	 */
	public MtCoolerHandler(SwitchActuator actuator,
		MeanTempLogic logic) {
		super(actuator, logic);
	}

	@Override
	protected void doExecuteSub(
		SwitchActuator actuator, MeanTempLogic logic,
		MeanTempCondition condition) throws Exception {

		// 温度
		Number temperature = logic.getTemperature();
		// Without a reading no control value is set.
		if (temperature == null) {
			return;
		}

		double offset = condition.getTempOffset(getActuator().getId());
		double ventTemp = logic.getVentTemp() + offset;
		double senseTemp = temperature.doubleValue();
		double sensitivity = condition.getSensitivity(getActuator().getId());
		LOGGER.debug(String.format("id=%d, target_temp=%.1f",
			actuator.getId(), ventTemp));

		// 温度センサ値で判定
		// 目標温度より感度分上回っているなら冷房リレーをＯＮに
		// 目標温度より感度分下回っているならリレーをＯＦＦに
		if (senseTemp > ventTemp + sensitivity) {
			setControlValue(1);
		} else if (senseTemp < ventTemp - sensitivity) {
			setControlValue(0);
		}
	}
}
