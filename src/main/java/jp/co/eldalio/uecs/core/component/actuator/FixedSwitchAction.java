/*
 * Puts the component, which must implement ISwitcher, into a fixed state on start, on stop and on
 * every execute, so each call asserts that state again.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.behavior.ISwitcher;

/** スイッチアクチュエータの固定ON/OFF動作を定義する。 */
public class FixedSwitchAction extends ActuatorActionBase {
	/** ON:1,OFF:0 **/
	private Number value;
	
	@Override
	public void onStart(ActuatorComponent component) throws Exception {
		switchValue(component);
	}

	@Override
	public void onStop(ActuatorComponent component) throws Exception {
		switchValue(component);
	}
	
	@Override
	public void execute(ActuatorComponent component) throws Exception {
		switchValue(component);
	}

	private void switchValue(ActuatorComponent component) throws Exception {
		ISwitcher swt = (ISwitcher)component;
		// Only a value whose intValue is 1 turns the switch on: null, 0, 2 and 0.5 turn it off,
		// while 1.9 truncates to 1 and turns it on.
		if(this.value != null && this.value.intValue() == 1) {
			swt.on();
		} else {
			swt.off();
		}
	}
	
	public Number getValue() {
		return value;
	}
	
	public void setValue(Number value) {
		this.value = value;
	}

}
