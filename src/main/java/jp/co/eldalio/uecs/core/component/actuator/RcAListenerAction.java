/*
 * Applies the latest value from the active RcA service to an actuator, both on start and on each
 * execute; stopping does nothing.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * コントローラからの受信値に応じて動作させるアクションです。
 * 
 */
public class RcAListenerAction extends ActuatorActionBase {

	private static final Log LOGGER = LogFactory.getLog(RcAListenerAction.class);
	
    @Override
	public void onStart(ActuatorComponent component) throws Exception {
		execute(component);
    }

    @Override
	public void onStop(ActuatorComponent component) throws Exception {
	}

    @Override
	public void execute(ActuatorComponent component) throws Exception {

		// 受信値の取得
		CcmService ccmSv = component.getActiveRcAService();
		// Without an active service, a CCM or a numeric value, nothing changes.
		if (ccmSv == null || ccmSv.getCcm() == null) {
			return;
		}
		Number num = ccmSv.getCcm().getNumberValue();
		if (num == null) {
			return;
		}
		int val = num.intValue();
			// The value is clamped to 0..100, so 150 opens a positioner to 100%, and any positive
			// value switches a switcher on.
			if (val < 0) val = 0;
			else if (val > 100) val = 100;
			if (component instanceof IPositioner) {
				// 開閉アクチュエータだったらそのまま移動値に変換
		    	if (LOGGER.isDebugEnabled()) {
		    		LOGGER.debug(String.format("rcA control. name=%s, value=%d", 
		    				component.getConfig().getString("ComponentName"), val));
		    	}
				IPositioner posAct = (IPositioner)component;
				posAct.setPosition(val);
			} else if (component instanceof ISwitcher) {
				// スイッチ系アクチュエータの場合はすべてon/off
				ISwitcher setAct = (ISwitcher)component;
				if (val > 0) {
					setAct.on();
				} else {
					setAct.off();
				}
			} else {
				// Other components get the raw received number, not the clamped one.
				component.setValue(num);
			}
	}

}
