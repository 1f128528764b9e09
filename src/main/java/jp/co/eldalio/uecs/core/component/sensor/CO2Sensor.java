/*
 * CO2 sensor that only presets ppm units, cast 0 and a lower limit of 0. Conversion and publishing
 * are inherited.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 二酸化炭素センサー。 
 * 
 *
 */
public class CO2Sensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public CO2Sensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "ppm");
		config.setString("CcmUnit", "ppm");
		config.setInt("CcmCast", 0);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
}
