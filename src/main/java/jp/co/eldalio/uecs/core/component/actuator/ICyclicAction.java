/*
 * Action that also reports the interval of its repeating cycle.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public interface ICyclicAction extends IActuatorAction {

	/**
	 * サイクルの周期を返す。
	 */
	public long getInterval();
}
