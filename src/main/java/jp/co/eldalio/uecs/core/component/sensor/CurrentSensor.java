/*
 * Current sensor that presets amperes and cast 1 but sets no limits, so the range stays unbounded
 * unless configured.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 電流センサー。
 * 
 *
 */
public class CurrentSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public CurrentSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "A");
		config.setString("CcmUnit", "A");
		config.setInt("CcmCast", 1);
	}
}
