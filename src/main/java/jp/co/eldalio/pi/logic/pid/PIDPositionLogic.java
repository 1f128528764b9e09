/*
 * Turns a PID control rate into a target position and drives every linked positioner to it.
 * doPIDAction works out the allowed range, which an active restrict alert may narrow, and maps the
 * rate onto that range. It records the target in status under POS, keeps it as the control value
 * and passes it to setPosition, which writes CTRL, logs when the position changes and operates
 * each linked actuator. The sleep interval is applied only when the target differs from the
 * current position. The step, stop and action-state operations are not supported and throw.
 */
package jp.co.eldalio.pi.logic.pid;

import java.util.Date;

import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PIDPositionLogic extends PIDLogicBase<PIDPositionCondition> implements IPositioner {

	/**
	 * Last commanded position; onInit sets it to -1, so the first target that differs from -1
	 * counts as a move.
	 */
	private int position;

	private Number controlValue;

	public static final String STS_POS = "POS";

	private static final Log LOGGER = LogFactory.getLog(PIDPositionLogic.class);

	public PIDPositionLogic(Long id) {
		super(id);
	}

	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		return this.controlValue;
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int pos) {
		this.getStatus().setInt("CTRL", pos);
		// Logging happens only on a change, but every linked actuator is operated on every call.
		if (this.position != pos) {
			this.log(this.getStatus());
		}
		this.position = pos;
		for (ActuatorComponent actuator : this.getLinkedActuators()) {
			this.operate(actuator, pos, false);
		}
	}

	public void upPosition() {
		throw new UnsupportedOperationException();
	}

	public void downPosition() {
		throw new UnsupportedOperationException();
	}

	public void stopPosition() {
		throw new UnsupportedOperationException();
	}

	public int getActionState() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		// Reset before logging, so the initial status reflects no known position.
		this.position = -1;
		this.log(this.getStatus());
	}

	@Override
	protected void doPIDAction(Date executedTime, PIDPositionCondition condition, double rate) throws LogicException {

		double min = condition.getMinPosition();
		double max = condition.getMaxPosition();

		PIDAlertAction restrictAlert = condition.getRestrictAlertAction();
		if (restrictAlert != null && restrictAlert.isActive()) {
			// A negative alert limit means "not set", and the configured bound stays in force.
			if (restrictAlert.getPositionMax() >= 0) {
				max = restrictAlert.getPositionMax();
			}
			if (restrictAlert.getPositionMin() >= 0) {
				min = restrictAlert.getPositionMin();
			}
			// Crossed limits collapse to a single position: with alert max 30 and configured min
			// 50, min becomes 30 and every rate maps to 30.
			if (min > max) {
				min = max;
			}
		}

		// 制御料に応じた出力位置
		int tpos = (int) Math.round((max - min) / 100d * rate + min);

		// Example of the mapping above: min 20, max 80, rate 50 gives round(60 / 100 * 50 + 20) =
		// 50.
		int curPos = this.getPosition();

		if (curPos != tpos) {
			long sleepInterval = condition.getSleepInterval();
			if (sleepInterval > 0) {
				this.setSleepTime(sleepInterval);
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("LOGIC=%s, CUR_POS=%d, TARGET_POS=%d", this.getConfig().getString("LogicName"), curPos, tpos));
		}

		this.getStatus().setInt(STS_POS, tpos);

		// Stored before setPosition so that getControlValue already returns the new target while
		// the actuators are operated.
		this.controlValue = tpos;
		this.setPosition(tpos);

	}

	@Override
	public boolean isLinkable(Class<?> compoType) {
		return IPositioner.class.isAssignableFrom(compoType);
	}

	@Override
	protected PIDPositionCondition createCondition(int id) {
		return new PIDPositionCondition(id);
	}

}
