/*
 * Air temperature logic that drives linked actuators through per-type handlers. The constructor
 * stores defaults, including six time slots anchored to sunrise and sunset. onInit resolves up to
 * two adjustment alerts, restores each actuator's adjustment gain from work data if saved under an
 * hour ago, reads per-position speed and sensitivity, and attaches a handler for each actuator
 * type. execute records the alert states and publishes the gain map, and stop saves the gains for
 * the next start. calcAdjustGain moves each gain toward its limit in steps of AdjustSpeed per
 * hour.
 */
package jp.co.eldalio.pi.logic.std.airtemp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.alert.AlertComponent;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.logic.AirTempLogicBase;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CirFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.CoolerActuator;
import jp.co.eldalio.uecs.core.component.actuator.HeaterActuator;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanSpeedActuator;
import jp.co.eldalio.uecs.core.component.actuator.WindowActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 気温制御ロジッククラス
 */
public class StdAirTempLogic extends AirTempLogicBase<StdAirTempCondition> {

    /** 補正キー */
    public static final String KEY_ADJUST = "Adjust";

    /** リンクされたコンポーネントごとの許容差キー */
    public static final String KEY_SENSITIVITY = "Sensitivity-";
    /** 補正速度キー（n℃/時間） */
    public static final String KEY_ADJUST_SPEED = "AdjustSpeed-";
    /** 補正発報アラートキー */
    public static final String KEY_ALERT_ID = "AlertId";

    /** 現在の気温(℃)ステータスキー */
    public static final String STS_SENS_TEMP = "SENS-TEMP";
    /** 現在の補正状態 (アラート状態をステータスに記録する)(書式: ADJUST<アラート順序(1～)>) */
    public static final String STS_ADJUST_STATE = "ADJUST";
    /** 補正ゲイン */
    public static final String STS_ADJUST_GAIN = "ADJUST-GAIN";

    /** 補正ゲインの作業データ */
    private static final String WORK_ADJUST_GAIN = "-GAIN-";

    /** 補正のアラート最大数 */
    public static final int ALERT_ADJUST_NUM = 2;

    /** 補正アラート */
    private final List<AlertComponent> adjustAlerts = new ArrayList<AlertComponent>();
    /** アラートによる外部補正用のゲイン値 */
    private final Map<Long, Double> adjustGainMap = new HashMap<Long, Double>();
    /** アラートによる外部補正用のゲイン値の変化率(℃/時間) */
    private final Map<Long, Double> adjustSpeedMap = new HashMap<Long, Double>();

    /**
     * コンストラクタ
     * <p>デフォルト値を格納する</p>
     */
    public StdAirTempLogic(Long logicId) {
        super(logicId);
        MapParams config = getConfig();
        config.setInt("ExecuteInterval", 10);
        config.setInt("WindWarnPos1", 30);
        config.setInt("WindWarnPos2", 10);
        config.setInt("RainHoldTime", 5);
        config.setInt("WindSpeedHoldTime", 5);
        config.setDouble("WindSpeedWarn1", 5);
        config.setDouble("WindSpeedWarn2", 8);
        config.setDouble("WindSpeedAlert", 10);
        // Slots 1 to 4 are anchored to sunrise and slots 5 and 6 to sunset, each with its own
        // offset and clock time.
        setStartTime(1, TimeType.SUNRISE, -120, 4, 0);
        setStartTime(2, TimeType.SUNRISE, -60, 5, 30);
        setStartTime(3, TimeType.SUNRISE, 0, 6, 30);
        setStartTime(4, TimeType.SUNRISE, 120, 9, 30);
        setStartTime(5, TimeType.SUNSET, -60, 17, 0);
        setStartTime(6, TimeType.SUNSET, 0, 18, 0);
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();
        MapParams config = getConfig();
        EldalioPiNode node = (EldalioPiNode) getNode();
        // 補正アラートの設定
        adjustAlerts.clear();
        for (int i = 1; i <= ALERT_ADJUST_NUM; i++) {
            String key = "Adjust" + i + KEY_ALERT_ID;
            // Keys that are not set are skipped, so the list holds only the configured alerts, in
            // key order.
            if (config.get(key) != null) {
                adjustAlerts.add((AlertComponent) node.getComponent(config.getLong(key)));
            }
        }

        // 制御ハンドラの設定
        List<ActuatorComponent> actuators = getLinkedActuators();
        for (int i = 0; i < actuators.size(); i++) {
            ActuatorComponent actuator = actuators.get(i);
            WorkDataEntity gainData = WorkDao.getWorkData(getGainWorkKey(actuator.getId()));
            // A saved gain is reused only if it is less than 3600000 ms (one hour) old; otherwise
            // the gain starts at 0.
            if (gainData != null && System.currentTimeMillis() - gainData.getTime() < 3600000) {
                adjustGainMap.put(actuator.getId(), gainData.getValue());
            } else {
                adjustGainMap.put(actuator.getId(), 0.0);
            }
            // Keys use the actuator's 1-based position, so the first actuator reads
            // "AdjustSpeed-1" and "Sensitivity-1".
            adjustSpeedMap.put(actuator.getId(), config.getDouble(KEY_ADJUST_SPEED + (i + 1), 0.0));
            double sens = config.getDouble(KEY_SENSITIVITY + (i + 1), 0.0);
            // Windows and fan-speed actuators get a position handler, heaters a heater handler,
            // and fans and coolers a cooler handler; any other type gets no handler.
            if (actuator instanceof WindowActuator) {
                addActuatorHandler(new StdPositionHandler((WindowActuator) actuator, this, sens));
            } else if (actuator instanceof VenFanSpeedActuator) {
                addActuatorHandler(new StdPositionHandler((VenFanSpeedActuator) actuator, this, sens));
            } else if (actuator instanceof HeaterActuator) {
                addActuatorHandler(new StdHeaterHandler((SwitchActuator) actuator, this, sens));
            } else if (actuator instanceof VenFanActuator || actuator instanceof CirFanActuator || actuator instanceof CoolerActuator) {
                addActuatorHandler(new StdCoolerHandler((SwitchActuator) actuator, this, sens));
            }
        }
    }

    @Override
    public void stop() throws Exception {
        List<ActuatorComponent> actuators = getLinkedActuators();
        for (int i = 0; i < actuators.size(); i++) {
            ActuatorComponent actuator = actuators.get(i);
            // Gains are saved before super.stop so onInit can restore them on the next start.
            WorkDao.saveWorkData(getGainWorkKey(actuator.getId()), System.currentTimeMillis(), adjustGainMap.get(actuator.getId()));
        }
        super.stop();
    }

    /**
     * アラート加重の作業データキーを取得する
     * @param actuatorId アクチュエータID
     * @return 作業データキー
     */
    private String getGainWorkKey(Long actuatorId) {
        // Logic 3 and actuator 12 give the key "L3-GAIN-12".
        return "L" + getId() + WORK_ADJUST_GAIN + actuatorId;
    }

    /**
     * ステータス及びアラートなどを処理する。
     */
    @Override
    protected void execute() throws Exception {
        // 補正状態をステータスに記録する
        for (int i = 0; i < adjustAlerts.size(); i++) {
            // The keys are ADJUST1 and ADJUST2, one per configured alert.
            getStatus().setBoolean(STS_ADJUST_STATE + (i + 1), isAdjustState(i));
        }
        super.execute();
        // The gain map is written as JSON mapping actuator id to gain, after super.execute has
        // run.
        getStatus().setString(STS_ADJUST_GAIN, new ObjectMapper().writeValueAsString(adjustGainMap));
    }

    /**
     * 補正の値を算出する
     * @param componentId 補正を適用するアクチュエータID
     * @param adjustLimit 補正値の最大値（温度差）
     * @return 温度差
     */
    double calcAdjustGain(Long componentId, double adjustLimit) {
        double adjust = adjustLimit;
        double speedUnit = adjustSpeedMap.get(componentId);
        // With a speed or limit of 0, the gain jumps straight to the limit, so a limit of 0 resets
        // it to 0.
        if (speedUnit != 0 && adjustLimit != 0) {
            // This is the fraction of an hour in one interval. For example, 10000 ms at 1.2 °C/h
            // adds about 0.0033 °C per cycle.
            double speedRate = ((double) getExecuteInterval()) / (double) 3600000;
            adjust = adjustGainMap.get(componentId) + (speedUnit) * speedRate;
            // The step is clamped at the limit. For example, a limit of 2.0 and a gain of 1.999
            // plus 0.0033 gives 2.0.
            if ((adjustLimit > 0 && adjust > adjustLimit)
                    || (adjustLimit < 0 && adjust < adjustLimit)) {
                adjust = adjustLimit;
            } else if (((adjustLimit > 0 && adjust < 0)
                    || (adjustLimit < 0 && adjust > 0))) {
                adjust = 0;
            }
        }
        // The result is stored so the next call continues the ramp from this value.
        adjustGainMap.put(componentId, adjust);
        return adjust;
    }

    /**
     * 補正状態かどうか
     * @param index 補正アラートの順序(0～)
     * @return 補正状態ならtrue
     */
    public boolean isAdjustState(int index) {
        // Indices beyond the configured alerts read as not adjusting.
        return adjustAlerts.size() > index && adjustAlerts.get(index).isOn();
    }

    @Override
    protected StdAirTempCondition createCondition(int conditionId) {
        return new StdAirTempCondition(conditionId);
    }

}
