/*
 * Binds an actuator component to the data ports named in its port parameters. onInit resolves the
 * ports and installs a PositionInterlockAction as the Interlock action when both inputs exist. It
 * also keeps four output ports, and any of them may be missing. Positioner state changes then
 * drive the open and close outputs. Component value changes are copied to the analog output and
 * turned into an on/off shutter output.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.IPositionerListener;
import jp.co.eldalio.uecs.core.util.MapParams;

public class PositionerListener extends ActuatorListener implements IPositionerListener {

	public static final String KEY_INPUT_OPEN = "InputOpen";
	
	public static final String KEY_INPUT_CLOSE = "InputClose";
	
	public static final String KEY_OUTPUT_OPEN = "OutputOpen";
	
	public static final String KEY_OUTPUT_CLOSE = "OutputClose";
	
	public static final String KEY_OUTPUT_ANALOG = "OutputAnalog";
	
	public static final String KEY_OUTPUT_SHUTTER = "OutputShutter";
	
	private IDataPort outputOpenPort;
	
	private IDataPort outputClosePort;
	
	private IDataPort outputAnalogPort;
	
	private IDataPort outputShutterPort;
	
	private int OFF = 0;
	
	private int ON = 1;

	@Override
	protected void onInit(ActuatorComponent actuator, MapParams portParams) throws Exception {
		IDataPort inputOpen = getDataPort(portParams.getString(KEY_INPUT_OPEN));
		IDataPort inputClose = getDataPort(portParams.getString(KEY_INPUT_CLOSE));
		// If only one of the two inputs is configured, no interlock action is installed.
		if (inputOpen != null && inputClose != null) {
			actuator.setAction(ActionMode.Interlock, new PositionInterlockAction(inputOpen, inputClose));
		}
		this.outputAnalogPort = getDataPort(portParams.getString(KEY_OUTPUT_ANALOG));
		this.outputOpenPort = getDataPort(portParams.getString(KEY_OUTPUT_OPEN));
		this.outputClosePort = getDataPort(portParams.getString(KEY_OUTPUT_CLOSE));
		this.outputShutterPort = getDataPort(portParams.getString(KEY_OUTPUT_SHUTTER));
	}

	@Override
	public void positionerStateUpdated(int state) {
		// Each moving case turns the opposite output OFF before raising its own, so this method
		// never leaves open and close both ON. A state other than -1, 0 or 1 changes nothing.
		switch (state) {
		case -1: // closing
			if (this.outputOpenPort != null) {
				this.outputOpenPort.setValue(OFF);
			}
			if (this.outputClosePort != null) {
				this.outputClosePort.setValue(ON);
			}
			break;
		case 0: // stopped
			if (this.outputClosePort != null) {
				this.outputClosePort.setValue(OFF);
			}
			if (this.outputOpenPort != null) {
				this.outputOpenPort.setValue(OFF);
			}
			// Only the stopped state passes the actuator to ComponentLogger.
			ComponentLogger.log(this.actuator);
			break;
		case 1: // opening
			if (this.outputClosePort != null) {
				this.outputClosePort.setValue(OFF);
			}
			if (this.outputOpenPort != null) {
				this.outputOpenPort.setValue(ON);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void componentValueUpdated(IComponent component) {
		if (this.outputAnalogPort != null && component.getValue() != null) {
			this.outputAnalogPort.setValue(component.getValue());
		}
		
		if (this.outputShutterPort != null) {
			// The shutter is ON for any value whose int part is above zero. For example 0.5
			// truncates to 0 and gives OFF, and a null value also gives OFF.
			if (component.getValue() != null && component.getValue().intValue() > 0) {
				this.outputShutterPort.setValue(ON);
			} else {
				this.outputShutterPort.setValue(OFF);
			}
		}
		
		// The parent's handling runs after both outputs are written.
		super.componentValueUpdated(component);
	}

}
