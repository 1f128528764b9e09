/*
 * Holds a target position and drives the component, which must implement IPositioner, to it while
 * its mode is active. onStart moves to the target and marks the action started; execute sends the
 * target again only while started and off target; onStop halts movement and clears the started
 * flag. The target should be set before onStart.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.behavior.IPositioner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FixedPositionAction extends ActuatorActionBase {
	private boolean started;
	private int targetPosition;
	
	private static final Log LOGGER =
		LogFactory.getLog(FixedPositionAction.class);
	
	@Override
	public void onStart(ActuatorComponent component) throws Exception {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("FIXED start. name=%s, value=%d", 
					component.getConfig().getString("ComponentName"),
					this.targetPosition));
		}
		// The cast throws ClassCastException for a component that does not implement IPositioner.
		IPositioner posAct = (IPositioner)component;
		posAct.setPosition(this.targetPosition);
		this.started = true;
	}
	
	@Override
	public void onStop(ActuatorComponent component) throws Exception {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("FIXED stop. name=%s", 
					component.getConfig().getString("ComponentName")));
		}
		IPositioner posAct = (IPositioner)component;
		posAct.stopPosition();
		this.started = false;
	}

	@Override
	public void execute(ActuatorComponent component) throws Exception {
		// For example, with target 50 and current position 30, setPosition(50) is sent; at 50
		// nothing is sent; before onStart nothing runs at all.
		if(this.started) {
			IPositioner posAct = (IPositioner)component;
			if(posAct.getPosition() != this.targetPosition) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("FIXED execute. name=%s, value=%d", 
							component.getConfig().getString("ComponentName"),
							this.targetPosition));
				}
				posAct.setPosition(this.targetPosition);
			}
		}
	}

	public int getPosition() {
		return targetPosition;
	}
	
	public void setPosition(int targetPosition) {
		this.targetPosition = targetPosition;
	}

}
