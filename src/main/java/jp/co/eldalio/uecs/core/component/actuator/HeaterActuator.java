/*
 * Switch actuator type that only forwards its id to SwitchActuator.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public class HeaterActuator extends SwitchActuator {
	
	public HeaterActuator(Long id) {
		super(id);
	}
}
