/*
 * A speed-controlled fan driven as a positioner. It is preset with no reverse wait, 10 s full
 * travel and no correction, which gives a 25 ms timer step when there is no overlap.
 */
package jp.co.eldalio.uecs.core.component.actuator;

/**
 * 換気扇（ファンの回転数制御）アクチュエータのコンポーネントです。
 *
 */
public class VenFanSpeedActuator extends PositionActuator {

	public VenFanSpeedActuator(Long id) {
		super(id);
        getConfig().setInt(KEY_REVERSE_WAIT_TIME, 0);
        getConfig().setInt(KEY_FULL_OPEN_TIME, 10);
        getConfig().setInt(KEY_FULL_CLOSE_TIME, 10);
        getConfig().setBoolean(KEY_GAP_CORRECTION, false);
        getConfig().setInt(KEY_GAP_CORRECTION_TIME, 0);
	}

}
