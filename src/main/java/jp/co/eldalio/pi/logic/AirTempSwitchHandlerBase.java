/*
 * Runs the on/off control for a switch actuator, with alert actions taking priority. Each cycle
 * clears the last constraint reason and checks the alert actions in order. The first one matching
 * this actuator forces its switch state and is recorded as the reason. Only when no alert action
 * matches does control pass to the subclass's doExecuteSub.
 */
package jp.co.eldalio.pi.logic;

import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link SwitchActuator}制御をサポートするクラス。
 *
 * @param <T> アクチュエータ
 * @param <U> 論理
 * @param <V> 条件
 */
public abstract class AirTempSwitchHandlerBase<T extends SwitchActuator, U extends AirTempLogicBase<? extends AirTempCondition>, V extends AirTempCondition>
		extends AirTempActuatorHandlerBase<T, U, V> {

	private static final Log LOGGER = LogFactory.getLog(AirTempSwitchHandlerBase.class);

	public AirTempSwitchHandlerBase(T actuator, U logic) {
		super(actuator, logic);
	}

	@Override
	protected void doExecute(T actuator, U logic, V condition) throws Exception {
		// 最優先で動作制限の確認をします。
		MapParams status = logic.getStatus();
		final String constraintKey = getConstraintKey();
		// Clearing first stops last cycle's reason from blocking doExecuteSub now.
		status.remove(constraintKey);
		// Only the first matching alert action applies; any later ones are ignored.
		for (AlertAction alert : this.getLogic().getAlertActions()) {
			if (alert.isMatched(actuator.getId())) {
				// 動作制約を設定
				status.setString(constraintKey, "AlertAction");
				status.setInt("ActionConstraintNo", alert.getNo());
				setControlValue(alert.getAlertSwitchState());
				LOGGER.debug("id=" + actuator.getId() + ", alertNo=" + alert.getNo() + ", state=" + alert.getAlertSwitchState());
				break;
			}
		}
		// 制約があれば作動状況を設定される。
		if (status.containsKey(constraintKey)) {
			status.setString("ActionConstraint", status.getString(constraintKey));
		} else {
			doExecuteSub(actuator, logic, condition);
		}
	}

	abstract protected void doExecuteSub(T actuator, U logic, V condition) throws Exception;
}
