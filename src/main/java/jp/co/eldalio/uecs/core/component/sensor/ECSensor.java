/*
 * Electrical conductivity sensor that only presets dS/m units, cast 2 and a lower limit of 0.
 * Everything else is inherited.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 電気伝導度センサー。
 * 
 *
 */
public class ECSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public ECSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "dS/m");
		config.setString("CcmUnit", "dS m-1");
		config.setInt("CcmCast", 2);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
}
