/*
 * Moves linked positioners toward the matched condition's target, by at most the step size per run
 * and within 0 to 100. It deactivates the other conditions and resets the matched condition's ADD
 * check values. The resting sleep is applied only when the target changes.
 */
package jp.co.eldalio.pi.logic.rulebased;

import java.util.Date;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.core.RuleItem;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.behavior.IPositioner;

public class RuleBasedPositionLogic extends RuleBasedLogicBase<RuleBasedPositionCondition> {

	/**
	 * 直前の実行ターゲットポジション
	 */
	private int lastTargetPosition = -1;

	public RuleBasedPositionLogic(Long id) {
		super(id);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		this.lastTargetPosition = -1;
	}

	@Override
	protected void doAction(Date evalTime, RuleBasedPositionCondition condition) throws LogicException {

		if (condition.getTargetPosition() == null) {
			return;
		}

		int cpos, tpos, step, diff;
		// With no previous output, movement is measured from 0.
		cpos = this.getPreValue() != null ? this.getPreValue().intValue() : 0;
		tpos = condition.getTargetPosition().intValue();
		step = 0;
		if (condition.getStepPosition() != null) {
			step = condition.getStepPosition().intValue();
		}

		diff = tpos - cpos;
		// Example: current 20, target 80, step 15 gives 35. Current 20, target 10, step 15 gives
		// diff -10, which is within the step, so the target stays 10.
		if (step > 0 && Math.abs(diff) > step) {
			if (diff > 0) {
				tpos = cpos + step;
			} else if (diff < 0) {
				tpos = cpos - step;
			}
		}

		if (tpos < 0) {
			tpos = 0;
		} else if (tpos > 100) {
			tpos = 100;
		}

		// Every other condition is deactivated. ADD-type items of the matched condition are zeroed
		// so their count starts again.
		for (RuleBasedPositionCondition cnd : this.getConditions()) {
			if (cnd != condition) {
				cnd.setActive(false);
			} else {
				for (RuleItem rcond : cnd.getRuleItems()) {
					if ("ADD".equals(rcond.getCheckType())) {
						rcond.setCheckValue(0);
					}
				}
			}
		}

		this.actuate(evalTime, condition, tpos);

		if (this.lastTargetPosition != tpos) {
			// getInactiveInterval is set together with the target, so it is not null here.
			this.setSleepTime(condition.getInactiveInterval().intValue());
		}

		this.lastTargetPosition = tpos;

		if (this.isLogEnabled()) {
			SysLogger.log(SysLogger.Category.LOGIC, MessageCode.AUTO_ACTION, this.getConfig().getString("LogicName"), condition.getName());
		}

	}

	@Override
	public boolean isLinkable(Class<?> compoType) {
		return IPositioner.class.isAssignableFrom(compoType);
	}

	@Override
	protected RuleBasedPositionCondition createCondition(int id) {
		return new RuleBasedPositionCondition(id);
	}

}
