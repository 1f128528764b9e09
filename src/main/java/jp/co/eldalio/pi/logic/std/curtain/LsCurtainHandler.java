/*
 * Drives one curtain actuator for the Ls sub-logic each cycle from the alert rules, the radiation
 * sensor and the active time slot. In execute an active alert rule overrides everything. Otherwise
 * the radiation hysteresis applies inside slot 1 and the configured overtime action applies
 * outside it. While an alert holds, a per-actuator restriction key sits in the main logic's
 * status. The overtime flag set here is read by both sub-logics to decide which one supplies the
 * curtain's control value.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import jp.co.eldalio.pi.logic.ActuatorHandlerBase;
import jp.co.eldalio.pi.logic.ControlStatus;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.CurtainActuator;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

public class LsCurtainHandler
		extends ActuatorHandlerBase<CurtainActuator, StdLsCurtainLogic, StdLsCurtainCondition> {
	// コンフィグキー
	public static final String KEY_CLOSE_RAD = "CloseRad";
	public static final String KEY_CLOSE_POS = "ClosePos";
	public static final String KEY_CLOSE_HOLD_TIME = "CloseHoldTime";
	public static final String KEY_SENSITIVITY = "Sensitivity";

	public static final String KEY_OPEN_POS = "OpenPos";
	public static final String KEY_OVERTIME_ACTION = "OvertimeAction";

	public static final String KEY_ADJUST_ALERT_ID = "AdjustAlertId";
	public static final String KEY_ADJUST_RAD = "AdjustRad";

	public static final int TIME_SLOT_CLOSE = 1;
	public static final int TIME_SLOT_OPEN = 2;

	public static final String ACTION_OPEN = "open";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_INTERLOCK = "interlock";

	public static final String STS_ADJUST_RAD = "ADJUST_RAD";
	private static final String STS_CONSTRAINT = "CONSTRAINT-";

	private static final long MINUTE = 60 * 1000L;

	private double closeRad;
	private double sensitivity;

	private int openPos;
	private int closePos;
	private long closeHoldTime;
	/**
	 * Time of the last reading at or above the close threshold. It starts at 0, so the hold has
	 * already run out before the first close.
	 */
	private long holdStart;

	private String overtimeAction;
	private boolean overtime;

	private Long adjustAlertId;
	private double adjustRad;

	private final String restrictKey;

	/**
	 * Rule applied on the previous cycle; it lets an ongoing alert be logged only once.
	 */
	private CurtainAlertAction preAlert;

	public LsCurtainHandler(CurtainActuator actuator, StdLsCurtainLogic logic) {
		super(actuator, logic);

		restrictKey = STS_CONSTRAINT + actuator.getId();
	}

	@Override
	public void init() {
		final MapParams config = getLogic().getConfig();

		closeRad = config.getDouble(KEY_CLOSE_RAD, 1.);
		closePos = config.getInt(KEY_CLOSE_POS, 0);
		closeHoldTime = config.getInt(KEY_CLOSE_HOLD_TIME, 5) * MINUTE;
		sensitivity = config.getDouble(KEY_SENSITIVITY, .1);

		openPos = config.getInt(KEY_OPEN_POS, 100);
		overtimeAction = config.getString(KEY_OVERTIME_ACTION, ACTION_OPEN);
		overtime = false;

		final String alertId = config.getString(KEY_ADJUST_ALERT_ID);
		if (alertId != null && !alertId.isEmpty()) {
			adjustAlertId = Long.parseLong(alertId);
		}
		// Defaults to the close threshold, so the adjusted mode changes nothing unless AdjustRad
		// is set.
		adjustRad = config.getDouble(KEY_ADJUST_RAD, closeRad);

		preAlert = null;

		initControlValue(getActuator().getPosition());
	}

	/**
	 * True only outside slot 1 when the overtime action is interlock. The handler then sets no
	 * position, and the Th logic supplies the value.
	 */
	public boolean isThInterlock() {
		return overtime && ACTION_INTERLOCK.equals(overtimeAction);
	}

	@Override
	public void execute(StdLsCurtainCondition condition) throws Exception {
		final StdLsCurtainLogic logic = getLogic();
		final CurtainActuator curtain = getActuator();
		final ControlStatus status = logic.getStatus();
		final ControlStatus mainStatus = logic.getMainLogic().getStatus();
		// Removed every cycle and set again below only while an alert holds.
		mainStatus.remove(restrictKey);

		// Condition id 1 is the close slot; any other slot counts as overtime.
		overtime = 1 != condition.getId();

		// 異常発生中
		boolean alertEnabled = false;
		for (CurtainAlertAction alertAction : getLogic().getMainLogic().getAlertActions()) {
			// Only the first qualifying rule is applied, because alertEnabled blocks the later
			// ones. If the same rule was applied last cycle, logging is skipped.
			if (alertAction.isMatched() && alertAction.getPosition() >= 0 && !alertEnabled && alertAction.isLsEnabled()
					&& !isThInterlock()) {
				setControlValue(alertAction.getPosition(), true);
				alertEnabled = true;

				mainStatus.setString(restrictKey, "AlertAction");

				if (preAlert != null && preAlert == alertAction) {
					continue;
				}

				status.setString(StdCurtainLogic.STS_ACTION_TYPE, StdCurtainLogic.ACTION_ALERT);
				status.setInt(StdCurtainLogic.STS_ACTION_NO, alertAction.getNo());
				status.setString(StdCurtainLogic.STS_ACTION_TARGET,
						getActuator().getConfig().getString("ComponentName"));
				status.setInt(StdCurtainLogic.STS_ACTION_VALUE, alertAction.getPosition());
				preAlert = alertAction;

				logic.getMainLogic().log(status);
			}
		}
		// Returning here keeps preAlert set, so the first normal cycle afterwards passes true to
		// setControlValue.
		if (alertEnabled) {
			return;
		}

		final SensorComponent radSensor = logic.getRadSensor();
		if (radSensor == null || radSensor.getValue() == null) {
			return;
		}
		final double rad = radSensor.getValue().doubleValue();
		// 調整パラメータ条件抑制値読み出し・設定
		double crad = closeRad;
		if (adjustAlertId != null) {
			IComponent alert = logic.getNode().getComponent(adjustAlertId);
			Number val = alert.getValue();
			if (val != null && val.intValue() == 1) {
				logic.getMainLogic().getStatus().setBoolean(STS_ADJUST_RAD, true);
				crad = adjustRad;
			} else {
				logic.getMainLogic().getStatus().setBoolean(STS_ADJUST_RAD, false);
			}
		}

		int nextPos = curtain.getPosition();

		boolean skip = false;
		if (!overtime) {
			// Example with threshold 1.0 and sensitivity 0.1: a reading of 1.0 closes the curtain
			// and restarts the hold. It reopens fully to 100, not OpenPos, only at 0.9 or less and
			// only after the hold time has passed. Readings between 0.9 and 1.0 keep the current
			// position.
			if (rad >= crad) {
				nextPos = closePos;
				holdStart = System.currentTimeMillis();

			} else if (rad <= crad - sensitivity && System.currentTimeMillis() - holdStart >= closeHoldTime) {
				nextPos = 100;
			}

		} else {
			// An unknown overtime action leaves nextPos at the current position.
			if (ACTION_OPEN.equals(overtimeAction)) {
				nextPos = openPos;

			} else if (ACTION_CLOSE.equals(overtimeAction)) {
				nextPos = closePos;

			} else if (ACTION_INTERLOCK.equals(overtimeAction)) {
				skip = true;
			}
		}

		if (!skip) {
			// Logs only when the target changes, so steady cycles add no entries.
			if (getControlValue() != nextPos) {
				status.setString(StdCurtainLogic.STS_ACTION_TYPE, StdCurtainLogic.ACTION_LS);
				status.setInt(StdCurtainLogic.STS_ACTION_NO, condition.getId());
				status.setString(StdCurtainLogic.STS_ACTION_TARGET,
						getActuator().getConfig().getString("ComponentName"));
				status.setInt(StdCurtainLogic.STS_ACTION_VALUE, nextPos);

				logic.getMainLogic().log(status);
			}

			setControlValue(nextPos, preAlert != null);
		}

		preAlert = null;
	}
}
