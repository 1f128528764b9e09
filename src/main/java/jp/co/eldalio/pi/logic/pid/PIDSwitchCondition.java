/*
 * Reads a PID switch condition's minimum and maximum ON interval from the config and converts them
 * from seconds to milliseconds.
 */
package jp.co.eldalio.pi.logic.pid;

import jp.co.eldalio.uecs.core.util.MapParams;

public class PIDSwitchCondition extends PIDCondition {

	/**
	 * パラメータキー：ON間隔の最大値
	 */
	public static final String KEY_PID_SWITCH_INTERVAL_MAX = "PidSwitchIntervalMax";

	/**
	 * パラメータキー：ON間隔の最小値
	 */
	public static final String KEY_PID_SWITCH_INTERVAL_MIN = "PidSwitchIntervalMin";

	/**
	 * ON間隔の最大値
	 */
	private long intervalMax;

	/**
	 * ON間隔の最小値
	 */
	private long intervalMin;

	public PIDSwitchCondition(int id) {
		super(id);
	}

	@Override
	public void init(MapParams config) {
		super.init(config);
		String id = "-" + this.getId();
		// Keys carry a "-" and the condition id suffix: id 2 reads PidSwitchIntervalMax-2, a value
		// of 30 becomes 30000 ms, and a missing key gives 0.
		this.intervalMax = config.getInt(KEY_PID_SWITCH_INTERVAL_MAX + id, 0) * 1000L;
		this.intervalMin = config.getInt(KEY_PID_SWITCH_INTERVAL_MIN + id, 0) * 1000L;

	}

	public long getIntervalMax() {
		return this.intervalMax;
	}

	public long getIntervalMin() {
		return this.intervalMin;
	}

}
