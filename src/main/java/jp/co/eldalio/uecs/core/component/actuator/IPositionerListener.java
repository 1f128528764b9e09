package jp.co.eldalio.uecs.core.component.actuator;

/**
 * Receives -1, 0 or 1 on every updateState call, including calls where the state has not changed.
 */
public interface IPositionerListener extends IActuatorListener {
    /**
     * Positioner の state が変わった
     * @param state -1:down, 0:stopped. 1:up
     */
    void positionerStateUpdated(int state);
}
