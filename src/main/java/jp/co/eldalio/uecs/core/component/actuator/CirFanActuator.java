/*
 * Switch actuator type adding nothing beyond forwarding its id.
 */
package jp.co.eldalio.uecs.core.component.actuator;

/**
 * 循環扇を表す。
 */
public class CirFanActuator extends SwitchActuator {
	
	public CirFanActuator(Long id) {
		super(id);
	}
}
