/*
 * Tells component listeners of mode changes; changeMode calls actionModeChanged after storing the
 * mode, even when it did not change.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.component.IComponentListener;

public interface IActuatorListener extends IComponentListener {

	/**
	 * 動作モード変更を通知する。
	 */
	public void actionModeChanged(ActuatorComponent source, ActionMode mode);
}
