/*
 * Base class that ties one actuator to one control logic and tracks the control value last applied
 * to that actuator. The value is kept in the logic's status under "CTRL-" plus the actuator id, so
 * a new handler resumes from the stored value, or from 0 if none is stored. setControlValue()
 * updates the field and the status entry, then passes the value to the logic's operate().
 * Subclasses provide init() and execute(condition).
 */
package jp.co.eldalio.pi.logic;

import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ActuatorHandlerBase<T extends ActuatorComponent, U extends ComplexLogic<?>, V extends ComplexLogicCondition> {
	private static final String STS_CTRL_VAL = "CTRL-";
	private T actuator;
	private U logic;
	private int controlValue;
	
	private final static Log LOGGER = LogFactory.getLog(ActuatorHandlerBase.class);
	
	/**
	 * init() is called from this constructor, so a subclass's init() runs before that subclass's
	 * constructor body and field initializers.
	 */
	public ActuatorHandlerBase(T actuator, U logic) {
		this.logic = logic;
		this.actuator = actuator;
		this.controlValue = logic.getStatus().getInt(STS_CTRL_VAL + actuator.getId(), 0);
		this.init();
	}
	abstract public void init();
	abstract public void execute(V condition) throws Exception;
	
	public U getLogic() {
		return logic;
	}
	
	public T getActuator() {
		return actuator;
	}

	/**
	 * Matching is by actuator id alone; false whenever either side is null.
	 */
	public boolean isHandler(ActuatorComponent actuator) {
		if (this.actuator == null || actuator == null) {
			return false;
		}
		else {
			return this.actuator.getId().equals(actuator.getId());
		}
	}
	
	public int getControlValue() {
		return controlValue;
	}

	public void setControlValue(int controlValue) {
		setControlValue(controlValue, false);
	}
	
	/**
	 * The logic must actually be a ControlLogic, or the cast throws ClassCastException; the status
	 * is written before operate(), so the stored value changes even if operate() then throws.
	 */
	public void setControlValue(int controlValue, boolean now) {
		this.controlValue = controlValue;
		ControlLogic logic = (ControlLogic) this.getLogic();
		logic.getStatus().setInt(STS_CTRL_VAL + actuator.getId(), controlValue);
		logic.operate(this.actuator, controlValue, now);
	}
	
	/**
	 * Sets only the field: nothing is written to the status and operate() is not called.
	 */
	protected void initControlValue(int controlValue) {
		this.controlValue = controlValue;
	}
}
