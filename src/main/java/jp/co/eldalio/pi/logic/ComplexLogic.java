/*
 * Base for the composite logic, which drives one handler per actuator. Subclasses register
 * handlers through addActuatorHandler, and each cycle doAction runs every handler with the current
 * condition. The control value for an actuator comes from whichever handler claims it through
 * isHandler.
 */
package jp.co.eldalio.pi.logic;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;

/**
 *「複合」制御論理。
 */
public abstract class ComplexLogic<T extends ComplexLogicCondition> extends TimeSlotLogic<T> implements ILicensee {

	/**
	 * LinkedHashSet keeps registration order, so handlers run in the order they were added, and
	 * equal handlers are stored once.
	 */
	private Set<ActuatorHandlerBase> actuatorHandlers;

	public ComplexLogic(Long id) {
		super(id);

		this.actuatorHandlers = new LinkedHashSet<ActuatorHandlerBase>();
	}

	@Override
	public int getFunctionCode() {
		// 複合制御の機能コードを返す。
		return 1;
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		// Any handler added before this call is lost, so handlers must be registered after
		// super.onInit().
		actuatorHandlers.clear();
	}

	@Override
	protected void doAction(Date executedTime, T condition) throws LogicException {
		// The first handler that throws stops the loop, so later handlers do not run this cycle.
		for (ActuatorHandlerBase handler : actuatorHandlers) {
			try {
				handler.execute(condition);
			} catch (Exception e) {
				throw new LogicException(e);
			}
		}
	}

	@Override
	public boolean isLinkable(Class<?> compoType) {
		return ActuatorComponent.class.isAssignableFrom(compoType);
	}

	/**
	 * The first handler that claims the actuator supplies the value; null means no handler claims
	 * it.
	 */
	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		for (ActuatorHandlerBase handler : actuatorHandlers) {
			if (handler.isHandler(actuator)) {
				return handler.getControlValue();
			}
		}

		return null;
	}

	/**
	 * Returns the live set, so changes made through it affect later cycles.
	 */
	public Set<ActuatorHandlerBase> getHandlers() {
		return actuatorHandlers;
	}

	public ActuatorHandlerBase getHandler(ActuatorComponent actuator) {
		for (ActuatorHandlerBase handler : actuatorHandlers) {
			if (handler.isHandler(actuator)) {
				return handler;
			}
		}

		return null;
	}

	protected void addActuatorHandler(ActuatorHandlerBase handler) {
		actuatorHandlers.add(handler);
	}
}
