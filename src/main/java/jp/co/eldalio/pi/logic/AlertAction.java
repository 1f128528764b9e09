/*
 * Holds one numbered alert action, read from config keys that end in "-" plus its number. It names
 * an alert component, the target actuators, a position range and a switch state. Handlers call
 * isMatched each cycle, and when it is true they apply the range or switch state to that actuator.
 */
package jp.co.eldalio.pi.logic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * AP制御クラス
 */
public class AlertAction {
	public static final String KEY_ALERT_ID = "AlertId";
	public static final String KEY_ALERT_TARGET_ID = "AlertTargetId";
	public static final String KEY_ALERT_POSITION_MIN = "AlertPositionMin";
	public static final String KEY_ALERT_POSITION_MAX = "AlertPositionMax";
	public static final String KEY_ALERT_SWITCH_STATE = "AlertSwitchState";

	private int no;
	private Long alertComponentId;
	private List<Long> targetComponentIds;
	private int alertPositionMin;
	private int alertPositionMax;
	private int alertSwitchState;

	/**
	 * AP制御クラスの生成。
	 * @param no 番号
	 */
	public AlertAction(int no) {
		this.no = no;
	}

	/**
	 * MapParamsから設定値を読み込み。
	 * @param params 設定値
	 * @throws JsonProcessingException 対象IDの解析に失敗した場合
	 */
	public void init(MapParams params) throws JsonProcessingException {
		// Example: no=2 reads keys such as "AlertId-2" and "AlertTargetId-2".
		String idx = "-" + this.getNo();

		this.alertComponentId = params.getLong(KEY_ALERT_ID + idx);
		this.alertPositionMin = params.getInt(KEY_ALERT_POSITION_MIN + idx, 0);
		// The defaults 0..100 leave a position actuator's range unchanged.
		this.alertPositionMax = params.getInt(KEY_ALERT_POSITION_MAX + idx, 100);
		this.alertSwitchState = params.getInt(KEY_ALERT_SWITCH_STATE + idx, 0);
		// Target ids are stored as a JSON array of numbers; the default "[]" gives an empty list,
		// which never matches.
		String arr = params.getString(KEY_ALERT_TARGET_ID + idx, "[]");
		ObjectMapper jsonMapper = new ObjectMapper();
		// Arrays.asList returns a fixed-size list backed by the parsed array.
		this.targetComponentIds = Arrays.asList(jsonMapper.readValue(arr, Long[].class));
	}

	/**
	 * AP値達成状態かどうかを返す。
	 * @param componentId 対象コンポーネントID
	 * @return AP値達成状態かつ対象に含まれる場合true
	 */
	public boolean isMatched(Long componentId) {
		// The alert component is looked up at each call, so matching follows its live value. A
		// value counts as active only if intValue() is above 0, so a value like 0.5 truncates to 0
		// and does not match.
		IComponent comp = SysRuntime.getNode().getComponent(this.alertComponentId);
		if (comp != null) {
			Number v = comp.getValue();
			if (v != null && v.intValue() > 0) {
				return this.targetComponentIds.contains(componentId);
			}
		}
		return false;
	}

	/**
	 * 番号を取得。
	 * @return 番号
	 */
	public int getNo() {
		return no;
	}

	/**
	 * 閉鎖位置。
	 * @return 閉鎖位置
	 */
	public int getAlertPositionMin() {
		return alertPositionMin;
	}

	/**
	 * 開放位置。
	 * @return 開放位置
	 */
	public int getAlertPositionMax() {
		return alertPositionMax;
	}

	/**
	 * スイッチ状態。
	 * @return スイッチ状態
	 */
	public int getAlertSwitchState() {
		return alertSwitchState;
	}
}
