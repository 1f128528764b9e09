/*
 * Absolute humidity sensor whose value is computed from a temperature and relative humidity pair.
 * It is preset to g/m3, cast 1 and a minimum of 0.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.HortCalculator;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 絶対湿度センサー。
 * 
 */
public class AbsoluteHumiditySensor extends SensorComponent implements ITHConverter {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public AbsoluteHumiditySensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "g/m3");
		config.setString("CcmUnit", "g m-3");
		config.setInt("CcmCast", 1);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
	
	@Override
	public void convert(double temperature, double relativeHumidity) {
		// setValue runs the result through the inherited conversion, limit rule and CCM
		// publishing.
		Number absHumidity = HortCalculator.getAbsoluteHumidity(temperature, relativeHumidity);
		setValue(absHumidity);
	}
}
