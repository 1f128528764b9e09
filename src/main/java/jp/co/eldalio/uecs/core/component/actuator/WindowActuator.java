/*
 * A window positioner preset with a 3 s reverse wait, 100 s full travel each way and a 30 s
 * correction, which is added to runs to 0% or 100%.
 */
package jp.co.eldalio.uecs.core.component.actuator;

/**
 * 窓アクチュエータのコンポーネントです。
 *
 */
public class WindowActuator extends PositionActuator {

	/**
	 * コンストラクタ
	 * @param id
	 */
	public WindowActuator(Long id) {
		super(id);
        getConfig().setInt(PositionActuator.KEY_REVERSE_WAIT_TIME, 3);
        getConfig().setInt(PositionActuator.KEY_FULL_OPEN_TIME, 100);
        getConfig().setInt(PositionActuator.KEY_FULL_CLOSE_TIME, 100);
        getConfig().setBoolean(PositionActuator.KEY_GAP_CORRECTION, true);
        getConfig().setInt(PositionActuator.KEY_GAP_CORRECTION_TIME, 30);
	}
}
