/*
 * Humidity deficit sensor whose value is computed from temperature and relative humidity. It is
 * preset to g/m3 and cast 1 with no minimum, so its range stays unbounded unless configured.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.HortCalculator;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 飽差センサー。
 * 
 *
 */
public class HumidityDeficitSensor extends SensorComponent implements ITHConverter {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public HumidityDeficitSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "g/m3");
		config.setString("CcmUnit", "g m-3");
		config.setInt("CcmCast", 1);
	}

	@Override
	public void convert(double temperature, double relativeHumidity) {
		// Passed through setValue, so the configured limit rule and detection method apply before
		// the value is published.
		Number humidityDeficit = HortCalculator.getHumidityDeficit(temperature, relativeHumidity);
		setValue(humidityDeficit);
	}
}
