/*
 * Runs a time-slotted control logic. onInit builds one condition per consecutive StartType-n
 * config entry. Each execute picks the first condition matching the current time and passes it to
 * the subclass's doAction. A positive sleepTime holds that step back for several executions,
 * during which no condition is switched and no action runs. Conditions come from createCondition
 * and are registered through addCondition, so each knows its owning logic before its own init
 * reads the config.
 */
package jp.co.eldalio.pi.logic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 時間帯と条件を持つロジックの基底クラス
 * 
 */
public abstract class TimeSlotLogic<T extends TimeSlotCondition> extends ControlLogic {
	public static final String KEY_LOG_ENABLED = "LogEnabled";
	
	/**
	 * Status key holding the id of the condition last acted on; it is removed when a due execution
	 * finds no match.
	 */
	public static final String STS_CND_NO = "CND_NO";

	private List<T> conditions = new ArrayList<T>();
	private Date executedTime;
	private boolean logEnabled;
	private long sleepTime;
	
	public TimeSlotLogic(Long id) {
		super(id);
	}

	public void addCondition(T condition) {
		condition.setLogic(this);
		conditions.add(condition);
	}

	public List<T> getConditions() {
		return conditions;
	}
	
	public Date getExecutedTime() {
		return executedTime;
	}
	
	public boolean isLogEnabled() {
		return logEnabled;
	}
	
	public long getSleepTime() {
		return sleepTime;
	}
	
	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	@Override
	protected void onInit() throws Exception {
		// Clearing first keeps a repeated onInit from stacking duplicate conditions.
		conditions.clear();
		MapParams config = getConfig();
		logEnabled = config.getBoolean(KEY_LOG_ENABLED, false);

		// Scanning stops at the first missing StartType-n, so ids 1, 2 and 4 yield only two
		// conditions.
		for (int i = 1; config.getString("StartType-" + i) != null; i++) {
			// 条件の生成、追加と初期化
			T cnd = createCondition(i);
			// Registered before init because condition init may call getLogic, as
			// MeanTempCondition does.
			addCondition(cnd);
			cnd.init(getConfig());
		}
	}
	
	@Override
	protected void execute() throws Exception {
		// ロジックを実行
		executedTime = new Date();
		// 条件のチェック。時刻に合致した物を確認する。
		final T matchedCondition = evaluateCondition(executedTime);
		// sleepTime counts down by one execute interval per call: with 180 and an interval of 60
		// it reads 120, 60, then 0, so the third call acts. A value at or below zero is left as
		// is.
		if (sleepTime > 0) {
			sleepTime -= getExecuteInterval();
		}
		if (sleepTime <= 0) {
			// 全条件を未実行状態にし、一致条件があればそれで実行
			for (T cnd : getConditions()) {
				cnd.setActive(false);
			}
			if (matchedCondition != null) {
				matchedCondition.setActive(true);
				doAction(executedTime, matchedCondition);
				getStatus().setInt(STS_CND_NO, matchedCondition.getId());
			} else {
				getStatus().remove(STS_CND_NO);
			}
		}
	}

	protected T evaluateCondition(Date executedTime) throws LogicException {
		T matchedCondition = null;
		List<T> conds = getConditions();
		for (T cnd : conds) {
			// The first match in list order wins; later conditions are still evaluated but
			// ignored.
			if (cnd.isMatched(executedTime) && matchedCondition == null) {
				matchedCondition = cnd;
			}
		}
		return matchedCondition;
	}

	/**
	 * 設定に指定した開始時間を記録する。
	 * 
	 * @param dayId 開始時間を設定する日ID
	 * @param type 開始時間の設定タイプ
	 * @param delay 遅延
	 * @param hour 時間
	 * @param minute 分
	 * 
	 */
	protected void setStartTime(int dayId, TimeType type, int delay, int hour, int minute) {
		// Writes the same StartType-n key that onInit scans, so a new dayId adds a condition on
		// the next onInit if the indexes stay consecutive.
		String syllable = "-" + dayId;
		MapParams config = getConfig();
		config.setString("StartType" + syllable, type.toString());
		config.setInt("StartDelay" + syllable, delay);
		config.setInt("StartHour" + syllable, hour);
		config.setInt("StartMinute" + syllable, minute);
	}

	/**
	 * 設定に指定した終了時間を記録する。
	 * 
	 * @param dayId 終了時間を設定する日ID
	 * @param type 終了時間の設定タイプ
	 * @param delay 遅延
	 * @param hour 時間
	 * @param minute 分
	 * 
	 */
	protected void setEndTime(int dayId, TimeType type, int delay, int hour, int minute) {
		String syllable = "-" + dayId;
		MapParams config = getConfig();
		config.setString("EndType" + syllable, type.toString());
		config.setInt("EndDelay" + syllable, delay);
		config.setInt("EndHour" + syllable, hour);
		config.setInt("EndMinute" + syllable, minute);
	}
	
	/**
	 * メインループ実行時に呼び出す。一致した条件に関連づいた処理を呼び出し
	 * @param currentDateTime 実行時刻
	 * @param condition 一致した条件
	 */
	protected abstract void doAction(Date currentDateTime, T condition) throws LogicException;
	
	/**
	 * ロジック毎に設定された条件の生成
	 * @param dayId IDの添字
	 * @return dayIdに合致した条件
	 */
	protected abstract T createCondition(int dayId);
}
