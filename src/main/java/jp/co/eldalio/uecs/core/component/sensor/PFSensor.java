/*
 * pF sensor that only presets its unit, cast 1 and a lower limit of 0, and leaves CcmUnit unset.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * pFセンサー。
 * 
 *
 */
public class PFSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public PFSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "pF");
		config.setInt("CcmCast", 1);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
}
