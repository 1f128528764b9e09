/*
 * Holds an enabled flag for actions, true by default; setEnabled only stores it, and nothing in
 * this class consults it.
 */
package jp.co.eldalio.uecs.core.component.actuator;

/**
 * ActuatorActionの基本クラス。
 * 
 *
 */
public abstract class ActuatorActionBase implements IActuatorAction {
    
    /** 実行可能か否か */
    private boolean enabled = true;
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(){
        return this.enabled;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enable){
        this.enabled = enable;
    }
}
