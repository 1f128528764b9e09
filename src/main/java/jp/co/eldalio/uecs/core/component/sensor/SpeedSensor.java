/*
 * Speed sensor that presets m/s as its unit, cast 0 and a lower limit of 0. All processing is
 * inherited from SensorComponent.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 速度センサー。 
 * 
 *
 */
public class SpeedSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public SpeedSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "m/s");
		config.setString("CcmUnit", "m -1");
		config.setInt("CcmCast", 0);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
}
