/*
 * Per-condition settings for outside-air-temperature logic, keyed by actuator id. init() walks the
 * logic's linked actuators in order and reads each actuator's window open and close limits from
 * config keys built from the condition id and a 1-based position. For actuators that are both
 * IPositioner and WindowActuator, it also reads rain directions and a rain alert limit from keys
 * built from the position alone. The getters return the stored values, with fallbacks for the
 * direction and rain-limit maps.
 */
package jp.co.eldalio.pi.logic;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.WindowActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

public class AirTempCondition extends ComplexLogicCondition {

	public static final String KEY_WINDOW_OPEN_LIMIT = "WindowOpenLimit-";
	public static final String KEY_WINDOW_CLOSE_LIMIT = "WindowCloseLimit-";
	public static final String KEY_RAIN_ALERT_LIMIT = "RainAlertLimit";
	public static final String KEY_DIRECTION = "Direction";

	public static final long ONE_MINUTE = 60 * 1000;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;

	private final Map<Long, int[]> directionMap = new HashMap<Long, int[]>();
	private final Map<Long, Integer> openLimitMap = new HashMap<Long, Integer>();
	private final Map<Long, Integer> closeLimitMap = new HashMap<Long, Integer>();
	private final Map<Long, Integer> rainAlertLimitMap = new HashMap<Long, Integer>();

	public AirTempCondition(int id) {
		super(id);
	}

	public AirTempCondition(int id, boolean cascade) {
		super(id, cascade);
	}

	/**
	 * Only ids of linked actuators get an entry; any other id returns null, and unboxing that null
	 * into int throws NullPointerException.
	 */
	public int getWindowOpenLimit(Long componentId) {
		return openLimitMap.get(componentId);
	}

	public int getWindowCloseLimit(Long componentId) {
		return closeLimitMap.get(componentId);
	}

	/**
	 * Unlike the window limits, a missing id here gives 0 and a missing direction gives an empty
	 * array, both for actuators that are not window positioners.
	 */
	public int getRainAlertLimit(Long componentId) {
		return rainAlertLimitMap.containsKey(componentId) ? rainAlertLimitMap.get(componentId) : 0;
	}
	
	public int[] getDirection(Long componentId) {
		return directionMap.containsKey(componentId) ? directionMap.get(componentId): new int[0];
	}

	@Override
	public void init(MapParams config) {
		super.init(config);
		int condId = this.getId();

		List<ActuatorComponent> actuators = this.getLogic().getLinkedActuators();
		for (int i = 0; i < actuators.size(); i++) {
			// Positions are 1-based, so with condition id 2 the second actuator reads
			// "WindowOpenLimit-2-2" (default 100) and "WindowCloseLimit-2-2" (default 0).
			String index = "-" + (i + 1);
			ActuatorComponent actuator = actuators.get(i);
			openLimitMap.put(actuator.getId(),
					(Integer) config.getInt(KEY_WINDOW_OPEN_LIMIT + condId + index, 100));
			closeLimitMap.put(actuator.getId(),
					(Integer) config.getInt(KEY_WINDOW_CLOSE_LIMIT + condId + index, 0));
			// The direction and rain-limit keys leave out the condition id, so every condition
			// reads the same "Direction-n" and "RainAlertLimit-n" values.
			if (actuator instanceof IPositioner && actuator instanceof WindowActuator) {
				// 雨イベントが発生する方向
				String dirs = config.getString(KEY_DIRECTION + index, "[]");
				// A value starting with "[" is parsed as a JSON int array, e.g. "[90,180]" gives
				// {90, 180}; "[]" is stored as {-1}, and JSON that fails to parse stores nothing,
				// so getDirection() returns an empty array.
				if (dirs.startsWith("[")) {
					try {
						int[] dirList = (new ObjectMapper().readValue(dirs, new TypeReference<int[]>() {
						}));
						if (dirList.length > 0) {
							this.directionMap.put(actuator.getId(), dirList);
						}
						else {
							this.directionMap.put(actuator.getId(), new int[] {-1});
						}
					} catch (IOException e) {
						// 解析できない場合は記録しない
					}
				}
				else {
					// Any other value is parsed as a single integer, e.g. "45" gives {45}; text
					// that is not a number stores {-1}.
					int dir = -1;
					try {
						dir = Integer.parseInt(dirs);
					}
					catch (NumberFormatException e) {
					}
					this.directionMap.put(actuator.getId(), new int[] {dir});
				}

				// 雨が降り始めてから閉じるまでの時間(分)（0の場合は即時にのみ閉じる）
				int limit = config.getInt(KEY_RAIN_ALERT_LIMIT + index, 0);
				// Stored only for window positioners; the config value is in minutes, with 0 as
				// the default.
				rainAlertLimitMap.put(actuator.getId(), limit);
			}
		}

	}

}
