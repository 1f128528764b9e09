/*
 * Sensor component that, on construction, sets its config Unit and CcmUnit to W and CcmCast to 1.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

public class WattSensor extends SensorComponent {

	public WattSensor(Long id) {
		super(id);
		MapParams config = getConfig();
		config.setString("Unit","W");
		config.setString("CcmUnit","W");
		config.setInt("CcmCast",1);
	}

}
