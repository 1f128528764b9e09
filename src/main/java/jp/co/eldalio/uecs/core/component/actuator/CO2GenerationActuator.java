/*
 * Switch actuator type that only forwards its id to SwitchActuator.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public class CO2GenerationActuator extends SwitchActuator {
	
	public CO2GenerationActuator(Long id) {
		super(id);
	}
}
