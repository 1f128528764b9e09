/*
 * Drives a position actuator from two input ports while in interlock mode. Whenever either port
 * reports new data, the actuator moves up if the open input reads 1, moves down if the close input
 * reads 1, and stops otherwise. onStart must run first: it checks that the actuator is a
 * PositionActuator, stores it, registers this object on both ports and stops the actuator before
 * the first evaluation. onStop stops the actuator and unregisters from both ports.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorActionBase;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PositionInterlockAction extends ActuatorActionBase implements IDataPortListener {
	
	private static final Log LOGGER = LogFactory.getLog(PositionInterlockAction.class);

	private PositionActuator positioningActuator;
	
	private IDataPort inputOpen;
	
	private IDataPort inputClose;
	
	public PositionInterlockAction(IDataPort inputOpen, IDataPort inputClose) {
		this.inputOpen = inputOpen;
		this.inputClose = inputClose;
	}
	
	@Override
	public synchronized void execute(ActuatorComponent actuator) throws Exception {
		// Open takes priority, so if both inputs read 1 only upPosition runs. A null port or a
		// null value counts as not 1.
		if (inputOpen != null && inputOpen.getValue() != null && inputOpen.getValue().intValue() == 1) {
			LOGGER.debug("up");
			positioningActuator.upPosition();
		} else if (inputClose != null && inputClose.getValue() != null && inputClose.getValue().intValue() == 1) {
			LOGGER.debug("down");
			positioningActuator.downPosition();
		} else {
			LOGGER.debug("stop");
			positioningActuator.stopPosition();
		}
	}

	@Override
	public void onStart(ActuatorComponent actuator) throws Exception {
		LOGGER.debug("start");
		if(!(actuator instanceof PositionActuator)){
			throw new IllegalArgumentException("invalid actuator = "+actuator.getClass().getName());
		}
		this.inputOpen.addListener(this);
		this.inputClose.addListener(this);
		this.positioningActuator = (PositionActuator)actuator;
		this.positioningActuator.stopPosition();
		this.execute(actuator);
	}

	@Override
	public void onStop(ActuatorComponent actuator) throws Exception {
		LOGGER.debug("stop");
		this.positioningActuator.stopPosition();
		this.inputOpen.removeListener(this);
		this.inputClose.removeListener(this);
	}

	@Override
	public void portDataUpdated(IDataPort port) {
		try {
			// Exceptions are logged and reported on the actuator instead of being thrown back to
			// the port.
			this.execute(this.positioningActuator);
		} catch (Exception e) {
			LOGGER.error("process faild.", e);
			this.positioningActuator.notifyException(e);
		};
	}
}
