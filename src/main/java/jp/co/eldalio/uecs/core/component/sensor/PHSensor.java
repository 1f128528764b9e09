/*
 * pH sensor that presets cast 1 and a range of 0 to 14. Under the default rule NONE, readings
 * outside that range still pass through.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * pHセンサー。
 * 
 *
 */
public class PHSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public PHSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "pH");
		config.setInt("CcmCast", 1);
		config.setInt(KEY_LIMIT_MIN, 0);
		config.setInt(KEY_LIMIT_MAX, 14);
	}
}
