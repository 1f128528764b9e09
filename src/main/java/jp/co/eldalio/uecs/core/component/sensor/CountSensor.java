/*
 * Pulse counter sensor that only presets its unit, cast 0 and a lower limit of 0, and leaves
 * CcmUnit unset.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * パルスカウンタセンサー。 
 * 
 *
 */
public class CountSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public CountSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "CNT");
		config.setInt("CcmCast", 0);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
}
