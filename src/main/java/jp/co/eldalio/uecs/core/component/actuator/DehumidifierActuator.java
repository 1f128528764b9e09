/*
 * Switch actuator type adding nothing beyond forwarding its id.
 */
package jp.co.eldalio.uecs.core.component.actuator;

/**
 * 除湿器を表す。
 */
public class DehumidifierActuator extends SwitchActuator {
	
	public DehumidifierActuator(Long id) {
		super(id);
	}
}
