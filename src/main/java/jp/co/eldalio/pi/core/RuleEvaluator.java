/*
 * Decides whether a rule applies at a given moment by combining an optional TimeSlot with up to
 * five RuleItem conditions read from configuration. importParams builds the items and restores
 * saved ADD totals from the work table. isMatched checks the time slot, tests each enabled item
 * against its component's current value, and combines the results with AND or OR. Items keep state
 * between calls, which reset clears together with the stored totals.
 */
package jp.co.eldalio.pi.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleEvaluator {
	
	public static final int MAX_AUTO_RELATE_SIZE = 5;
	
	/**
	 * This is 86,400,000 ms, which fits in an int without overflow.
	 */
	private static final long ONE_DAYS = 24 * 60 * 60 * 1000;
	
	private static final Log LOGGER = LogFactory.getLog(RuleEvaluator.class);
	
	private static final String KEY_EVAL_ID = "RuleEvalId";
	
	private static final String KEY_EVAL_CHECK = "RuleEvalCheck";

	private static final String KEY_EVAL_VALUE = "RuleEvalValue";

	private static final String KEY_EVAL_SIGN = "RuleEvalSign";

	public static final String KEY_EVAL_TYPE = "RuleEvalType";

	public static final String RELATE_TYPE_AND = "AND";
	
	public static final String RELATE_TYPE_OR = "OR";
	
	public static final String CHECK_TYPE_RAW = "RAW";
	
	public static final String CHECK_TYPE_DIFF = "DIFF";
	
	public static final String CHECK_TYPE_ADD = "ADD";
	
	public static final String SIGN_GE = "GE";
	
	public static final String SIGN_LE = "LE";

	/**
	 * The key is built from the evaluator id, component id, check type, the evaluator id again and
	 * the item id, for example "R1-Rule-42-ADD-R1-3".
	 */
	public static final String WORK_ID = "%s-Rule-%s-%s-%s-%d";
	
	private String id;
	
	private int no;
	
	private String relateType;
	
	private TimeSlot timeSlot;
	
	private List<RuleItem> ruleItems = new ArrayList<>();
	
	private int activeCount;
	
	private int evaluatedCount;
	
	private int matchedCount;

	public RuleEvaluator(String id) {
		this(id, 0);
	}
	
	public RuleEvaluator(String id, int no) {
		this.id = id;
		this.no = no;
	}
	
	public List<RuleItem> getRuleItems() {
		return ruleItems;
	}
	
	public void setTimeSlot(TimeSlot timeSlot) {
		this.timeSlot = timeSlot;
	}
	
	public int getActiveCount() {
		return this.activeCount;
	}
	
	public int getEvaluatedCount() {
		return this.evaluatedCount;
	}

	public boolean isMatched(Date evalTime) {
		// With neither a time slot nor a relation type there is nothing to test, so the rule does
		// not match.
		if (this.timeSlot == null && (this.relateType == null || this.relateType.isEmpty())) {
			return false;
		}
		
		boolean matched = true;
		if (this.timeSlot != null) {
			matched = this.timeSlot.isMatched(evalTime);
		}
		if (!matched) {
			return false;
		}
		// The counters are cleared on each call, so the getters report only the latest evaluation.
		if (this.relateType != null && !this.relateType.isEmpty()) {
			this.matchedCount = 0;
			this.evaluatedCount = 0;
			this.activeCount = 0;
			double eval;
			IUecsNode node = SysRuntime.getNode();
			for (RuleItem rcond : ruleItems) {
				if (!rcond.isEnabled()) {
					continue;
				}
				this.activeCount++;

				// A missing component or a null value is counted as active but not as matched, so
				// it fails an AND rule.
				IComponent comp = node.getComponent(rcond.getComponentId());
				if (comp != null && comp.getValue() != null) {
					this.evaluatedCount++;
					Number val = comp.getValue();
					// evaluation
					eval = 0d;
					if (CHECK_TYPE_RAW.equals(rcond.getCheckType())) {
						eval = val.doubleValue();
					} else if (CHECK_TYPE_DIFF.equals(rcond.getCheckType())) {
						// The first DIFF sample only records a baseline and does not match. For
						// example, values 10 and then 13 give eval 3 on the second call.
						if (rcond.getPreValue() == null) {
							rcond.setPreValue(val);
							continue;
						}
						eval = val.doubleValue() - rcond.getPreValue().doubleValue();
						rcond.setPreValue(val);
					} else if (CHECK_TYPE_ADD.equals(rcond.getCheckType())) {
						// ADD keeps a running total: a stored total of 5 plus a value of 2 gives
						// 7. The total is saved so it can be restored later.
						eval = val.doubleValue();
						if (rcond.getCheckValue() != null) {
							eval += rcond.getCheckValue().doubleValue();
						}
						// checkValue を保存
						try {
							WorkDao.saveWorkData(String.format(WORK_ID, this.id, rcond.getComponentId(), rcond.getCheckType(), this.id, rcond.getId()), System.currentTimeMillis(), eval);
						} catch (SQLException e) {
							LOGGER.warn(e.getMessage(), e);
						}
					}
					rcond.setCheckValue(eval);

					// check condition
					if ((SIGN_GE.equals(rcond.getSign()) && eval < rcond.getValue().doubleValue())
							|| (SIGN_LE.equals(rcond.getSign()) && eval > rcond.getValue().doubleValue())) {
						continue;
					}
					this.matchedCount++;
				}
			}
			// AND needs every enabled item to match, so a rule with no enabled items matches. OR
			// needs at least one match. Any other relation type fails.
			if ((RELATE_TYPE_AND.equals(relateType) && activeCount == matchedCount)
					|| (RELATE_TYPE_OR.equals(relateType) && matchedCount > 0)) {
				matched = true;
			} else {
				matched = false;
			}
		} else {
			matched = true;
		}
		
		return matched;
	}
	
	public void reset() {
		for (RuleItem rcond : this.ruleItems) {
			rcond.reset();
			if (CHECK_TYPE_ADD.equals(rcond.getCheckType())) {
				try {
					WorkDao.deleteWorkData(String.format(WORK_ID, this.id, rcond.getComponentId(), rcond.getCheckType(), this.id, rcond.getId()));
				} catch (SQLException e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}
	}
	
	public void importParams(MapParams config) {
		String subno = "";
		// Evaluator 0 reads unsuffixed keys such as RuleEvalType. Evaluator 2 reads RuleEvalType-2
		// and item keys such as RuleEvalId-2-1.
		if (this.no > 0) {
			subno = "-" + this.no;
		}
		this.ruleItems = new ArrayList<>();
		this.relateType = config.getString(KEY_EVAL_TYPE + subno, "");
		if (!relateType.isEmpty()) {
			// All five slots are created even when unconfigured, and isEnabled later skips the
			// incomplete ones. Non-numeric id or value text throws NumberFormatException.
			for (int i = 1; i <= MAX_AUTO_RELATE_SIZE; i++) {
				String relateId = config.getString(KEY_EVAL_ID + subno + "-" + i);
				String value = config.getString(KEY_EVAL_VALUE + subno + "-" + i);
				String sign = config.getString(KEY_EVAL_SIGN + subno + "-" + i);
				String checkType = config.getString(KEY_EVAL_CHECK + subno + "-" + i);
				RuleItem rcond = new RuleItem();
				rcond.setId(i);
				rcond.setComponentId(relateId == null ? null : Long.parseLong(relateId));
				rcond.setSign(sign);
				rcond.setCheckType(checkType);
				if (value != null) {
					rcond.setValue(Double.parseDouble(value));
				}
				// checkValue を rcond にセット
				if (CHECK_TYPE_ADD.equals(rcond.getCheckType())) {
					WorkDataEntity wd = null;
					try {
						wd = WorkDao.getWorkData(String.format(WORK_ID, this.id, rcond.getComponentId(), rcond.getCheckType(), this.id, rcond.getId()));
					} catch (SQLException e) {
						LOGGER.warn(e.getMessage(), e);
					}
					// 保存値が1日以内かつ timeSlot 内の場合のみ復元する
					if (wd != null && wd.getTime() > (System.currentTimeMillis() - ONE_DAYS)
							&& this.timeSlot != null && this.timeSlot.isMatched(new Date(wd.getTime()))) {
						rcond.setCheckValue(wd.getValue());
					}
				}
				ruleItems.add(rcond);
			}
		}
	}
}
