/*
 * Base for rule-based logics: it evaluates time-slot conditions and copies each rule item's check
 * value into the status. Through actuate, subclasses send a chosen value to every linked actuator.
 * The last output value is saved when the logic stops and restored when it starts, under a work
 * key built from the logic id. getControlValue returns that value, so it stays null until a value
 * is restored or actuated.
 */
package jp.co.eldalio.pi.logic.rulebased;

import java.util.Date;

import jp.co.eldalio.pi.core.RuleItem;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.pi.logic.TimeSlotLogic;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

public abstract class RuleBasedLogicBase<T extends RuleBasedLogicCondition> extends TimeSlotLogic<T> {

	/**
	 * パラメータキー：名前
	 */
	public static final String STS_COND_NAME = "ConditionName";

	/**
	 * パラメータキー：評価結果(個別)
	 */
	public static final String STS_EVAL_CHECK_VALUE = "RuleEvalCheckValue-";

	/**
	 * パラメータキー：制御値
	 */
	public static final String STS_CTRL = "CTRL";

	/**
	 * 直前に実行した条件
	 */
	private RuleBasedLogicCondition preCond;

	/**
	 * 直前の出力値
	 */
	private Number preValue;

	/**
	 * Built in onStart, so it is null before the first start.
	 */
	private String workKey;

	public RuleBasedLogicBase(Long id) {
		super(id);
		MapParams config = this.getConfig();
		config.setInt("ExecuteInterval", 10);
	}

	protected Number getPreValue() {
		return preValue;
	}

	@Override
	protected void onStart() throws Exception {
		this.workKey = "L:" + this.getId() + ".preValue";
		WorkDataEntity wd = WorkDao.getWorkData(workKey);
		// Restored as an int; it stays null when nothing was saved, so callers of getPreValue must
		// handle null.
		this.preValue = wd != null ? wd.getValue().intValue() : null;
		super.onStart();
	}

	@Override
	protected void onStop() throws Exception {
		// Nothing is saved while no value has been output or restored.
		if (this.preValue != null) {
			WorkDao.saveWorkData(workKey, System.currentTimeMillis(), this.preValue.intValue());
		}
		super.onStop();
	}

	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		return this.preValue;
	}

	@Override
	protected T evaluateCondition(Date executedTime) throws LogicException {
		T matched = super.evaluateCondition(executedTime);
		MapParams status = this.getStatus();
		// Example key: condition 3, item 5 gives RuleEvalCheckValue-3-5. A null check value
		// removes the key, so no stale number remains.
		for (RuleBasedLogicCondition cond : this.getConditions()) {
			for (RuleItem item : cond.getRuleItems()) {
				String key = STS_EVAL_CHECK_VALUE + cond.getId() + "-" + item.getId();
				Number num = item.getCheckValue();
				if (num != null) {
					status.setDouble(key, num.doubleValue());
				} else {
					status.remove(key);
				}
			}
		}
		return matched;
	}

	protected void actuate(Date time, RuleBasedLogicCondition cond, Number value) throws LogicException {
		try {
			// Status is updated and logged only when the condition or value changes, but the
			// actuators are operated on every call.
			if (this.preCond == null || this.preCond != cond || this.preValue == null || !this.preValue.equals(value)) {
				MapParams contents = this.getStatus();
				contents.setString(STS_COND_NAME, cond.getName());
				contents.setInt(STS_CTRL, value.intValue());
				this.log(this.getStatus());
				this.preCond = cond;
				this.preValue = value;
			}

			for (ActuatorComponent actuator : this.getLinkedActuators()) {
				this.operate(actuator, value, false);
			}

		} catch (Exception e) {
			throw new LogicException(e);
		}

	}

}
