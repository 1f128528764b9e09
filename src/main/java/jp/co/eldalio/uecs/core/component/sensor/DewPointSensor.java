/*
 * Dew point sensor whose value is computed from temperature and relative humidity. It is preset to
 * Celsius, cast 1 and a minimum of -273.15.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.HortCalculator;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 露点センサー。
 * 
 *
 */
public class DewPointSensor extends SensorComponent implements ITHConverter{

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public DewPointSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "℃");
		config.setString("CcmUnit", "C");
		config.setInt("CcmCast", 1);
		config.setFloat(KEY_LIMIT_MIN, -273.15f);
	}
	
	@Override
	public void convert(double temperature, double relativeHumidity) {
		// Published through setValue, so limits and detection settings apply. Under the default
		// rule NONE nothing is clamped.
		Number dp = HortCalculator.getDewPoint(temperature, relativeHumidity);
		setValue(dp);
	}
}
