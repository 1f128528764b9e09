/*
 * A time-slot condition that also needs its rule evaluator to match. At init it reads its name
 * from the config and builds the evaluator. Leaving the time slot resets the evaluator through
 * reset, which subclasses can extend.
 */
package jp.co.eldalio.pi.logic.rulebased;

import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.core.RuleEvaluator;
import jp.co.eldalio.pi.core.RuleItem;
import jp.co.eldalio.pi.logic.TimeSlotCondition;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RuleBasedLogicCondition extends TimeSlotCondition {

	private static final String DEFAULT_NAME_PREFIX = "No";

	public static final String KEY_CONDITION_NAME = "ConditionName";

	private static final Log LOGGER = LogFactory.getLog(RuleBasedLogicCondition.class);

	private String name;

	private RuleEvaluator ruleEvaluator;

	public RuleBasedLogicCondition(int id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	@Override
	public void init(MapParams config) {
		super.init(config);
		String id = "-" + this.getId();
		// Example: id 4 reads ConditionName-4 and falls back to "No-4".
		this.setName(config.getString(KEY_CONDITION_NAME + id, DEFAULT_NAME_PREFIX + id));

		// Calls getLogic().getId(), so the owning logic must be assigned before init.
		this.ruleEvaluator = new RuleEvaluator("LOGIC-" + this.getLogic().getId(), this.getId());
		this.ruleEvaluator.importParams(config);
	}

	@Override
	public boolean isMatched(Date evalTime) {
		if (!super.isMatched(evalTime)) {
			// Outside the slot the evaluator is reset, so no matching state carries into the next
			// slot.
			this.reset();
			return false;
		}

		return this.ruleEvaluator.isMatched(evalTime);
	}

	protected void reset() {
		this.ruleEvaluator.reset();
	}

	protected List<RuleItem> getRuleItems() {
		return this.ruleEvaluator.getRuleItems();
	}

}
