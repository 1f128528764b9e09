/*
 * Temperature control logic that sets the night heating target so that the day's mean air
 * temperature reaches TargetMeanTemp. It links each actuator to a handler by type. Each run adds
 * the current temperature to a running total and count that start at the day slot's start. The
 * total and count are saved as work data so they survive a restart. In the night slot it computes
 * the temperature for the rest of the night that would bring the mean to the target. It puts that
 * value into the params under targetTempNight before handing control to the base class's doAction.
 */
package jp.co.eldalio.pi.logic.meantemp;

import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.logic.AirTempLogicBase;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CirFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.CoolerActuator;
import jp.co.eldalio.uecs.core.component.actuator.HeaterActuator;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanSpeedActuator;
import jp.co.eldalio.uecs.core.component.actuator.WindowActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日平均気温を目標に夜間の暖房温度を決める気温制御ロジック
 *
 */
public class MeanTempLogic extends AirTempLogicBase<MeanTempCondition> {

	/** 換気温度キー */
	public static final String KEY_VENT_TEMP = "VentTemp";
	/** 目標日平均気温キー */
	public static final String KEY_TARGET_MEAN_TEMP = "TargetMeanTemp";

	/** 夜間目標温度パラメータ */
	public static final String P_TARGET_TEMP_NIGHT = "targetTempNight";

	/**
	 * Suffixes for the two work-data records; the ids become "L" + the logic id + the suffix, so
	 * each logic instance keeps its own records.
	 */
	private static final String WORK_TEMP_TOTAL = "-MEAN-TEMP-TOTAL";
	private static final String WORK_TEMP_NUM = "-MEAN-TEMP-NUM";

	private static final Log LOGGER = LogFactory.getLog(MeanTempLogic.class);

	private Double ventTemp;
	private double targetMeanTemp;

	// 日の出から積算した気温の合計と回数、積算開始時刻
	private double tempTotal;
	private int tempNum;
	/**
	 * Zero means accumulation has not started. Both records are saved with this value as their
	 * time, which is what the restore check in onInit compares.
	 */
	private long meanStartTime;
	private String workTempTotalId;
	private String workTempNumId;

	/** コンストラクタ。 */
	public MeanTempLogic(Long id) {
		super(id);
		// Defaults stored in the config when the logic is constructed, before onInit reads
		// VentTemp and TargetMeanTemp back from it.
		MapParams config = getConfig();
		config.setInt("ExecuteInterval", 10);
		config.setInt("WindWarnPos1", 30);
		config.setInt("WindWarnPos2", 10);
		config.setInt("RainHoldTime", 5);
		config.setInt("WindSpeedHoldTime", 5);
		config.setDouble("WindSpeedWarn1", 5D);
		config.setDouble("WindSpeedWarn2", 8D);
		config.setDouble("WindSpeedAlert", 10D);
		config.setDouble(KEY_VENT_TEMP, 25D);
		config.setDouble(KEY_TARGET_MEAN_TEMP, 18D);
		setStartTime(MeanTempCondition.DAY_ID, TimeType.SUNRISE, 0, 6, 0);
		setStartTime(MeanTempCondition.NIGHT_ID, TimeType.SUNSET, 0, 18, 0);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		MapParams config = getConfig();
		ventTemp = config.getDoubleObj(KEY_VENT_TEMP);
		targetMeanTemp = config.getDouble(KEY_TARGET_MEAN_TEMP);

		List<ActuatorComponent> actuators = getLinkedActuators();
		for (ActuatorComponent actuator : actuators) {
			// Windows and speed-controlled fans go to the position handler; heaters go to the
			// heater handler; ventilation fans, circulation fans and coolers go to the cooler
			// handler. Any other actuator gets no handler from this logic.
			if (actuator instanceof WindowActuator || actuator instanceof VenFanSpeedActuator) {
				addActuatorHandler(new MtPositionHandler((PositionActuator) actuator, this));
			} else if (actuator instanceof HeaterActuator) {
				addActuatorHandler(new MtHeaterHandler((SwitchActuator) actuator, this));
			} else if (actuator instanceof VenFanActuator || actuator instanceof CirFanActuator
					|| actuator instanceof CoolerActuator) {
				addActuatorHandler(new MtCoolerHandler((SwitchActuator) actuator, this));
			}
		}

		// 1日以内に始まった積算値を復元する（記録時刻は積算開始時刻）
		tempTotal = 0;
		tempNum = 0;
		meanStartTime = 0;
		workTempTotalId = "L" + getId() + WORK_TEMP_TOTAL;
		workTempNumId = "L" + getId() + WORK_TEMP_NUM;
		WorkDataEntity total = WorkDao.getWorkData(workTempTotalId);
		WorkDataEntity num = WorkDao.getWorkData(workTempNumId);
		// The saved values are restored only if both records exist and the accumulation started
		// less than one DAY ago; otherwise accumulation starts again from zero.
		if (total != null && num != null && total.getTime() > System.currentTimeMillis() - DAY) {
			meanStartTime = total.getTime();
			tempTotal = total.getValue();
			tempNum = num.getValue().intValue();
		}
	}

	@Override
	protected MeanTempCondition createCondition(int id) {
		return new MeanTempCondition(id, true);
	}

	@Override
	protected void doAction(Date executedTime, MeanTempCondition condition) throws LogicException {
		long currentTime = executedTime.getTime();
		// 日の出後の最初の実行で積算をやり直す
		if (condition.getId() == MeanTempCondition.DAY_ID) {
			long dayStartTime = condition.getTimeSlot().getStart().getTime().getTime();
			// Resets only once per day, on the first run at or after the day slot's start that is
			// newer than meanStartTime. Later runs the same day find dayStartTime equal to
			// meanStartTime and keep accumulating.
			if (currentTime >= dayStartTime && dayStartTime > meanStartTime) {
				tempTotal = 0;
				tempNum = 0;
				meanStartTime = dayStartTime;
			}
		}

		Number temperature = getTemperature();
		if (temperature != null) {
			// When no restored or reset start exists, for example when the process starts during
			// the night, accumulation begins at this run.
			if (meanStartTime == 0) {
				meanStartTime = currentTime;
			}
			tempTotal += temperature.doubleValue();
			++tempNum;
			try {
				// Total and count are written in one transaction, so a restore never pairs a total
				// with a count from a different run. A database failure is only logged, and the
				// in-memory values go on.
				DatabaseManager.callInTransaction(() -> {
					WorkDao.saveWorkData(workTempTotalId, meanStartTime, tempTotal);
					WorkDao.saveWorkData(workTempNumId, meanStartTime, tempNum);
					return null;
				});
			} catch (Exception e) {
				LOGGER.error("DB access error .", e);
			}
		}

		// 夜間: 残り時間の気温がこの値なら積算開始からの平均気温が目標になる
		if (condition.getId() == MeanTempCondition.NIGHT_ID && tempNum > 0) {
			long nightEndTime = condition.getTimeSlot().getEnd().getTime().getTime();
			if (nightEndTime <= currentTime) {
				// A night end that is already at or before now refers to the next morning, so one
				// DAY is added.
				nightEndTime += DAY;
			}
			double elapsed = currentTime - meanStartTime;
			double remain = nightEndTime - currentTime;
			double meanTemp = tempTotal / tempNum;
			// Solves target × (elapsed + remain) = mean × elapsed + night × remain for night. For
			// example, with a target of 18, a mean of 20 over 12 h elapsed and 12 h remaining:
			// (18×24 − 20×12) / 12 = 16.
			double nightTemp = (targetMeanTemp * (elapsed + remain) - meanTemp * elapsed) / remain;
			getParams().put(P_TARGET_TEMP_NIGHT, nightTemp);
			LOGGER.debug(String.format("meanTemp=%.2f, targetTempNight=%.2f", meanTemp, nightTemp));
		}
		super.doAction(executedTime, condition);
	}

	/**
	 * 換気温度を取得する。
	 * @return 換気温度
	 */
	public Double getVentTemp() {
		return ventTemp;
	}

	@Override
	public int getFunctionCode() {
		return ILicensee.FUNC_MEANTEMP;
	}
}
