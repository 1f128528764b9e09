/*
 * Runs irrigation as a queue of tasks, executed one at a time on each periodic execute call. Tasks
 * come from three sources: matched timer conditions, solar radiation integrated past a threshold,
 * and matching alert conditions. onInit must run first, because it builds the sequence map, the
 * radiation time slot, the sensor and curtain lists, and the alert tasks that execute reads.
 * doAction records a matched condition in activeCondition, execute turns it into a task, and the
 * field is cleared again at the end of each run. Daily counters persist through getParams, and
 * task details go to the status map, which a scheduled job started in onStart also logs every five
 * minutes.
 */
package jp.co.eldalio.pi.logic.std.irri;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.core.RelativeTime;
import jp.co.eldalio.pi.core.TimeSlot;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.logic.ControlParams;
import jp.co.eldalio.pi.logic.ControlStatus;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.pi.logic.TimeSlotLogic;
import jp.co.eldalio.pi.util.Converters;
import jp.co.eldalio.pi.util.JsonUtils;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CurtainActuator;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StdIrrigationLogic extends TimeSlotLogic<StdIrrigationCondition> {

    public static final String KEY_RAD_DAY_OF_WEEK = "RadDayOfWeek";	// 有効曜日
    public static final String KEY_RAD_START_TYPE = "RadStartType";		// 開始時刻基準
    public static final String KEY_RAD_START_HOUR = "RadStartHour";		// 開始時
    public static final String KEY_RAD_START_MIN = "RadStartMinute";	// 開始分
    public static final String KEY_RAD_START_DELAY = "RadStartDelay";	// 開始時刻基準からの遅延
    public static final String KEY_RAD_END_TYPE = "RadEndType";			// 終了時刻基準
    public static final String KEY_RAD_END_HOUR = "RadEndHour";			// 終了時
    public static final String KEY_RAD_END_MIN = "RadEndMinute";		// 終了分
    public static final String KEY_RAD_END_DELAY = "RadEndDelay";		// 終了時刻基準からの遅延
    public static final String KEY_RAD_THRESHOLD = "RadThreshold";		// 放射照度積算しきい値(MJ/m2)
    public static final String KEY_RAD_SENSOR_ID = "RadSensorId";		// 放射照度センサ
    public static final String KEY_RAD_SEQ_ID = "RadSeqId";				// シーケンスID
    public static final String KEY_RAD_IRRI_TIME = "RadIrriTime";		// 放射照度積算しきい値到達時の灌水時間[廃止]
    public static final String KEY_RAD_IRRI_RATE = "RadIrriRate";		// 放射照度積算しきい値到達時の開閉率
    public static final String KEY_WAIT_INTERVAL = "WaitInterval";		// 次実行までの待機時間(分)
    public static final String KEY_RAD_CRTN_ID = "RadCrtnId";			// 透過率算出用カーテンID
    public static final String KEY_RAD_CRTN_LS = "RadCrtnLS";			// 透過率算出用カーテン遮光率

    public static final String STS_WAIT_REMAIN_TIME = "WaitRemainTime";	// 次実行までの残り時間
    public static final String STS_PRE_COND_ID = "PreCondId";			// 最後に灌水した灌水条件ID
    public static final String STS_RAD_KW = "RadKW";					// 放射照度のステータス管理用(W/m2)

    public static final String STS_IRRI_TASK_TYPE = "IrriTaskType";		// 現在実行中のタスク種別
    public static final String STS_IRRI_TASK_NO = "IrriTaskNo";			// 〃 条件ID,通知ID
    public static final String STS_IRRI_TASK_SKIP = "IrriTaskSkip";		// 〃 スキップ
    public static final String STS_IRRI_TASK_TIME = "IrriTaskTime";		// 〃 灌水時間
    public static final String STS_IRRI_TASK_RATE = "IrriTaskRate";		// 〃 開閉率(%)
    public static final String STS_IRRI_TASK_SEQ_NAME = "IrriTaskSeqName";	// 〃 シーケンス名
    public static final String STS_IRRI_TASK_WAIT_TIME = "IrriTaskWaitTime";	// 〃 次実行までの待機時間

    public static final String P_IRRI_EXEC_COUNT = "irriExecCount";			// 灌水条件実行回数(当日)
    public static final String P_IRRI_TOTAL_TIME = "irriTotalTime";			// 灌水時間(当日)
    public static final String P_RAD_INTEGRATION_TOTAL = "radIntegrationTotal";	// 日射量積算値(当日)
    public static final String P_RAD_INTEGRATION = "radIntegration";		// 日射量積算値残り(当日)
    public static final String P_RAD_REMAIN = "radRemain";					// 日射量残り(当日)

    /**
     * Only curtain keys numbered 1 to CRTN_NUM are read, so at most two curtains can shade the
     * sensor reading.
     */
    private static final int CRTN_NUM = 2;			// 対応カーテン台数

    private TimeSlot radTimeSlot;	// 放射照度積算時間
    private double radThreshold;	// 放射照度積算しきい値(MJ/m2)
    private int radSeqId;			// シーケンスID
    private int radIrriRate;		// 放射照度積算しきい値到達時の開閉率
    private int radWaitInterval;	// 本定義による最後の灌水からの最小待機時間(分)
    private int executeInterval;	// 実行間隔(分)
    private SensorComponent radSensor;			// 放射照度センサ
    private List<CurtainActuator> crtnActuators;// 透過率算出用カーテン
    private List<Double> crtnLS;	// カーテン遮光率

    private int irriExecCount;		// 灌水条件実行回数(当日)
    private int irriTotalTime;		// 灌水時間(当日)
    /**
     * Counts down by executeInterval on each execute call; while it is above zero, no task starts
     * or continues.
     */
    private int waitRemainTime;		// 次実行までの残り時間
    private double radIntegrationTotal;	// 日射量積算値(当日)
    /**
     * Holds the part of today's integration that has not yet triggered a task, which is why it
     * differs from radIntegrationTotal.
     */
    private double radIntegration;	// 日射量積算値
    private int preDay;				// 前回条件実行判定時の日付
    /**
     * Id of the timer condition queued most recently; it stops the same condition from being
     * queued on consecutive runs, and it is reset to 0 each day.
     */
    private int preCondNo;			// 灌水条件No
    /**
     * Number of the alert that matched on the previous run, or 0 if none did; it keeps a stop
     * alert from writing its status again on every run while it stays matched.
     */
    private int preAlertNo;			// 通知No

    private StdIrrigationCondition activeCondition;			// アクティブな灌水条件
    private ScheduledExecutorService recScheduler;	// ステータスログ出力スケジューラ

    /**
     * Pending tasks in arrival order; only activeTask runs, and it is taken from the head once the
     * previous task has completed and the wait has expired.
     */
    private final Queue<IrrigationTask> taskQueue = new ArrayDeque<>();
    private final List<IrrigationAlertTask> alertTasks = new ArrayList<>();
    private final Map<Integer, IrrigationSequence> sequenceMap = new HashMap<>();
    private IrrigationTask activeTask;
    private static final Log LOGGER = LogFactory.getLog(StdIrrigationLogic.class);

    public StdIrrigationLogic(Long id) {
        super(id);

        // 初期生成時のデフォルト値
        MapParams config = getConfig();
        // These defaults are written into config only at construction; onInit later reads whatever
        // config holds by then.
        config.setInt("ExecuteInterval", 1);
        config.setDouble(KEY_RAD_THRESHOLD, 1.0);
        config.setInt(KEY_RAD_IRRI_RATE, 0);
        config.setInt(KEY_WAIT_INTERVAL, 30);
        config.setString(KEY_RAD_DAY_OF_WEEK, "[]");
        config.setString(KEY_RAD_START_TYPE, TimeType.SUNRISE.toString());
        config.setInt(KEY_RAD_START_HOUR, 7);
        config.setInt(KEY_RAD_START_MIN, 0);
        config.setInt(KEY_RAD_START_DELAY, 0);
        config.setString(KEY_RAD_END_TYPE, TimeType.SUNSET.toString());
        config.setInt(KEY_RAD_END_HOUR, 17);
        config.setInt(KEY_RAD_END_MIN, 0);
        config.setInt(KEY_RAD_END_DELAY, 0);
    }

    @Override
    public boolean isLinkable(Class<?> compoType) {
        return ActuatorComponent.class.isAssignableFrom(compoType);
    }

    @Override
    protected Number getControlValue(ActuatorComponent actuator) {
        return actuator.getValue();
    }

    @Override
    protected void onInit() throws Exception {
        // Drops any task left over from before a restart, so the first execute starts from the
        // queue.
        activeTask = null;

        MapParams config = getConfig();

        // 廃止した項目で指定された旧パラメータの移行対応
        maintainVersionCompatibility(config);

        super.onInit();
        executeInterval = config.getInt("ExecuteInterval", 1);

        sequenceMap.clear();
        // Sequences are read as 1, 2, 3 … until init reports no config for that number; they are
        // keyed by their configured id, so a duplicate id overwrites the earlier entry.
        int seqNo = 1;
        while (true) {
            IrrigationSequence seq = new IrrigationSequence(seqNo);
            if (!seq.init(config)) {
                break;
            }
            sequenceMap.put(seq.getSeqId(), seq);
            seqNo++;
        }

        // The weekday list is a JSON array of strings such as ["1","3"]; each entry is parsed as
        // an int before the flag is built, and a non-numeric entry would throw from parseInt.
        String[] days = JsonUtils.read(new ObjectMapper(), config.getString(KEY_RAD_DAY_OF_WEEK, "[]"), String[].class, new String[0]);
        int dayOfWeekFlag = TimeSlot.calcDayOfWeekFlag(Converters.convert(Integer::parseInt, Arrays.asList(days)));

        String startType = config.getString(KEY_RAD_START_TYPE);
        String endType = config.getString(KEY_RAD_END_TYPE);
        RelativeTime start = new RelativeTime(TimeType.valueOf(startType));
        start.setHour(config.getInt(KEY_RAD_START_HOUR, 0));
        start.setMinute(config.getInt(KEY_RAD_START_MIN, 0));
        // Delays are configured in minutes and stored in milliseconds: 15 becomes 900000.
        start.setDelay(config.getInt(KEY_RAD_START_DELAY, 0) * 60000);
        RelativeTime end = new RelativeTime(TimeType.valueOf(endType));
        end.setHour(config.getInt(KEY_RAD_END_HOUR, 0));
        end.setMinute(config.getInt(KEY_RAD_END_MIN, 0));
        end.setDelay(config.getInt(KEY_RAD_END_DELAY, 0) * 60000);

        radTimeSlot = new TimeSlot(start, end, dayOfWeekFlag);
        radSeqId = config.getInt(KEY_RAD_SEQ_ID, 0);
        radThreshold = config.getDouble(KEY_RAD_THRESHOLD, 1.0);
        radIrriRate = config.getInt(KEY_RAD_IRRI_RATE, 100);
        radWaitInterval = config.getInt(KEY_WAIT_INTERVAL, 0);

        EldalioPiNode node = (EldalioPiNode)getNode();
        radSensor = null;
        // The sensor is looked up only if its key exists; otherwise radSensor stays null and
        // execute skips all radiation handling.
        if (config.get(KEY_RAD_SENSOR_ID) != null) {
            radSensor = (SensorComponent)node.getComponent(config.getLong(KEY_RAD_SENSOR_ID));
        }

        ControlParams params = getParams();
        // Daily totals are restored from the persisted params, so a restart on the same day
        // continues the integration and counters.
        radIntegrationTotal = params.get(P_RAD_INTEGRATION_TOTAL, 0.0d).doubleValue();
        radIntegration = params.get(P_RAD_INTEGRATION, 0.0d).doubleValue();
        irriTotalTime = params.get(P_IRRI_TOTAL_TIME, 0).intValue();
        irriExecCount = params.get(P_IRRI_EXEC_COUNT, 0).intValue();

        MapParams status = getStatus();
        preCondNo = status.getInt(STS_PRE_COND_ID, 0);
        // Day of month used to detect the change of day in execute; comparing only this field
        // means any change of date triggers the reset.
        preDay = Calendar.getInstance().get(Calendar.DATE);

        crtnActuators = new ArrayList<>();
        crtnLS = new ArrayList<>();
        for (int crtnNo = 1; crtnNo <= CRTN_NUM; crtnNo++) {
            String crtnId = config.getString(KEY_RAD_CRTN_ID + crtnNo);
            // A blank or missing curtain id is skipped; crtnLS gets a value only when a curtain is
            // added, so both lists stay index-aligned.
            if (crtnId == null || crtnId.length() <= 0) {
                continue;
            }
            CurtainActuator crtn = (CurtainActuator)node.getComponent(Long.parseLong(crtnId));
            if (crtn != null) {
                crtnActuators.add(crtn);
                crtnLS.add(config.getDouble(KEY_RAD_CRTN_LS + crtnNo, 0.0));
            }
        }

        preAlertNo = 0;
        alertTasks.clear();
        int alertNo = 1;
        while(true) {
            // Alerts are numbered from 1 until init fails, like sequences; an alert whose sequence
            // id is not in sequenceMap receives a null sequence.
            IrrigationAlertTask alert = new IrrigationAlertTask(alertNo, this);
            if (!alert.init(getConfig())) {
                break;
            }
            alert.setSequence(sequenceMap.get(alert.getAlertSeqId()));
            alertTasks.add(alert);
            alertNo++;
        }
    }

    private void maintainVersionCompatibility(MapParams config) throws SQLException {
        // シーケンスが登録されておらず、LinkedActuatorIds が存在する場合
        if (sequenceMap.isEmpty() && config.getString("LinkedActuatorIds") != null) {
            // シーケンス作成
            config.setInt("SeqId-1", 1);
            config.setString("SeqName-1", "SEQ-1");
            config.setString("SeqMainValveIds-1", "[]");
            config.setInt("SeqDelayTime-1", 0);
            config.setString("SeqComponentIds-1-1", config.getString("LinkedActuatorIds"));
            // The migrated actuators run for 100 with no overlap, and the old time values carry
            // over unchanged as rates.
            config.setInt("SeqIrrigationTime-1-1", 100);
            config.setInt("SeqOverlapTime-1-1", 0);

            // 灌水条件作成
            config.setString(KEY_RAD_IRRI_RATE, config.getString(KEY_RAD_IRRI_TIME));
            config.remove(KEY_RAD_IRRI_TIME);
            config.setInt(KEY_RAD_SEQ_ID, 1);
            config.remove("LinkedActuatorIds");
            int condIdx = 1;
            while(true) {
                String cndNo = "-" + condIdx;
                // Conditions are renamed from "-1" upward until no StartType key exists; alerts
                // are renamed the same way until no AlertAction key exists.
                if (config.getString("StartType" + cndNo) == null) {
                    break;
                }
                config.setInt(StdIrrigationCondition.KEY_TIMER_SEQ_ID + cndNo, 1);
                config.setString(StdIrrigationCondition.KEY_OPERATION_RATE + cndNo, config.getString(StdIrrigationCondition.KEY_OPERATION_TIME + cndNo));
                config.remove(StdIrrigationCondition.KEY_OPERATION_TIME + cndNo);
                condIdx++;
            }

            // 通知条件作成
            int alertIdx = 1;
            while(true) {
                String cndNo = "-" + alertIdx;
                if (config.getString("AlertAction" + cndNo) == null) {
                    break;
                }
                config.setInt("AlertSeqId" + cndNo, 1);
                config.setString("AlertIrriRate" + cndNo, config.getString("AlertIrriTime" + cndNo));
                config.remove("AlertIrriTime" + cndNo);
                alertIdx++;
            }

            LogicDao.saveLogicConfig(getId(), config);
        }
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();
        // Created only once per start; onStop shuts it down and nulls it, so a later start makes a
        // fresh scheduler.
        if (recScheduler == null) {
            recScheduler = Executors.newSingleThreadScheduledExecutor();
            // The first status log is written immediately (delay 0) and then every 5 minutes,
            // independently of execute.
            recScheduler.scheduleAtFixedRate(() -> {
                log(getStatus());
            }, 0, 5, TimeUnit.MINUTES);
        }
    }

    @Override
    protected void onStop() throws Exception {
        if (recScheduler != null && !recScheduler.isShutdown()) {
            recScheduler.shutdown();
            // Waits at most 5 seconds for a running log job before the reference is dropped.
            recScheduler.awaitTermination(5000, TimeUnit.MILLISECONDS);
            recScheduler = null;
        }
        if (activeTask != null) {
            activeTask.stop();
        }
        // Pending tasks are discarded on stop; they are not resumed by the next start.
        taskQueue.clear();
        super.onStop();
    }

    @Override
    protected void onDelete() throws Exception {
        super.onDelete();
    }

    @Override
    protected void execute() throws Exception {
        // The countdown runs before anything else, so a wait of 30 with an interval of 1 blocks 30
        // runs; it can go below zero, and every check below treats values at or below zero as
        // expired.
        if (waitRemainTime > 0) {
            waitRemainTime -= executeInterval;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("waitRemainTime=" + waitRemainTime);
            }
        }

        ControlStatus status = getStatus();

        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DATE);
        // On the first run of a new day, all daily counters are reset and saved at once, and
        // preCondNo is cleared so yesterday's last condition can fire again today.
        if (preDay != today) {
            // 0時計測のため実行インターバルにより0:00上からタイミングがずれるケースあり
            irriExecCount = 0;
            radIntegrationTotal = 0.0;
            radIntegration = 0.0;
            irriTotalTime = 0;
            preCondNo = 0;

            // ステータス、パラメータ即時保存
            updateStatus(status);
            updateParams();
            log(status);
        }

        // doAction stores the matched condition during this call; the block below reads it.
        super.execute();	// 時刻条件評価

        // 時刻条件の実行判定
        if (activeCondition != null && activeCondition.getId() != preCondNo) {
            IrrigationTask task = new IrrigationTask(activeCondition.getId(), this);

            task.setSequence(sequenceMap.get(activeCondition.getSeqId()));
            task.setTaskType("IRRI_TIMER");
            task.setIrriRate(activeCondition.getOperationRate());
            task.setWaitTime(activeCondition.getWaitInterval());

            taskQueue.add(task);
            preCondNo = activeCondition.getId();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("task reserved. Type=%s No=%d", task.getTaskType(), task.getNo()));
            }
        }

        // 日射量積算しきい値到達時の実行判定
        Double radKW = null;
        SensorComponent radSensor = getRadSensor();
        if (radSensor != null && radSensor.getValue() != null) {
            radKW = radSensor.getValue().doubleValue();

            // カーテンによる遮光の反映
            for (int crtnIdx = 0; crtnIdx < crtnActuators.size(); crtnIdx++) {
                // Each curtain scales the reading by pos·lt/10000 + (100−lt)/100: with 50%
                // shading, an open position of 100 gives 0.5+0.5=1.0 (no loss), and 0 gives
                // 0+0.5=0.5.
                double pos = crtnActuators.get(crtnIdx).getPosition();
                double lt = crtnLS.get(crtnIdx);
                double rate = pos * lt / 10000 + (100 - lt) / 100;
                radKW *= rate;
            }

            // Radiation is integrated only inside radTimeSlot; outside it, radKW is still computed
            // and stored in status, but nothing accumulates.
            if (radTimeSlot.isMatched(cal.getTime())) {
                // The sensor reads kW/m2 and the logic runs every executeInterval seconds, so
                // kW/m2 × s / 1000 is MJ/m2: 0.5 kW/m2 at an interval of 1 adds 0.0005.
                double radMJ = radKW / 1000 * executeInterval;
                radIntegrationTotal += radMJ;
                radIntegration += radMJ;
                // At most one task is queued per run; the excess carries over: with a threshold of
                // 1.0 and 1.2 integrated, one task is queued and 0.2 remains toward the next.
                if (radIntegration >= radThreshold) {
                    // Number 0 marks a radiation task, in contrast to a timer task, which carries
                    // its condition id.
                    IrrigationTask task = new IrrigationTask(0, this);	// 放射照度による開閉

                    task.setSequence(sequenceMap.get(radSeqId));
                    task.setTaskType("IRRI_RAD");
                    task.setIrriRate(radIrriRate);
                    task.setWaitTime(radWaitInterval);

                    taskQueue.add(task);
                    radIntegration -= radThreshold;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("task reserved. Type=%s No=%d", task.getTaskType(), task.getNo()));
                    }
                }
            }
        }

        // 通知条件の実行判定
        IrrigationAlertTask activeAlertTask = null;
        for (IrrigationAlertTask alertTask : alertTasks) {
            // Only the first matching alert becomes active on each run; every later alert,
            // matching or not, is marked inactive.
            if (activeAlertTask == null && alertTask.isMatched()) {
                alertTask.setActive(true);	// 実行中通知設定
                activeAlertTask = alertTask;
                // 待機中以外かつ、通知中以外
                if (alertTask != activeTask && waitRemainTime <= 0 &&
                        "IRRI_ALERT_START".equals(alertTask.getTaskType()) &&
                        !taskQueue.contains(activeAlertTask)) {
                    alertTask.reset();
                    taskQueue.add(alertTask);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("task reserved. Type=%s No=%d", alertTask.getTaskType(), alertTask.getNo()));
                    }
                }
                // A stop alert drops all queued tasks and the wait on every run while it matches,
                // but it does not stop a task that is already active.
                if ("IRRI_ALERT_STOP".equals(alertTask.getTaskType())) {
                    // 停止通知設定時は待機中のタスクを全てキャンセルし即座に停止通知を実行する
                    taskQueue.clear();
                    waitRemainTime = 0;
                    LOGGER.debug("task cleared.");
                    // 別の通知条件から停止通知のみが送られる場合も考慮して前回タスクと異なる場合のみ通知
                    if (alertTask.getNo() != preAlertNo) {
                        setTaskStatus(status, alertTask);
                    }
                }
                preAlertNo = alertTask.getNo();	// 保持
            } else {
                alertTask.setActive(false);	// 実行中通知解除
            }
        }
        if (activeAlertTask == null) { preAlertNo = 0; }	// 通知解除時

        // 次実行待機時間が残っている場合は実行しない
        if (waitRemainTime <= 0) {
            // An unfinished task gets another step on each run; only when none is running is the
            // next task polled, so tasks never overlap.
            if (activeTask != null && !activeTask.isCompleted()) {
                activeTask.execute();
            } else if (!taskQueue.isEmpty()) {
                activeTask = taskQueue.poll();
                activeTask.execute();

                // 灌水時間にはスキップを除く
                if (!activeTask.isSkipped()) {
                    irriExecCount++;
                    irriTotalTime += activeTask.getExecutionTime();
                }
                setTaskStatus(status, activeTask);
            }
            // A task may complete in the same run it started; its wait time then becomes the
            // countdown that holds back the next queued task.
            if (activeTask != null && activeTask.isCompleted()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("task completed. Type=%s No=%d Skip=%s", activeTask.getTaskType(), activeTask.getNo(), activeTask.isSkipped()));
                }
                // 待機時間の保持
                waitRemainTime = activeTask.getWaitTime();
                activeTask = null;
            }
        }

        // ステータス、パラメータ保存
        updateStatus(status);
        updateParams();

        // 透過率変換後の日射量をステータス保存
        if (radKW != null) {
            status.setDouble(STS_RAD_KW, radKW);
        }

        preDay = today;

        // Cleared so that a condition acts only in the run in which doAction reported it.
        activeCondition = null;

        // ステータスログ出力(実行回ごと)
        if (status.containsKey(STS_IRRI_TASK_TYPE)) {
            log(status);
            removeTaskStatus(status);
        }
    }

    private void updateStatus(MapParams status) {
        status.setInt(STS_WAIT_REMAIN_TIME, waitRemainTime);
        status.setInt(STS_PRE_COND_ID, preCondNo);
    }

    private void updateParams() {
        ControlParams params = getParams();
        params.put(P_IRRI_EXEC_COUNT, irriExecCount);
        params.put(P_IRRI_TOTAL_TIME, irriTotalTime);
        params.put(P_RAD_INTEGRATION_TOTAL, radIntegrationTotal);
        params.put(P_RAD_INTEGRATION, radIntegration);
        // Remaining radiation until the next task, never negative: threshold 1.0 with 0.3
        // integrated gives 0.7.
        params.put(P_RAD_REMAIN, Math.max(radThreshold - radIntegration, 0.0));
    }

    private void setTaskStatus(MapParams status, IrrigationTask task) {
        status.setString(STS_IRRI_TASK_TYPE, task.getTaskType());
        status.setInt(STS_IRRI_TASK_NO, task.getNo());
        status.setBoolean(STS_IRRI_TASK_SKIP, task.isSkipped());
        status.setInt(STS_IRRI_TASK_RATE, task.getIrriRate());
        status.setInt(STS_IRRI_TASK_TIME, task.getExecutionTime());
        status.setInt(STS_IRRI_TASK_WAIT_TIME, task.getWaitTime());
        // The sequence name is written only when a sequence is set; a task whose sequence id was
        // not found keeps the name from any earlier task in status.
        if (task.getSequence() != null) {
            status.setString(STS_IRRI_TASK_SEQ_NAME, task.getSequence().getName());
        }
    }

    private void removeTaskStatus(MapParams status) {
        status.remove(STS_IRRI_TASK_TYPE);
        status.remove(STS_IRRI_TASK_NO);
        status.remove(STS_IRRI_TASK_SKIP);
        status.remove(STS_IRRI_TASK_RATE);
        status.remove(STS_IRRI_TASK_TIME);
        status.remove(STS_IRRI_TASK_WAIT_TIME);
        status.remove(STS_IRRI_TASK_SEQ_NAME);
    }

    @Override
    protected void doAction(final Date executedTime, StdIrrigationCondition condition) throws LogicException {
        // Only the condition passed in the latest call is kept; execute reads it after
        // super.execute() and clears it at the end of the run.
        activeCondition = condition;
    }

    @Override
    protected StdIrrigationCondition createCondition(int id) {
        return new StdIrrigationCondition(id);
    }

    public SensorComponent getRadSensor() {
        return radSensor;
    }
}
