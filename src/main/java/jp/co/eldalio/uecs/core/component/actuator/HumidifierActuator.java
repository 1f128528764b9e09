/*
 * Switch actuator type adding nothing beyond forwarding its id.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public class HumidifierActuator extends SwitchActuator {
	
	public HumidifierActuator(Long id) {
		super(id);
	}
}
