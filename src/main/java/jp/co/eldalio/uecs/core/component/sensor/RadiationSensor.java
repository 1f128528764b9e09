/*
 * Radiation sensor that presets its units, cast 2 and a lower limit of 0. Conversion, limit
 * handling and CCM publishing come from SensorComponent.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 放射エネルギーセンサー。
 * 
 *
 */
public class RadiationSensor extends SensorComponent {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public RadiationSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "kW/m3");
		config.setString("CcmUnit", "kW m-3");
		config.setInt("CcmCast", 2);
		config.setInt(KEY_LIMIT_MIN, 0);
	}
}
