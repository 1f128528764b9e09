/*
 * Drives a switch actuator from an input data port. onStart binds the actuator, registers for port
 * updates and applies the current value once. Each later update runs execute again until onStop
 * unregisters. onStart must run first, because execute and portDataUpdated rely on the actuator it
 * stores.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorActionBase;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;

public class SwitchInterlockAction extends ActuatorActionBase implements IDataPortListener {

    private SwitchActuator switchActuator;
    private IDataPort inputPort;

    public SwitchInterlockAction(IDataPort inputPort) {
        this.inputPort = inputPort;
    }


    @Override
    public synchronized void execute(ActuatorComponent actuator) throws Exception {

        if (inputPort != null && switchActuator != null && inputPort.getValue() != null) {

            // Only the value 1 switches on; any other value, including 0 or 2, switches off. A
            // null value leaves the actuator unchanged.
            if(inputPort.getValue().intValue() == 1) {
                switchActuator.on();
            } else {
                switchActuator.off();
            }
        }
    }

    @Override
    public void onStart(ActuatorComponent actuator) throws Exception {
        if(!(actuator instanceof SwitchActuator)) throw new IllegalArgumentException("invalid actuator = " + actuator.getClass().getName());
        switchActuator = (SwitchActuator)actuator;

        // The listener is registered before the first execute, so the actuator starts out matching
        // the port.
        inputPort.addListener(this);
        // set default.
        execute(actuator);
    }

    @Override
    public void onStop(ActuatorComponent actuator) throws Exception {
        inputPort.removeListener(this);
    }

    @Override
    public void portDataUpdated(IDataPort port) {
        try {
            execute(switchActuator);
        } catch(Exception e) {
            // Errors from a port-driven update are reported through the actuator rather than
            // thrown into the port's caller.
            switchActuator.notifyException(e);
        }
    }
}
