/*
 * A rule condition that carries a target position, a step size and a sleep interval read from the
 * config. It counts as enabled only when the Position key for its id exists, since otherwise the
 * target stays null.
 */
package jp.co.eldalio.pi.logic.rulebased;

import jp.co.eldalio.uecs.core.util.MapParams;

public class RuleBasedPositionCondition extends RuleBasedLogicCondition {

	/**
	 * パラメータキー：出力値
	 */
	public static final String KEY_POSITION = "Position";

	/**
	 * パラメータキー：１回の動作量
	 */
	public static final String KEY_POSITION_STEP = "PositionStep";

	/**
	 * パラメータキー：行動休止時間
	 */
	public static final String KEY_SLEEP_INTERVAL = "SleepInterval";

	/**
	 * getActionType returns this value whatever the config says.
	 */
	public static final String ACTION_TYPE_ON = "ON";

	private Number targetPosition;

	/**
	 * Null when the Position key is absent; the logic then treats the step as 0, meaning no step
	 * limit.
	 */
	private Number stepPosition;

	private Number inactiveInterval;

	public RuleBasedPositionCondition(int id) {
		super(id);
	}

	public String getActionType() {
		return ACTION_TYPE_ON;
	}

	public Number getTargetPosition() {
		return targetPosition;
	}

	private void setTargetPosition(Number targetPosition) {
		this.targetPosition = targetPosition;
	}

	public Number getStepPosition() {
		return stepPosition;
	}

	private void setStepPosition(Number stepPosition) {
		this.stepPosition = stepPosition;
	}

	public Number getInactiveInterval() {
		return inactiveInterval;
	}

	private void setInactiveInterval(Number inactiveInterval) {
		this.inactiveInterval = inactiveInterval;
	}

	@Override
	public boolean isEnabled() {
		if (super.isEnabled()) {
			// A condition with no Position key is never enabled.
			return this.targetPosition != null;
		}
		return false;
	}

	@Override
	public void init(MapParams config) {
		super.init(config);
		String id = "-" + this.getId();
		// All three values are read only when Position-<id> exists; otherwise they stay null.
		// Example: SleepInterval-1 of 60 becomes 60000 ms.
		if (config.getString(KEY_POSITION + id) != null) {
			this.setTargetPosition(config.getInt(KEY_POSITION + id, 0));
			this.setStepPosition(config.getInt(KEY_POSITION_STEP + id, 0));
			this.setInactiveInterval(config.getInt(KEY_SLEEP_INTERVAL + id, 0) * 1000L);
		}
	}

}
