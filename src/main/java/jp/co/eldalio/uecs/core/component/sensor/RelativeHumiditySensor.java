/*
 * Relative humidity sensor with a range of 0 to 100 and cast 0. LimitOverRule must be ROUND,
 * IGNORE or NULL for readings outside that range to be acted on, since the default NONE lets them
 * through.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 相対湿度センサー。
 * 
 *
 */
public class RelativeHumiditySensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public RelativeHumiditySensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "%RH");
		config.setString("CcmUnit", "%");
		config.setInt("CcmCast", 0);
		config.setInt(KEY_LIMIT_MIN, 0);
		config.setInt(KEY_LIMIT_MAX, 100);
	}
}
