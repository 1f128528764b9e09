/*
 * Switch sensor driven through ISwitcher: on and off set 1 and 0 through the inherited setValue,
 * and the state is read back from the stored value.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * スイッチセンサー。
 * 値1をON、それ以外をOFFとして扱う。
 * 
 *
 */
public class SwitchSensor extends SensorComponent implements ISwitcher {

	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public SwitchSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setInt("CcmCast", 1);
		config.setInt(KEY_LIMIT_MIN, 0);
		config.setInt(KEY_LIMIT_MAX, 1);
	}

	@Override
	public void on() {
		setValue(1);
	}

	@Override
	public void off() {
		setValue(0);
	}

	@Override
	public boolean isOn() {
		Number val = getValue();
		// A null value counts as off, as does any value whose integer part is not 1.
		return val != null && val.intValue() == 1;
	}

	@Override
	public boolean isOff() {
		return !isOn();
	}
}
