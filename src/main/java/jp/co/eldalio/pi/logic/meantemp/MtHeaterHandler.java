/*
 * Switches a heater relay for the mean-temperature logic. The target is the condition's minimum
 * temperature, raised at night to the upper control's targetTempNight and capped by the maximum. A
 * hysteresis band of the actuator's sensitivity sits around that target.
 */
package jp.co.eldalio.pi.logic.meantemp;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ヒータ制御のためのハンドラー
 * 
 */
public class MtHeaterHandler extends
AirTempSwitchHandlerBase<SwitchActuator, MeanTempLogic, MeanTempCondition> {
	private static final Log LOGGER = LogFactory
		.getLog(MtHeaterHandler.class);

	/**
	 * 暖房
	 * 
	 * @param actuator
	 * @param logic
	 */
	public MtHeaterHandler(SwitchActuator actuator,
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

		// 目標温度の算定
		// 下限値
		double heatTemp = condition.getTempMin();
		// 夜間の場合は上位制御での目標温度を暖房最低温度として使用
		if (condition.getId() == MeanTempCondition.NIGHT_ID) {
			Double nightTemp = (Double) logic.getParams().get(
				"targetTempNight");
			if (nightTemp != null) {
				heatTemp = Math.max(heatTemp, nightTemp.doubleValue());
			}
		}
		double offset = condition.getTempOffset(getActuator().getId());
		// The offset is added after the cap, so it can move the target past TempMax. Example: min
		// 5, night 12, max 30 and offset -1 give max(5,12)=12, min(12,30)=12, target 11.
		heatTemp = Math.min(heatTemp, condition.getTempMax()) + offset;

		double senseTemp = temperature.doubleValue();
		double sensitivity = condition.getSensitivity(getActuator().getId());
		LOGGER
			.debug(String.format("id=%d, target_temp=%.1f",
				actuator.getId(), heatTemp));

		// 温度センサ値で判定
		// 目標温より感度分下回っているならヒータリレーをＯＮに
		// 目標温より感度分上回っているならヒータリレーをＯＦＦに
		if (senseTemp < heatTemp - sensitivity) {
			setControlValue(1);
		} else if (senseTemp > heatTemp + sensitivity) {
			setControlValue(0);
		}
	}
}
