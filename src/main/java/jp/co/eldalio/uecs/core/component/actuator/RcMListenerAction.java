/*
 * Turns the latest value from the active RcM service into a manual command. Its sign picks up,
 * down or stop for a positioner and on or off for a switcher. Stopping the action halts a
 * positioner.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;

/**
 * コントローラからの受信値に応じて動作させるアクションです。
 *
 */
public class RcMListenerAction extends AbstractCcmListenerAction {

	/**
	 * コンストラクタ
	 */
	public RcMListenerAction() {
        super();
    }
	
	@Override
	public void onStart(ActuatorComponent component) throws Exception {
		execute(component);
	}

	@Override
	public void onStop(ActuatorComponent component) throws Exception {
		// Switchers are left untouched here.
		if (component instanceof IPositioner) {
			((IPositioner)component).stopPosition();
		}
	}

	@Override
	public void execute(ActuatorComponent component) throws Exception {
		CcmService ccmSv = component.getActiveRcMService();
		if (ccmSv == null || ccmSv.getCcm() == null) {
			return;
		}
		Ccm rcM = ccmSv.getCcm();
		Number num = rcM.getNumberValue();
		if (num == null) {
			return;
		}
		// 開閉アクチュエータだったらそのまま移動値に変換
		if (component instanceof IPositioner) {
			IPositioner posAct = (IPositioner)component;
			// intValue truncates, so 0.7 counts as 0 and stops the movement.
			if (num.intValue() > 0) {
				posAct.upPosition();
			} else if (num.intValue() < 0) {
				posAct.downPosition();
			} else {
				posAct.stopPosition();
			}
		} else if (component instanceof ISwitcher) {
			ISwitcher setAct = (ISwitcher)component;
			if (num.intValue() > 0) {
				setAct.on();
			} else {
				setAct.off();
			}
		} else {
			// Other components accept 0..100, map negative values to 0 and ignore values above
			// 100.
			if (num.intValue() >= 0 && num.intValue() <= 100) {
				component.setValue(num);
			} else if (num.intValue() < 0) {
				component.setValue(0);
			}
		}
	}

}
