/*
 * Decides each cycle where a position actuator should move, using wind, temperature, rain and
 * alert-action constraints. doExecute first updates three wind flags (warn 1, warn 2, alert), each
 * held for a hold time after the wind drops. On a wind alert it closes fully. Otherwise it applies
 * any alert-action limits, picks a vent step from temperature and then caps the position for rain
 * and wind warnings. The step index is stored in the logic status under "STEP-" plus the actuator
 * id, and init reads it back, so a restart resumes at the same step.
 */
package jp.co.eldalio.pi.logic;

import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 送風位置アクチュエータに対する共通処理を行うHandler。
 *
 * @param <T> Actuator
 * @param <U> Logic
 * @param <V> Condition
 */
public abstract class AirTempPositionHandlerBase<T extends PositionActuator, U extends AirTempLogicBase<? extends AirTempCondition>, V extends AirTempCondition>
		extends AirTempActuatorHandlerBase<T, U, V> {

	/**
	 * Config keys read in init: the two wind-warning cap positions, and whether the alert-level
	 * wind check uses raw speed regardless of direction.
	 */
	public static final String KEY_WIND_WARN_1_POS = "WindWarnPos1";
	public static final String KEY_WIND_WARN_2_POS = "WindWarnPos2";
	public static final String KEY_IGNORE_WIND_DIR = "IgnoreWindDir";

	/**
	 * 換気ステップ比率。
	 */
	public static final double[] WINDOWS_STEP_RATES = {0.0, 0.15, 0.35, 0.65, 1.0};

	/**
	 * ラジアン。
	 */
	public static final double RADIAN = Math.PI / 8.0;

	private static final Log LOGGER = LogFactory.getLog(AirTempPositionHandlerBase.class);

	private static final String STS_CTRL_STEP = "STEP-";

	private int windWarn1Position;
	private int windWarn2Position;
	private boolean rainAlertDetected;
	private boolean windAlertDetected;
	private boolean windWarn1Detected;
	private boolean windWarn2Detected;
	/**
	 * Time of the most recent over-threshold reading for each level; a flag is cleared only once
	 * more than holdTime ms pass without a new reading.
	 */
	private long windAlertStartTime;
	private long windWarn1StartTime;
	private long windWarn2StartTime;
	private boolean ignoreWindDir;

	/**
	 * Index into WINDOWS_STEP_RATES, kept between 0 and 4 by the step-up and step-down guards in
	 * doExecute.
	 */
	private int currentStep;

	public AirTempPositionHandlerBase(T actuator, U logic) {
		super(actuator, logic);
	}

	@Override
	public void init() {
		super.init();

		AirTempLogicBase<?> logic = getLogic();
		MapParams config = logic.getConfig();
		ActuatorComponent actuator = getActuator();

		// ステップ数を現在値にセットするよ。
		currentStep = logic.getStatus().getInt(STS_CTRL_STEP + actuator.getId(), 0);

		// With the default of 0, a detected warning caps the opening at 0, which closes it fully.
		windWarn1Position = config.getInt(KEY_WIND_WARN_1_POS, 0);
		windWarn2Position = config.getInt(KEY_WIND_WARN_2_POS, 0);
		ignoreWindDir = config.getBoolean(KEY_IGNORE_WIND_DIR, false);

		// 動作前の値をセット
		initControlValue(getActuator().getPosition());
	}

	@Override
	public void doExecute(T actuator, U logic, V condition) throws Exception {

		// nextPos starts at the current position, so if any temperature input is null only the
		// constraints below can change it.
		int currentPos = getActuator().getPosition();
		int nextPos = currentPos;
		int nextStep = currentStep;

		int[] directions = condition.getDirection(actuator.getId());
		long currentTime = System.currentTimeMillis();
		long holdTime = logic.getWindSpeedHoldTime();
		// Once an earlier direction sets a flag in this cycle, its start time equals currentTime,
		// so a later direction cannot clear it in the same pass.
		for (int i = 0; i < directions.length; i++) {
			int direction = directions[i];
			boolean over;
			// 風速1の判定
			over = isOverWindSpeed(logic, logic.getWindSpeedWarn1(), direction);
			if (over) {
				// 風速閾値1以上の風を検知した
				// 風検知開始時間をリセット
				windWarn1StartTime = currentTime;
				windWarn1Detected = true;
			} else {
				// 風がおさまった
				if (currentTime - windWarn1StartTime > holdTime) {
					windWarn1Detected = false;
				}
			}

			// 風速2の判定
			over = isOverWindSpeed(logic, logic.getWindSpeedWarn2(), direction);
			if (over) {
				// 風速閾値2以上の風を検知した
				// 風検知開始時間をリセット
				windWarn2StartTime = currentTime;
				windWarn2Detected = true;
			} else {
				// 風がおさまった
				if (currentTime - windWarn2StartTime > holdTime) {
					windWarn2Detected = false;
				}
			}

			// 風速3の判定
			over = isOverWindSpeed(logic, logic.getWindSpeedAlert(), ignoreWindDir ? -1 : direction);
			if (over) {
				// 風速閾値3以上の風を検知した
				// 風検知開始時間をリセット
				windAlertStartTime = currentTime;
				windAlertDetected = true;
			} else {
				// 風がおさまった
				if (currentTime - windAlertStartTime > holdTime) {
					windAlertDetected = false;
				}
			}

			// Here over holds only the alert-level result, so the loop stops early only for
			// alert-level wind.
			if (over) {
				// 風を検知した場合はそれ以上判定しなくていい
				break;
			}
		}

		MapParams status = logic.getStatus();
		final String constraintKey = getConstraintKey();
		// The previous cycle's reason is removed first; each later constraint overwrites it, so
		// the last one applied is the one reported.
		status.remove(constraintKey);

		if (!windAlertDetected) {
			int openLimit = condition.getWindowOpenLimit(actuator.getId());
			int closeLimit = condition.getWindowCloseLimit(actuator.getId());

			// 動作制約APの判定
			for (AlertAction alert : this.getLogic().getAlertActions()) {
				if (alert.isMatched(actuator.getId())) {
					// 動作制約を設定
					closeLimit = alert.getAlertPositionMin();
					openLimit = alert.getAlertPositionMax();
					nextPos = Math.min(nextPos, openLimit);
					nextPos = Math.max(nextPos, closeLimit);
					status.setString(constraintKey, "AlertAction");
					status.setInt("ActionConstraintNo", alert.getNo());
					break;
				}
			}

			// 温度から開閉量を求めます
			Number temp = logic.getTemperature();
			Double ventTemp = getVentTemp(condition);
			Double sensitivity = getSensitivity(condition);
			if (temp != null && ventTemp != null && sensitivity != null) {

				double senseTemp = temp.doubleValue();
				LOGGER.debug("id=" + actuator.getId() + ", target_temp=" + ventTemp);
				// 段階毎の判断温度
				double openTemp = ventTemp + (sensitivity * (double) currentStep);
				double closeTemp = openTemp - (sensitivity * 2);

				// デフォルトの温度ステップを設定
				nextPos = (int) Math.round(((double) (openLimit - closeLimit) * WINDOWS_STEP_RATES[currentStep]) + (double) closeLimit);

				if (senseTemp >= openTemp) {
					// 上のステップと制約内閉開量の調査が必要
					if (currentPos < openLimit && currentStep < WINDOWS_STEP_RATES.length - 1) {
						nextPos = (int) Math.round(((double) (openLimit - closeLimit) * WINDOWS_STEP_RATES[currentStep + 1]) + (double) closeLimit);
						nextStep++;
					}
				} else if (senseTemp <= closeTemp) {
					// 下のステップもしくはcloseLimitの調査が必要
					if (currentStep > 0) {
						nextPos = (int) Math.round(((double) (openLimit - closeLimit) * WINDOWS_STEP_RATES[currentStep - 1]) + (double) closeLimit);
						nextStep--;
					} else {
						nextPos = closeLimit;
						nextStep = 0;
					}
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("currentStep=%d, nextStep=%d, targetTemp=%.2f, openTemp=%.2f, closeTemp=%.2f, currentTemp=%.2f, nextPos=%d",
							currentStep, nextStep, ventTemp, openTemp, closeTemp, senseTemp, nextPos));
				}
			}

			rainAlertDetected = logic.isRainAlert();
			int rainAlertLimit = condition.getRainAlertLimit(actuator.getId());
			// Rain, warn 2 and warn 1 each only lower nextPos, so the result is the smallest
			// applicable cap.
			if (rainAlertDetected && rainAlertLimit <= nextPos) {
				// 降雨アラートが発報されている場合、かつ次の開度が降雨アラート開度以上の場合
				nextPos = rainAlertLimit;
				status.setString(constraintKey, "RainAlert");
			}

			if (windWarn2Detected && windWarn2Position <= nextPos) {
				nextPos = windWarn2Position;
				status.setString(constraintKey, "WindWarn2");
			}
			if (windWarn1Detected && windWarn1Position <= nextPos) {
				nextPos = windWarn1Position;
				status.setString(constraintKey, "WindWarn1");
			}
		} else {
			// 現在の開度にかかわらず全閉
			nextPos = 0;
			nextStep = 0;
			status.setString(constraintKey, "WindAlert");
		}

		// 制約があれば作動状況を設定される。
		if (status.containsKey(constraintKey)) {
			status.setString("ActionConstraint", status.getString(constraintKey));
		}

		setControlValue(nextPos);
		setCurrentStep(nextStep);
	}

	/**
	 * Returning null from either hook turns off temperature stepping for that cycle.
	 */
	protected abstract Double getVentTemp(V condition);

	protected abstract Double getSensitivity(V condition);

	/**
	 * 風向を考慮した風速が閾値以上か判定する。
	 *
	 * @param logic 制御論理
	 * @param overSpeed 風速閾値
	 * @param direction 風向 (負の場合は風向を考慮しない)
	 * @return 閾値以上か。
	 */
	private boolean isOverWindSpeed(AirTempLogicBase<?> logic, double overSpeed, int direction) {
		// RADIAN is π/8, so directions count in 22.5° units. Example: wind 0 and direction 4
		// differ by π/2, so cos is 0 and the effective speed is 0. A difference of 8 gives a
		// negative speed, which never reaches a positive threshold.
		double windSpeed = logic.getWindSpeed();
		int windDir = logic.getWindDir();
		if (windDir >= 0 && direction >= 0) {
			double rad1 = RADIAN * windDir;
			double rad2 = RADIAN * direction;
			windSpeed = windSpeed * Math.cos(Math.abs(rad1 - rad2));
		}
		if (windSpeed >= overSpeed) {
			return true;
		}
		return false;
	}

	/**
	 * Stored under the same key that init reads back.
	 */
	private void setCurrentStep(int s) {
		currentStep = s;
		getLogic().getStatus().setInt(STS_CTRL_STEP + getActuator().getId(), currentStep);
	}
}
