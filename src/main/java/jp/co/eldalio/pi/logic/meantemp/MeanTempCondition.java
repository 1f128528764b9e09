/*
 * Holds one mean-temperature time slot's limits and per-actuator settings, read from the config
 * when the owning logic initialises it; the handlers then look values up by actuator id.
 */
package jp.co.eldalio.pi.logic.meantemp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.logic.AirTempCondition;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 夜間の平均気温目標での冷暖房ロジックのコンディション
 *
 */
public class MeanTempCondition extends AirTempCondition {

	public static final int DAY_ID = 1;
	public static final int NIGHT_ID = 2;
	
	public static final String KEY_WINDOW_DEHUM_POS = "WindowDehumPos-";

	public static final String KEY_TEMP_OFFSET = "TempOffset-";
	public static final String KEY_SENSITIVITY = "Sensitivity-";
	public static final String KEY_TEMP_MIN = "TempMin-";
	public static final String KEY_TEMP_MAX = "TempMax-";

	// 上下限値
	private double tempMin;
	private double tempMax;
	/**
	 * Keyed by actuator id; an id not loaded in init has no entry, so the Double getters return
	 * null.
	 */
	private Map<Long, Double> tempOffsetMap = new HashMap<Long, Double>();
	private Map<Long, Double> sensivilityMap = new HashMap<Long, Double>();
	private Map<Long, Integer> dehumPosMap = new HashMap<Long, Integer>();

	public MeanTempCondition(int id) {
		this(id, false);
	}

	public MeanTempCondition(int id, boolean cascade) {
		super(id, cascade);
	}

	public int getWindowDehumPos(Long componentId) {
		return dehumPosMap.get(componentId);
	}
	
	public double getTempMin() {
		return tempMin;
	}

	public double getTempMax() {
		return tempMax;
	}

	public Double getTempOffset(Long componentId) {
		return tempOffsetMap.get(componentId);
	}
	
	public Double getSensitivity(Long componentId) {
		return sensivilityMap.get(componentId);
	}

	@Override
	public void init(MapParams config) {
		super.init(config);
		// 時間帯の境界一致を無効にする
		if (getTimeSlot() != null) {
			getTimeSlot().setValidEquals(false);
		}

		int condId = getId();
		
		// Limits default to 5.0 and 30.0 when TempMin-<id> or TempMax-<id> is unset.
		tempMin = config.getDouble(KEY_TEMP_MIN + condId, 5.0);
		tempMax = config.getDouble(KEY_TEMP_MAX + condId, 30.0);

		List<ActuatorComponent> actuators = getLogic().getLinkedActuators();
		// Per-actuator keys use the condition id and the actuator's 1-based position in
		// getLinkedActuators: for condition 2 the second actuator reads TempOffset-2-2. The
		// defaults are offset 0.0, sensitivity 0.5 and dehumidify position 5.
		for (int i = 0; i < actuators.size(); i++) {
			String index = "-" + (i + 1);
			ActuatorComponent actuator = actuators.get(i);
			tempOffsetMap.put(actuator.getId(), config.getDouble(KEY_TEMP_OFFSET + condId + index, 0.0));
			sensivilityMap.put(actuator.getId(), config.getDouble(KEY_SENSITIVITY + condId + index, 0.5));
			dehumPosMap.put(actuator.getId(),config.getInt(KEY_WINDOW_DEHUM_POS + condId + index, 5));
		}
	}
}
