/*
 * Time-slot condition that can optionally link its slots into a chain. In cascade mode, each
 * slot's End settings are copied from the next slot's Start settings before the parent init reads
 * the config. The last slot ends at the first slot's start.
 */
package jp.co.eldalio.pi.logic;

import jp.co.eldalio.uecs.core.util.MapParams;

public class ComplexLogicCondition extends TimeSlotCondition {

	private boolean cascade;

	public ComplexLogicCondition(int id) {
		this(id, false);
	}

	public ComplexLogicCondition(int id, boolean cascade) {
		super(id);
		this.cascade = cascade;
	}

	@Override
	public void init(MapParams config) {
		// Example: slots -1..-3 set End-1 from Start-2 and End-2 from Start-3. At i=3, StartType-4
		// is missing, so End-3 wraps to Start-1. With only slot -1, nothing is copied.
		if (cascade) {
			// タイムチャートの多段対応
			// 自動セット前
			//  A-B, B-C, C-D
			// 自動セット後
			//  A-B, B-C, C-D, D-A
			for (int i = 1; true; ++i) {
				String stId = "-" + (i + 1),
						edId = "-" + i;

				String startType = config.getString("StartType" + stId);
				if (startType == null) {
					if (i > 1) {
						stId = "-1";
						edId = "-" + i;
						config.setString("EndType" + edId, config.getString("StartType" + stId));
						config.setString("EndDelay" + edId, config.getString("StartDelay" + stId));
						config.setString("EndHour" + edId, config.getString("StartHour" + stId));
						config.setString("EndMinute" + edId, config.getString("StartMinute" + stId));
					}
					break;
				}
				config.setString("EndType" + edId, startType);
				config.setString("EndDelay" + edId, config.getString("StartDelay" + stId));
				config.setString("EndHour" + edId, config.getString("StartHour" + stId));
				config.setString("EndMinute" + edId, config.getString("StartMinute" + stId));
			}
		}
		// This runs after the copying, so the parent init sees the filled End keys.
		super.init(config);
	}
}
