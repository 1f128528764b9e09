/*
 * Switches linked actuators on for a time that scales with the PID rate, and a once-per-second
 * task switches them off when that time has run out. doPIDAction computes the ON interval between
 * the condition's minimum and maximum and turns the switch on. It stores the time in keepOnTime
 * and sleeps for the ON time plus the sleep interval. The task started in onStart lowers
 * keepOnTime by 1000 ms per tick and calls off at zero. A restrict alert either holds the switch
 * on with no limit or forces the rate to zero. updateStatus writes SWT and SWT_TIME and logs the
 * status.
 */
package jp.co.eldalio.pi.logic.pid;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.logic.ControlStatus;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PIDSwitchLogic extends PIDLogicBase<PIDSwitchCondition> implements ISwitcher {

	public static final String STS_SWT = "SWT";

	public static final String STS_SWT_TIME = "SWT_TIME";

	private static final Log LOGGER = LogFactory.getLog(PIDSwitchLogic.class);

	/**
	 * ON状態に維持した残り時間(ms)
	 */
	private long keepOnTime;

	/**
	 * 1 means on and 0 means off; getControlValue reports this value.
	 */
	private int value;

	public PIDSwitchLogic(Long id) {
		super(id);
	}

	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		return this.value;
	}

	public void on() {
		this.value = 1;
		this.getStatus().setInt("CTRL", 1);
		for (ActuatorComponent actuator : this.getLinkedActuators()) {
			this.operate(actuator, 1, false);
		}
	}

	public void off() {
		this.value = 0;
		this.getStatus().setInt("CTRL", 0);
		for (ActuatorComponent actuator : this.getLinkedActuators()) {
			this.operate(actuator, 0, false);
		}
	}

	public boolean isOn() {
		return this.value == 1;
	}

	public boolean isOff() {
		return this.value == 0;
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		for (ActuatorComponent actuator : this.getLinkedActuators()) {
			ISwitcher swt = (ISwitcher) actuator;
			// The cast relies on isLinkable admitting only ISwitcher types. Only autonomous
			// actuators that report off are re-sent 0 here.
			if (actuator.getActionMode() == ActionMode.Autonomy && swt.isOff()) {
				operate(actuator, 0, false);
				this.updateStatus(0, -1);
			}
		}
	}

	@Override
	public void onStart() throws Exception {
		super.onStart();
		this.getExecutor().scheduleAtFixedRate(() -> {

			// Ticks once a second, so keepOnTime falls 1000 ms per tick; Long.MAX_VALUE set by an
			// alert does not run out in practice.
			if (this.keepOnTime > 0) {
				this.keepOnTime -= 1000;
			}
			if (this.keepOnTime <= 0 && this.isOn()) {
				LOGGER.debug("schedule off");
				this.off();
				this.updateStatus(0, -1);
			}

		} , 1, 1, TimeUnit.SECONDS);
	}

	@Override
	protected void doPIDAction(Date executedTime, PIDSwitchCondition condition, double rate) throws LogicException {

		long intervalMax = condition.getIntervalMax();
		long intervalMin = condition.getIntervalMin();
		long sleep = condition.getSleepInterval();

		PIDAlertAction alert = condition.getRestrictAlertAction();
		if (alert != null) {
			// A nonzero alert switch value forces the switch on and returns before any rate math.
			if (alert.getSwitchValue() != 0) {
				this.keepOnTime = Long.MAX_VALUE;
				if (this.isOff()) {
					this.on();
					this.updateStatus(1, 0);
				}
				return;
			}
			// An alert with switch value 0 clears keepOnTime and the rate, so the branch below
			// turns the switch off.
			rate = 0;
			this.keepOnTime = 0;
		}
		if (rate <= 0) {
			if ((alert == null || this.keepOnTime <= 0) && this.isOn()) {
				LOGGER.debug("rate off");
				this.off();
				this.keepOnTime = 0;
				this.updateStatus(0, -1);
				this.setSleepTime(sleep);
			}
			return;
		}

		// Example: max 60000, min 10000, rate 40 gives 50000 / 100 * 40 + 10000 = 30000 ms on.
		long onInterval = (long) ((intervalMax - intervalMin) / 100d * rate) + intervalMin;

		if (onInterval > 0) {

			this.on();
			// SWT_TIME is stored in whole seconds, so 30000 ms is recorded as 30.
			this.updateStatus(1, (int) (onInterval / 1000));
			this.keepOnTime = onInterval;

			this.setSleepTime(onInterval + sleep);

			if (this.isLogEnabled()) {
				SysLogger.log(SysLogger.Category.LOGIC, MessageCode.AUTO_ACTION, this.getConfig().getString("LogicName"), "PID-" + condition.getId() + ", ON=" + (onInterval / 1000) + "sec");
			}

		}
	}

	/**
	 * An interval of 0 or less removes SWT_TIME rather than storing it.
	 */
	private void updateStatus(int switchVal, int interval) {
		ControlStatus status = this.getStatus();
		status.setInt(STS_SWT, switchVal);
		if (interval > 0) {
			status.setInt(STS_SWT_TIME, interval);
		} else {
			status.remove(STS_SWT_TIME);
		}
		this.log(status);
	}

	@Override
	public boolean isLinkable(Class<?> compoType) {
		return ISwitcher.class.isAssignableFrom(compoType);
	}

	@Override
	protected PIDSwitchCondition createCondition(int id) {
		return new PIDSwitchCondition(id);
	}

}
