/*
 * Sensor component whose constructor sets config Unit to %RH, CcmUnit to %, CcmCast to 0, and
 * bounds Min 0 and Max 100.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

public class WetDryBulbSensor extends SensorComponent {

	public WetDryBulbSensor(Long id) {
		super(id);
		MapParams config = getConfig();
		config.setString("Unit", "%RH");
		config.setString("CcmUnit","%");
		config.setInt("CcmCast",0);
		config.setInt("Min",0);
		config.setInt("Max",100);
	}

}
