/*
 * Holds one time slot's per-actuator target temperatures and alert adjustment offsets, and
 * computes the target at a given time. init reads both from config keys built from the condition
 * id and the actuator's 1-based position. calcTarget interpolates linearly from this slot's start
 * temperature to the next slot's, across the slot's time span. It then adds an offset that
 * StdAirTempLogic ramps in calcAdjustGain, limited by the sum of offsets for alerts currently on.
 */
package jp.co.eldalio.pi.logic.std.airtemp;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.logic.AirTempCondition;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 気温制御の条件クラス
 */
public class StdAirTempCondition extends AirTempCondition {

    /** 目標温度キー */
    public static final String KEY_TARGET_TEMP = "TargetTemp-";
    /** 補正温度キー */
    public static final String KEY_ADJUST_TEMP = "AdjustTemp";
    /** コンポーネントに対する目標温度リスト ([0]: 開始温度, [1]: 終了温度) */
    private final Map<Long, double[]> targetTempMap = new HashMap<Long, double[]>();
    /** コンポーネントに対する補正温度リスト (補正アラートごとの補正温度) */
    private final Map<Long, double[]> adjustTempMap = new HashMap<Long, double[]>();

    private static final Log LOGGER = LogFactory.getLog(StdAirTempCondition.class);

    /**
     * コンストラクタ
     * @param id 設定ID
     */
    public StdAirTempCondition(int id) {
        super(id, true);
    }

    @Override
    public void init(MapParams config) {
        super.init(config);
        getTimeSlot().setValidEquals(false);
        int condId = getId();
        List<ActuatorComponent> actuators = getLogic().getLinkedActuators();
        int windowActNo = 1;
        for (int i = 0; i < actuators.size(); i++) {
            String index = "-" + (i + 1);
            ActuatorComponent actuator = actuators.get(i);
            // For condition 2 and the second actuator, the start comes from "TargetTemp-2-2" and
            // the end from "TargetTemp-3-2".
            String startTemp = config.getString(KEY_TARGET_TEMP + condId + index);
            String endTemp = config.getString(KEY_TARGET_TEMP + (condId + 1) + index);
            // When there is no next slot, a later slot ends at slot 1's temperature; slot 1 alone
            // keeps its start value, giving a flat target.
            if (endTemp == null) {
                if (getId() > 1) {
                    endTemp = config.getString(KEY_TARGET_TEMP + 1 + index);
                } else {
                    endTemp = startTemp;
                }
            }
            // Actuators missing either value get no entry, so calcTarget returns NaN for them.
            if (startTemp != null && endTemp != null) {
                targetTempMap.put(actuator.getId(),
                        new double[] {
                                Double.parseDouble(startTemp),
                                Double.parseDouble(endTemp)
                        });
            }
            double[] adjustVals = new double[StdAirTempLogic.ALERT_ADJUST_NUM];
            for (int j = 0; j < StdAirTempLogic.ALERT_ADJUST_NUM; j++) {
                // The key for alert 1, condition 2 and actuator 3 is "AdjustTemp1-2-3"; a missing
                // key gives 0.0.
                adjustVals[j] = config.getDouble(KEY_ADJUST_TEMP + (j + 1) + "-" + condId + index, 0.0);
            }
            adjustTempMap.put(actuator.getId(), adjustVals);
        }
    }

    public double getAdjustTemp(Long componentId, int index) {
        // componentId must be an actuator handled in init, and index must be below
        // ALERT_ADJUST_NUM.
        return adjustTempMap.get(componentId)[index];
    }

    /**
     * 目標値を算出する。
     * @param componentId 指定したコンポーネントID
     * @param evalTime 時刻
     * @return 目標温度(℃)
     */
    public double calcTarget(Long componentId, Date evalTime) {
        long startTime = getTimeSlot().getStart().getTime().getTime();
        long endTime = getTimeSlot().getEnd().getTime().getTime();
        // Handles slots that cross midnight by moving the start back one day, or the end forward
        // one day, around the evaluation time.
        if (evalTime.getTime() < startTime) {
            // 開始時刻を前日にずらす
            startTime -= 86400000;
        }
        if (evalTime.getTime() > endTime) {
            // 終了時刻を翌日にずらす
            endTime += 86400000;
        }
        double[] targetTemps = targetTempMap.get(componentId);
        if (targetTemps == null) {
            return Double.NaN;
        }
        // 変化温度
        double diff = targetTemps[1] - targetTemps[0];
        // 変化時間
        long span = endTime - startTime;
        // Equal start and end times are treated as a full 24-hour span instead of dividing by
        // zero.
        if (span == 0) {
            span = 86400000;
        }

        // 経過時間
        long elapse = evalTime.getTime() - startTime;

        // 仮の目標値
        double temp = diff / span * elapse + targetTemps[0];

        StdAirTempLogic temperatureLogic = (StdAirTempLogic) getLogic();

        double adjustLimit = 0;
        // 補正温度を設定する
        for (int i = 0; i < StdAirTempLogic.ALERT_ADJUST_NUM; i++) {
            // Offsets of alerts that are on are summed. For example, 2.0 and -1.0 with both alerts
            // on give a limit of 1.0.
            adjustLimit += temperatureLogic.isAdjustState(i) ? getAdjustTemp(componentId, i) : 0;
        }

        // 実際に制御に適用される補正値(温度変化を緩やかにするためオフセット温度を漸増する)
        double adjust = temperatureLogic.calcAdjustGain(componentId, adjustLimit);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "cond_id=%d, compo_id=%d, start=%s, end=%s, target0=%f, target1=%f, span=%d(min), elapse=%d(min), adjust=%f",
                    getId(), componentId, new Date(startTime), new Date(endTime),
                    targetTemps[0], targetTemps[1], span / 60000, elapse / 60000, adjust));
        }

        temp += adjust;

        return temp;
    }

}
