/*
 * Wires a switching actuator to data ports named in its parameters. onInit resolves the input port
 * and, when found, installs a SwitchInterlockAction under Interlock mode so the port drives the
 * switch. It also resolves two output ports. switcherStateChanged then copies the switch state to
 * whichever output ports resolved.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.ISwicherListener;
import jp.co.eldalio.uecs.core.util.MapParams;

public class SwitcherListener extends ActuatorListener implements ISwicherListener {

    public static final String KEY_INPUT= "Input";
    public static final String KEY_OUTPUT = "Output";
    public static final String KEY_OUTPUT_SHUTTER = "OutputShutter";

    private IDataPort outputPort;
    private IDataPort outputShutterPort;

    @Override
    protected void onInit(ActuatorComponent actuator, MapParams portParams) throws Exception {

        // アクチュエータの連動設定を行う
        IDataPort inputPort = this.getDataPort(portParams.getString(KEY_INPUT));
        // With no resolvable input port no interlock action is installed, and the actuator keeps
        // its other modes.
        if(inputPort != null) {
            actuator.setAction(ActionMode.Interlock, new SwitchInterlockAction(inputPort));
        }

        // リスナの設定を行う
        this.outputPort = this.getDataPort(portParams.getString(KEY_OUTPUT));
        this.outputShutterPort = this.getDataPort(portParams.getString(KEY_OUTPUT_SHUTTER));
    }

    @Override
    public void switcherStateChanged(int state) {

        // State 1 writes 1; any other state writes 0. Ports that failed to resolve stay null and
        // are skipped.
        if(outputPort != null) {
            if(state == 1) {
                outputPort.setValue(1);
            } else {
                outputPort.setValue(0);
            }
        }

        if(outputShutterPort != null) {
            if(state == 1) {
                outputShutterPort.setValue(1);
            } else {
                outputShutterPort.setValue(0);
            }
        }
    }
}
