/*
 * Switch actuator type that only passes its id to SwitchActuator.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public class CoolerActuator extends SwitchActuator {
	
	public CoolerActuator(Long id) {
		super(id);
	}
}
