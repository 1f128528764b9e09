/*
 * Sensor component whose constructor sets config Unit to %WC, CcmUnit to %, CcmCast to 0, and
 * bounds Min 0 and Max 100.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

public class WaterContentSensor extends SensorComponent {

	public WaterContentSensor(Long id) {
		super(id);
		MapParams config = getConfig();
		config.setString("Unit","%WC");
		config.setString("CcmUnit","%");
		config.setInt("CcmCast",0);
		config.setInt("Min",0);
		config.setInt("Max",100);
	}

}
