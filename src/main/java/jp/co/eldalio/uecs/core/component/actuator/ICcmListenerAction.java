/*
 * Action driven by CCMs: ActuatorComponent uses isAccepted to choose modes, isExpired to detect
 * inactivity, and getCcmServices to attach its listener.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;

public interface ICcmListenerAction extends IActuatorAction {
	/**
	 * 外部指令（またはＣＣＭ）を受け付けるか否かを返す。
	 */
	public boolean isAccepted(Ccm value);
	public boolean isExpired();
	public void addCcmService(CcmService ... service);
	public CcmService[] getCcmServices();
}
