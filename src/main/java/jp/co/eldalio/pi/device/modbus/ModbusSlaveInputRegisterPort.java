/*
 * Data port that mirrors one component's value as a scaled integer. The slave device registers it
 * as a listener on the component found by componentId. Initialization or an exception in the
 * component clears the value, which the register tables then read as NO_DATA.
 */
package jp.co.eldalio.pi.device.modbus;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.IComponentListener;

/**
 * Modbusスレーブ用コンポーネントポート.
 */
public class ModbusSlaveInputRegisterPort extends DataPortImpl implements IComponentListener {

    /**
     * Id of the component whose value this port mirrors; the slave device uses it to attach and
     * detach the listener.
     */
    private Long componentId;
    private int scale;

    public ModbusSlaveInputRegisterPort(String portId, Long componentId) {
        super(portId, 65538);
        this.componentId = componentId;
    }

    public Long getComponentId() {
        return this.componentId;
    }

    @Override
    public void componentInitialized(IComponent component) {
        setValue(null);
    }

    @Override
    public void componentStarted(IComponent component) {
        // nothing to do in this listener.
    }

    @Override
    public void componentStopped(IComponent component) {
        // nothing to do in this listener.
    }

    @Override
    public void componentValueUpdated(IComponent component) {
        // The scale is 10 raised to the component's CcmCast setting, with a missing setting giving
        // 1. For CcmCast 1 and a value of 21.37, the port gets 213, because the int cast
        // truncates.
        int scale = (int) Math.pow(10.0d, component.getConfig().getInt("CcmCast", 0));

        Number val = component.getValue();
        if (val != null) {
            setValue((int) (val.doubleValue() * scale));
        } else {
            setValue(null);
        }

    }

    @Override
    public void handleComponentException(IComponent component, Exception e) {
        setValue(null);
    }

}
