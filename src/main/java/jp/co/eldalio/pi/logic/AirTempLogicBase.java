/*
 * Shared base for control logic that reacts to outside temperature, rain and wind. onInit() looks
 * up the optional temperature, rain, wind-speed and wind-direction sensors by the ids in config.
 * It also reads the hold times and the wind thresholds, rebuilds the alert actions and then writes
 * defaults back into config for missing keys. Each execute() refreshes the rain alert, wind speed
 * and wind direction from the sensors before calling super.execute(). Any code that
 * super.execute() runs therefore reads this cycle's values.
 */
package jp.co.eldalio.pi.logic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 外気温を用いた共通ロジック
 * @param <T>
 */
public abstract class AirTempLogicBase<T extends AirTempCondition> extends ComplexLogic<T> {
	/**
	 * Status keys written by AirTempActuatorHandlerBase when an actuator's control value changes.
	 */
	public static final String STS_ACTION_ID = "ActionId";
	public static final String STS_ACTION_CONSTRAINT = "ActionConstraint";
	public static final String STS_ACTION_CONSTRAINT_NO = "ActionConstraintNo";
	public static final String STS_ACTION_VALUE = "ActionValue";

	public static final String KEY_TEMP_SENSOR_ID = "TempSensorId";
	public static final String KEY_RAIN_SENSOR_ID = "RainSensorId";
	public static final String KEY_RAIN_HOLD_TIME = "RainHoldTime";
	
	public static final String KEY_WIND_SPEED_SENSOR_ID = "WindSpeedSensorId";
	public static final String KEY_WIND_DIR_SENSOR_ID = "WindDirSensorId";
	public static final String KEY_WIND_SPEED_WARN1 = "WindSpeedWarn1";
	public static final String KEY_WIND_SPEED_WARN2 = "WindSpeedWarn2";
	public static final String KEY_WIND_SPEED_ALERT = "WindSpeedAlert";
	public static final String KEY_WIND_SPEED_HOLD_TIME = "WindSpeedHoldTime";

	public static final long MINUTE = 60 * 1000;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;

	/**
	 * Each sensor stays null when its id is absent from config; the getters and execute() then
	 * fall back to null or -1.
	 */
	private SensorComponent tempSensor;
	private SensorComponent rainSensor;
	private SensorComponent windSpeedSensor;
	private SensorComponent windDirSensor;
	
	// ステータスとなる値
	private double windSpeedWarn1;
	private double windSpeedWarn2;
	private double windSpeedAlert;
	private double windSpeed;
	private int windDir;
	/**
	 * Both hold times are stored in milliseconds.
	 */
	private long rainHoldTime;
	private long windSpeedHoldTime;
	// 最後に雨を検知した日時
	private long rainAlertStartTime;

	/**
	 * Recomputed on every execute(): true while the time since the last wet rain reading is at
	 * most rainHoldTime.
	 */
	private boolean rainAlert;

	private List<AlertAction> alertActions = new ArrayList<AlertAction>();

	public AirTempLogicBase(Long id) {
		super(id);
	}
	
	/**
	 * Null when no temperature sensor is configured, or when the sensor has no value.
	 */
	public Number getTemperature() {
		return tempSensor != null ? tempSensor.getValue() : null;
	}

	public boolean isRainAlert() {
		return rainAlert;
	}

	public int getWindDir() {
		return windDir;
	}
	
	public double getWindSpeed() {
		return this.windSpeed;
	}

	public double getWindSpeedWarn1() {
		return windSpeedWarn1;
	}

	public double getWindSpeedWarn2() {
		return windSpeedWarn2;
	}

	public double getWindSpeedAlert() {
		return windSpeedAlert;
	}

	public long getWindSpeedHoldTime() {
		return windSpeedHoldTime;
	}

	protected List<AlertAction> getAlertActions() {
		return this.alertActions;
	}


	@Override
	protected void onInit() throws Exception {
		super.onInit();
		EldalioPiNode node = (EldalioPiNode) this.getNode();
		MapParams config = this.getConfig();

		this.tempSensor = null;
		if (config.get(KEY_TEMP_SENSOR_ID) != null) {
			this.tempSensor = (SensorComponent) node.getComponent(config.getLong(KEY_TEMP_SENSOR_ID));
		}

		this.rainSensor = null;
		if (config.get(KEY_RAIN_SENSOR_ID) != null) {
			this.rainSensor = (SensorComponent) node.getComponent(config.getLong(KEY_RAIN_SENSOR_ID));
		}

		this.windSpeedSensor = null;
		if (config.get(KEY_WIND_SPEED_SENSOR_ID) != null) {
			this.windSpeedSensor = (SensorComponent) node.getComponent(config.getLong(KEY_WIND_SPEED_SENSOR_ID));
		}

		this.windDirSensor = null;
		if (config.get(KEY_WIND_DIR_SENSOR_ID) != null) {
			this.windDirSensor = (SensorComponent) node.getComponent(config.getLong(KEY_WIND_DIR_SENSOR_ID));
		}

		// 雨が降り始めてから閉じるまでの時間(分)（0の場合は即時にのみ閉じる）
		this.rainHoldTime = (long) config.getInt(KEY_RAIN_HOLD_TIME, 0) * MINUTE;
		// Config minutes are scaled by MINUTE, e.g. 5 becomes 300000 ms. RainHoldTime is read with
		// a default of 0 but written back below as 5, so on a first onInit with the key absent the
		// rain hold is 0.
		this.windSpeedHoldTime = (long) config.getInt(KEY_WIND_SPEED_HOLD_TIME, 0) * MINUTE;

		// These values are read before the defaults below are written, so the same default
		// values are passed here for the first onInit with missing keys.
		this.windSpeedWarn1 = config.getDouble(KEY_WIND_SPEED_WARN1, 5);
		this.windSpeedWarn2 = config.getDouble(KEY_WIND_SPEED_WARN2, 8);
		this.windSpeedAlert = config.getDouble(KEY_WIND_SPEED_ALERT, 10);

		// Cleared first so that a repeated onInit does not duplicate actions; the loop reads
		// "AlertId-1", "AlertId-2", and so on, and stops at the first missing number.
		this.alertActions.clear();
		for (int i = 1; this.getConfig().getString("AlertId-" + i) != null; i++ ) {
			AlertAction alert = new AlertAction(i);
			alert.init(this.getConfig());
			this.alertActions.add(alert);
		}


		// デフォルト値
		if (config.get("WindWarnPos1") == null) {
			config.setInt("WindWarnPos1", 30);
		}
		if (config.get("WindWarnPos2") == null) {
			config.setInt("WindWarnPos2", 10);
		}
		if (config.get(KEY_RAIN_HOLD_TIME) == null) {
			config.setInt(KEY_RAIN_HOLD_TIME, 5);
		}
		if (config.get(KEY_WIND_SPEED_HOLD_TIME) == null) {
			config.setInt(KEY_WIND_SPEED_HOLD_TIME, 5);
		}
		if (config.get(KEY_WIND_SPEED_WARN1) == null) {
			config.setDouble(KEY_WIND_SPEED_WARN1, 5);
		}
		if (config.get(KEY_WIND_SPEED_WARN2) == null) {
			config.setDouble(KEY_WIND_SPEED_WARN2, 8);
		}
		if (config.get(KEY_WIND_SPEED_ALERT) == null) {
			config.setDouble(KEY_WIND_SPEED_ALERT, 10);
		}
	}

	@Override
	protected void execute() throws Exception {
		// 雨
		Date currentTime = new Date();

		// Rain counts only when the sensor exists and its value truncates to an int above 0, e.g.
		// 0.7 gives intValue 0 and counts as dry.
		boolean rain = (this.rainSensor != null && this.rainSensor.getValue() != null && this.rainSensor.getValue().intValue() > 0);

		// 雨を検知した場合
		if (rain) {
			// 検知時刻を設定
			this.rainAlertStartTime = currentTime.getTime();
		}

		// 最後に雨を検知してから過ぎた時間が保持時間以内の場合は雨とみなす
		if ((currentTime.getTime() - this.rainAlertStartTime) <= this.rainHoldTime) {
			// rainAlertStartTime starts at 0, so before any rain the gap is huge and this is
			// false. With a 5-minute hold, rain last seen 4 minutes ago (240000 ms ≤ 300000 ms)
			// keeps the alert on, and 6 minutes ago turns it off.
			this.rainAlert = true;
		}
		else {
			this.rainAlert = false;
		}
		
		
		// 風速
		this.windSpeed = -1;
		// -1 marks "no reading", whether because no wind-speed sensor is configured or because the
		// sensor value is null.
		if (this.windSpeedSensor != null) {
			Number speed = this.windSpeedSensor.getValue();
			if (speed != null) {
				this.windSpeed = speed.doubleValue();
			}
		}
		
		// 風向
		this.windDir = -1;
		// Same -1 convention for wind direction; the value is truncated to int.
		if (this.windDirSensor != null) {
			Number dir = this.windDirSensor.getValue();
			if (dir != null) {
				this.windDir = dir.intValue();
			}
		}
		
		// Called last so that the rain and wind fields are already updated for this cycle.
		super.execute();
	}
}
