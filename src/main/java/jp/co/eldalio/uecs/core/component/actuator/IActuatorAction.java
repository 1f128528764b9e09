/*
 * Contract for a mode's behavior: ActuatorComponent calls onStart and onStop on mode switches,
 * calls execute after choosing a mode, and checks isEnabled when falling back.
 */
package jp.co.eldalio.uecs.core.component.actuator;

public interface IActuatorAction {
	/** 有効な場合、trueを返す。*/
	public boolean isEnabled();
	public void setEnabled(boolean enable);
	/** 動作モード開始時に呼び出されるメソッド */
	public void onStart(ActuatorComponent component) throws Exception;
	/** 動作モード終了時に呼び出されるメソッド */
	public void onStop(ActuatorComponent component) throws Exception;
	public void execute(ActuatorComponent component) throws Exception;
}
