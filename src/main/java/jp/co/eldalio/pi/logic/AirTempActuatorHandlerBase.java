/*
 * Adds a shared execute() to actuator handlers driven by outside-air-temperature logic. Each run
 * resets the action-constraint status to "Normal" and delegates the real decision to doExecute().
 * It then writes the actuator id and the new value to the status, and logs the status, only when
 * the control value changed.
 */
package jp.co.eldalio.pi.logic;

import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;

public abstract class AirTempActuatorHandlerBase<T extends ActuatorComponent, U extends AirTempLogicBase<? extends AirTempCondition>, V extends AirTempCondition>
		extends ActuatorHandlerBase<T, U, V> {
	public static final String STS_CONSTRAINT = "CONSTRAINT-";
	private String constraintKey;

	public AirTempActuatorHandlerBase(T actuator, U logic) {
		super(actuator, logic);
	}

	public String getConstraintKey() {
		return constraintKey;
	}

	/**
	 * Runs from the superclass constructor; constraintKey has no field initializer, so the value
	 * set here is kept.
	 */
	@Override
	public void init() {
		this.constraintKey = STS_CONSTRAINT + this.getActuator().getId();
	}

	@Override
	public void execute(V condition) throws Exception {
		// Snapshot taken before doExecute() so that a change can be detected afterwards, e.g. 30
		// before and 50 after records ActionValue 50, while 30 and 30 logs nothing.
		int val = this.getControlValue();

		U logic = this.getLogic();
		T act = this.getActuator();
		ControlStatus status = logic.getStatus();
		// Reset on every run, so any constraint text that doExecute() writes applies to this run
		// only.
		status.setString(AirTempLogicBase.STS_ACTION_CONSTRAINT, "Normal");

		this.doExecute(act, logic, condition);

		if (val != this.getControlValue()) {
			// 制御値が変更になったときIDと値を記録
			status.setLong(AirTempLogicBase.STS_ACTION_ID, act.getId());
			status.setInt(AirTempLogicBase.STS_ACTION_VALUE, this.getControlValue());
			logic.log(status);
		}
	}

	protected abstract void doExecute(T actuator, U logic, V condition) throws Exception;
}
