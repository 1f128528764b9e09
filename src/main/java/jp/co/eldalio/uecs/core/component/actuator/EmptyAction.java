/*
 * Action whose start, stop and execute hooks do nothing, so a mode can be registered that leaves
 * the actuator untouched.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public class EmptyAction extends ActuatorActionBase {

	@Override
	public void onStart(ActuatorComponent component) throws Exception {
	}

	@Override
	public void onStop(ActuatorComponent component) throws Exception {
	}

	@Override
	public void execute(ActuatorComponent component) throws Exception {
	}
	
}
