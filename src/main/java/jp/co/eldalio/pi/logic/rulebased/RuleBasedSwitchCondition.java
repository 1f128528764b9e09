/*
 * Holds a switch rule's action type, ON duration, OFF rest, delay and abort flag read from the
 * config. It also holds run-time state: the time left in the current action and whether the action
 * has already fired. The condition is enabled only when an action type is configured. reset clears
 * the actuated flag along with the evaluator, so leaving the time slot allows the action to fire
 * again.
 */
package jp.co.eldalio.pi.logic.rulebased;

import jp.co.eldalio.uecs.core.util.MapParams;

public class RuleBasedSwitchCondition extends RuleBasedLogicCondition {

	/**
	 * パラメータキー：行動種類
	 */
	public static final String KEY_ACTION_TYPE = "ActionType";

	/**
	 * パラメータキー：行動中断可否
	 */
	public static final String KEY_ACTION_ABORT_ENABLED = "ActionAbortEnabled";

	/**
	 * パラメータキー：ON持続時間
	 */
	public static final String KEY_ON_INTERVAL = "OnInterval";

	/**
	 * パラメータキー：OFF休止時間
	 */
	public static final String KEY_OFF_INTERVAL = "OffInterval";

	/**
	 * パラメータキー：ラグタイム
	 */
	public static final String KEY_DELAY_INTERVAL = "DelayInterval";

	/**
	 * Values compared with the ActionType-<id> config entry.
	 */
	public static final String ACTION_TYPE_ON = "ON";
	public static final String ACTION_TYPE_OFF = "OFF";
	public static final String ACTION_TYPE_TIMER_ONESHOT = "TIMER_ONESHOT";
	public static final String ACTION_TYPE_TIMER_REPEAT = "TIMER_REPEAT";

	private String actionType;

	/**
	 * In milliseconds, like the OFF and delay intervals below.
	 */
	private long activeInterval;

	private long inactiveInterval;

	private long delayInterval;

	/**
	 * Milliseconds left in the current action; callers set it and count it down.
	 */
	private long actionRemainTime;

	private boolean actuated;

	private boolean abortEnabled;

	public RuleBasedSwitchCondition(int id) {
		super(id);
	}

	public String getActionType() {
		return actionType;
	}

	private void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public long getActiveInterval() {
		return activeInterval;
	}

	private void setActiveInterval(long activeInterval) {
		this.activeInterval = activeInterval;
	}

	public long getInactiveInterval() {
		return inactiveInterval;
	}

	private void setInactiveInterval(long inactiveInterval) {
		this.inactiveInterval = inactiveInterval;
	}

	public long getDelayInterval() {
		return delayInterval;
	}

	public void setDelayInterval(long delayInterval) {
		this.delayInterval = delayInterval;
	}

	public long getActionRemainTime() {
		return actionRemainTime;
	}

	public void setActionRemainTime(long remainTime) {
		this.actionRemainTime = remainTime;
	}

	public void subtractActionRemainTime(long interval) {
		this.actionRemainTime -= interval;
		// Clamped at zero: 5000 minus 7000 leaves 0, not -2000.
		if (actionRemainTime < 0) {
			this.actionRemainTime = 0;
		}
	}

	public boolean isActuated() {
		return actuated;
	}

	public void setActuated(boolean actuated) {
		this.actuated = actuated;
	}

	@Override
	public boolean isEnabled() {
		if (super.isEnabled()) {
			// A condition with no ActionType key is never enabled.
			return this.actionType != null;
		}
		return false;
	}

	@Override
	protected void reset() {
		// The evaluator is reset first, then the flag is cleared, so a condition reset outside its
		// slot can actuate again.
		super.reset();
		this.setActuated(false);
	}

	@Override
	public void init(MapParams config) {
		super.init(config);
		String id = "-" + this.getId();
		this.setActionType(config.getString(KEY_ACTION_TYPE + id));
		// Seconds in the config become milliseconds; a missing key gives 0.
		this.setActiveInterval(config.getInt(KEY_ON_INTERVAL + id, 0) * 1000L);
		this.setInactiveInterval(config.getInt(KEY_OFF_INTERVAL + id, 0) * 1000L);
		this.setDelayInterval(config.getInt(KEY_DELAY_INTERVAL + id, 0) * 1000L);
		// Aborting is off unless ActionAbortEnabled-<id> is set true.
		this.setAbortEnabled(config.getBoolean(KEY_ACTION_ABORT_ENABLED + id, false));
	}

	public boolean isAbortEnabled() {
		return abortEnabled;
	}

	public void setAbortEnabled(boolean abortEnabled) {
		this.abortEnabled = abortEnabled;
	}

}
