/*
 * Holds a photosynthesis time slot's per-actuator temperature offsets, read from the config when
 * the owning logic initialises it.
 */
package jp.co.eldalio.pi.logic.photosyn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.logic.AirTempCondition;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 光合成制御ロジックのコンディション
 *
 */
public class PhotosynthesisCondition extends AirTempCondition {

	public static final int DAY_ID = 1;
	public static final int NIGHT_ID = 2;
	
	public static final String KEY_TEMP_OFFSET = "TempOffset-";

	/**
	 * Keyed by actuator id; getTempOffset returns null for an id not loaded in init.
	 */
	private Map<Long, Double> tempOffsetMap = new HashMap<Long, Double>();

	public PhotosynthesisCondition(int id) {
		this(id, false);
	}

	public PhotosynthesisCondition(int id, boolean cascade) {
		super(id, cascade);
	}

	public Double getTempOffset(Long componentId) {
		return tempOffsetMap.get(componentId);
	}
	
	@Override
	public void init(MapParams config) {
		super.init(config);
		// 時間帯の境界一致を無効にする
		getTimeSlot().setValidEquals(false);

		// getLogic must already be set, which TimeSlotLogic.addCondition does before init.
		int condId = getId();
		List<ActuatorComponent> actuators = getLogic().getLinkedActuators();
		// The key is TempOffset-<condition id>-<1-based actuator position>, so condition 1's first
		// actuator reads TempOffset-1-1, default 0.0.
		for (int i = 0; i < actuators.size(); i++) {
			String index = "-" + (i + 1);
			ActuatorComponent actuator = actuators.get(i);
			tempOffsetMap.put(actuator.getId(), config.getDouble(KEY_TEMP_OFFSET + condId + index, 0.0));
		}
	}
}
