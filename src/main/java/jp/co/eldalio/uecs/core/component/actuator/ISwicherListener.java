/*
 * Callback through which a switch actuator reports each new non-null value as an integer.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public interface ISwicherListener extends IActuatorListener {
    void switcherStateChanged(int state);
}
