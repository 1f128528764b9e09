/*
 * Sensor component that, on construction, sets its config Unit and CcmUnit to V and CcmCast to 1.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

public class VoltSensor extends SensorComponent {

	public VoltSensor(Long id) {
		super(id);
		MapParams config = getConfig();
		config.setString("Unit","V");
		config.setString("CcmUnit","V");
		config.setInt("CcmCast",1);
	}

}
