/*
 * Holds one numbered alert rule from the main curtain logic's config and reports whether its alert
 * component is currently raised. Each cycle the Ls handler asks every rule isMatched() and drives
 * the curtain to the position of the first active rule that has one.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

public class CurtainAlertAction {
	public static final String KEY_ALERT_ID = "AlertId";
	public static final String KEY_ALERT_POSITION = "AlertPosition";
	public static final String KEY_ALERT_LS_ENABLED = "AlertLsEnabled";
	public static final String KEY_ALERT_TH_ENABLED = "AlertThEnabled";

	private int no;
	private Long alertComponentId;
	private int position;

	private boolean lsEnabled;
	private boolean thEnabled;

	public CurtainAlertAction(int no) {
		this.no = no;
	}

	/**
	 * Keys carry "-" and the rule number, so rule 2 reads AlertId-2, AlertPosition-2 and so on. A
	 * missing position becomes -1, which the handler skips.
	 */
	public void init(MapParams config) {
		final String idx = "-" + getNo();
		alertComponentId = config.getLong(KEY_ALERT_ID + idx);
		position = config.getInt(KEY_ALERT_POSITION + idx, -1);
		lsEnabled = config.getBoolean(KEY_ALERT_LS_ENABLED + idx, false);
		thEnabled = config.getBoolean(KEY_ALERT_TH_ENABLED + idx, false);
	}

	public boolean isMatched() {
		IComponent comp = SysRuntime.getNode().getComponent(alertComponentId);
		if (comp != null) {
			Number v = comp.getValue();
			if (v != null && v.intValue() > 0) {
				return true;
			}
		}
		return false;
	}

	public int getNo() {
		return no;
	}

	public int getPosition() {
		return position;
	}

	public boolean isLsEnabled() {
		return lsEnabled;
	}

	public boolean isThEnabled() {
		return thEnabled;
	}

}
