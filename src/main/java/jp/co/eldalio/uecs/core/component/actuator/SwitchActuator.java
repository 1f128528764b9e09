/*
 * Models an on/off actuator. As sender it writes 1 or 0 as its own value; as receiver it clears
 * RcM and sends the command as an RcA value. Every non-null value it sets is passed on to
 * ISwicherListener listeners, and each action mode starts with a fixed switch action at
 * DefaultValue.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.IComponentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * on/offで動作するアクチュエータのコンポーネントです。
 *
 */
public class SwitchActuator extends ActuatorComponent 
	implements ISwitcher {

	private static final Log LOGGER = LogFactory.getLog(SwitchActuator.class);
	
	/**
	 * コンストラクタ
	 * @param id
	 */
	public SwitchActuator(Long id) {
		super(id);
        getConfig().setString("CcmUnit", "");
        getConfig().setInt("CcmCast", 0);
	}

    @Override
	public void on() {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("name="+getConfig().getString("ComponentName")
    				+" [on]");
    	}
        // The sender writes the output directly; the receiver clears any manual RcM command before
        // sending RcA.
        if (isSender()) {
            setValue(1);
        } else {
        	// RcMのクリア
        	setRcMValue(null);
        	// RcAへの設定＝アクチュエータへの指示
        	setRcAValue(1);
        }
    }

    @Override
	public void off() {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("name="+getConfig().getString("ComponentName")
    				+" [off]");
    	}
    	if (isSender()) {
            setValue(0);
        } else {
        	// RcMのクリア
        	setRcMValue(null);
        	// RcAへの設定＝アクチュエータへの指示
        	setRcAValue(0);
        }
    }
    
    @Override
	public boolean isOn() {
        // Only exactly 1 counts as on and only null or 0 as off, so a value such as 2 is neither.
        return (getValue() != null && getValue().intValue() == 1);
    }
    
    @Override
	public boolean isOff() {
        return (getValue() == null || getValue().intValue() == 0);
    }
    
    /**
     * 小数点以下を含む値から、アクチュエータの on/off 状態を判定します。
     * @param val
     * @return true:on, false:off
     */
    protected boolean getState(double val) {
    	// Any value of 1.0 or more is on; 0.99 is off.
    	boolean state = false;
    	if (val >= 1.0) {
    		state = true;
    	}
    	return state;
    }
    
    @Override
    protected void onInit() throws Exception {
        super.onInit();
        
        // Each mode gets its own action instance, all seeded with the same DefaultValue.
        FixedSwitchAction webAction = new FixedSwitchAction(); 
        webAction.setValue(getConfig().getInt("DefaultValue", 0));
        setAction(ActionMode.WEB, webAction);
        
        FixedSwitchAction autoAction = new FixedSwitchAction(); 
        autoAction.setValue(getConfig().getInt("DefaultValue", 0));
        setAction(ActionMode.Autonomy, autoAction);
        
        FixedSwitchAction stdAction = new FixedSwitchAction(); 
        stdAction.setValue(getConfig().getInt("DefaultValue", 0));
        setAction(ActionMode.Standalone, stdAction);
    }

	@Override
	public void setValue(Number value) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("name="+getConfig().getString("ComponentName")
    				+", value="+value);
    	}
    	super.setValue(value);
    	// Listeners are called after the parent stores the value. A null value is stored but not
    	// announced, and 1.6 is announced as 1.
    	if (value != null) {
        	for (IComponentListener lsn : getListeners()) {
    			if (lsn instanceof ISwicherListener) {
    				((ISwicherListener)lsn).switcherStateChanged(value.intValue());
    			}
    		}
    	}
	}

}
