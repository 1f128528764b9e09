/*
 * Runs one irrigation sequence as a step-by-step timer, with execute called once per logic
 * interval. Each call counts down the start delay, the current step's run time and the previous
 * step's overlap time. It turns the main valves and step actuators on or off through the logic,
 * touching only actuators in autonomous mode. completed and skipped report the outcome to the
 * caller. reset must precede reuse, and stop switches every valve of the sequence off.
 */
package jp.co.eldalio.pi.logic.std.irri;

import java.util.List;

import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IrrigationTask {
    
    /**
     * タイマー灌水
     */
    public static final String IRRI_TIMER = "IRRI_TIMER";

    public static final String IRRI_RAD = "IRRI_RAD";
    
    private int no;
    private String taskType;
    private int irriRate;
    private int waitTime;
    private IrrigationSequence sequence;
    private boolean completed;
    private boolean initialized;
    private boolean skipped;
    /**
     * Remaining delay, overlap and run times, all in seconds.
     */
    private int remainDelayTime;
    private int remainOverlapTime;
    private int remainIrrigationTime;
    private int actionIndex;
    private IrrigationSeqAction prevAction;
    private IrrigationSeqAction currentAction;
    private StdIrrigationLogic logic;
    
    private static final Log LOGGER = LogFactory.getLog(IrrigationTask.class);
    
    public IrrigationTask(int no, StdIrrigationLogic logic) {
        this.no = no;
        this.logic = logic;
    }
    
    /**
     * Rewinds progress so the next execute starts again from the delay. The sequence, rate and
     * wait time are kept.
     */
    public void reset() {
        this.completed = false;
        this.initialized = false;
        this.skipped = false;
        this.actionIndex = 0;
        this.prevAction = null;
        this.currentAction = null;
        this.remainDelayTime = 0;
        this.remainOverlapTime = 0;
        this.remainIrrigationTime = 0;
    }

    /**
     * @return no
     */
    public int getNo() {
        return this.no;
    }

    /**
     * @return taskType
     */
    public String getTaskType() {
        return taskType;
    }

    /**
     * @param taskType セットする taskType
     */
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * @return irriRate
     */
    public int getIrriRate() {
        return irriRate;
    }

    /**
     * @param irriRate セットする irriRate
     */
    public void setIrriRate(int irriRate) {
        this.irriRate = irriRate;
    }

    /**
     * @return waitTime
     */
    public int getWaitTime() {
        return waitTime;
    }

    /**
     * @param waitTime セットする waitTime
     */
    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    /**
     * @return sequence
     */
    public IrrigationSequence getSequence() {
        return sequence;
    }

    /**
     * @param sequence セットする sequence
     */
    public void setSequence(IrrigationSequence sequence) {
        this.sequence = sequence;
    }

    /**
     * @return completed
     */
    public boolean isCompleted() {
        return completed;
    }
    
    /**
     * @return skipped
     */
    public boolean isSkipped() {
        return skipped;
    }
    
    /**
     * Sums the rate-scaled run times, without delay or overlap. Example: rate 50 with steps of 60
     * and 90 s gives 30+45 = 75. A skipped or unset task gives 0.
     */
    public int getExecutionTime() {
        int executionTime = 0;
        if(!this.skipped && this.sequence != null) {
            for(int i = 0; i < this.sequence.getActions().size(); i++) {
                IrrigationSeqAction action = this.sequence.getActions().get(i);
                executionTime += action.getIrrigationTime(getIrriRate());
            }
        }
        return executionTime;
    }
    
    public void execute() {
        // Skips the whole task when it has no sequence, a rate of 0 or less, or no steps. Before
        // the first run it also skips when the main valves are non-empty but none is autonomous,
        // or when no actuator of the first step is autonomous.
        if(this.sequence == null || this.irriRate <= 0 || this.sequence.getActions().isEmpty() || 
                !(this.initialized 
                        || ((this.sequence.getMainValveIds().isEmpty() || isActuatorActive(this.sequence.getMainValveIds())) 
                                && (this.sequence.getActions().isEmpty() || isActuatorActive(this.sequence.getActions().get(0).getActuatorIds())))
                )) {
            //タスク完了
            this.completed = true;
            this.skipped = true;
            return;
        }
        
        // Converts the interval from milliseconds to whole seconds, truncating. Example: 1500 ms
        // gives 1.
        int intervalSec = (int)(this.logic.getExecuteInterval() / 1000L);
        
        // The first call only loads the delay. Counting down starts on the next call.
        if(!this.initialized) {
            this.remainDelayTime = this.sequence.getDelayTime();
            this.initialized = true;
        } else {
            if(this.remainDelayTime > 0) {
                this.remainDelayTime -= intervalSec;
            }
        }

        // The main valves are re-sent ON on every call once the delay has passed. The first step
        // still starts on the first call, whatever the delay.
        if(this.remainDelayTime <= 0) {
            //主弁ON
            setControlValue(this.sequence.getMainValveIds(), 1);
        }
        
        // The previous step stays on until its overlap has elapsed, then is switched off.
        if(this.prevAction != null && this.remainOverlapTime > 0) {
            this.remainOverlapTime -= intervalSec;
            if(this.remainOverlapTime <= 0) {
                //重複ロス時間経過
                setControlValue(this.prevAction.getActuatorIds(), 0);
            } else {
                //重複ロス時間中
                setControlValue(this.prevAction.getActuatorIds(), 1);
            }
        }
        // Keeps the current step on while its time remains. Example: a 30 s step at 10 s calls
        // runs on calls 1 to 3, and the next step starts on call 4.
        if(this.remainIrrigationTime > 0) {
            this.remainIrrigationTime -= intervalSec;
            if(this.remainIrrigationTime > 0 && this.currentAction != null) {
                //灌水時間中
                setControlValue(this.currentAction.getActuatorIds(), 1);
            }
        }
        if(this.remainIrrigationTime <= 0) {
            //次のSequenceActionを実行
            if(this.sequence.getActions().size() > this.actionIndex) {
                IrrigationSeqAction action = this.sequence.getActions().get(this.actionIndex);
                // A step with no autonomous actuator sets skipped, but its run time is still
                // waited out. skipped therefore reflects the latest step.
                if(isActuatorActive(action.getActuatorIds())) {
                    this.skipped = false;
                    setControlValue(action.getActuatorIds(), 1);
                } else {
                    this.skipped = true;
                }
                this.remainIrrigationTime = action.getIrrigationTime(this.irriRate);
                this.prevAction = this.currentAction;
                if(this.prevAction != null) {
                    // The overlap comes from the step that is ending, not the one starting. An
                    // overlap of zero or less switches the old step off at once.
                    this.remainOverlapTime = this.prevAction.getOverlapTime();
                    if(this.remainOverlapTime <= 0) {
                        setControlValue(this.prevAction.getActuatorIds(), 0);
                    }
                }
                this.currentAction = action;
                this.actionIndex++;
            } else if(this.sequence.getActions().size() == this.actionIndex) {
                //すべてのアクション完了。重複ロス時間中
                this.prevAction = this.currentAction;
                // Runs once after the last step, pushing actionIndex past the list size. The last
                // step's overlap then decides when it and the main valves go off.
                this.remainOverlapTime = this.prevAction.getOverlapTime();
                this.currentAction = null;
                this.actionIndex++;
                if(this.remainOverlapTime <= 0) {
                    setControlValue(this.prevAction.getActuatorIds(), 0);
                    //主弁OFF
                    setControlValue(this.sequence.getMainValveIds(), 0);
                }
            } else {
                //次のSequenceActionがない
                //重複ロス時間経過
                if(this.remainOverlapTime <= 0) {
                    // Later calls wait for the overlap to expire, which the countdown above
                    // already used to switch the step off, and then close the main valves.
                    setControlValue(this.prevAction.getActuatorIds(), 0);
                    //主弁OFF
                    setControlValue(this.sequence.getMainValveIds(), 0);
                }
            }
        }
        // Done only after the last step has been released and neither its run time nor any overlap
        // remains.
        if(this.currentAction == null && this.remainIrrigationTime <= 0 && this.remainOverlapTime <= 0) {
            //タスク完了
            this.completed = true;
        }

        LOGGER.debug(String.format(
                "actionIndex=%d, remainDelayTime=%d, remainIrriTime=%d, remainOverlapTime=%d", 
                this.actionIndex, this.remainDelayTime, this.remainIrrigationTime, this.remainOverlapTime));
    }
    
    /**
     * Switches off the main valves and every step's actuators without changing the task's progress
     * fields, so call reset before running again.
     */
    public void stop() {
        if(this.sequence != null) {
            //主弁OFF
            setControlValue(this.sequence.getMainValveIds(), 0);
            this.sequence.getActions().forEach(action -> {
                setControlValue(action.getActuatorIds(), 0);
            });
        }
    }
    
    /**
     * Ids with no component, or with a component not in autonomous mode, are left untouched.
     */
    private void setControlValue(List<Long> ids, int value) {
        for(Long id : ids) {
            SwitchActuator act = (SwitchActuator)logic.getNode().getComponent(id);
            if(act != null && act.getActionMode() == ActionMode.Autonomy) {
                logic.operate(act, value, false);
            }
        }
    }
    
    /**
     * True as soon as one listed actuator is autonomous. An empty list gives false.
     */
    private boolean isActuatorActive(List<Long> actIds) {
        boolean active = false;
        for(Long actId : actIds) {
            SwitchActuator act = (SwitchActuator)logic.getNode().getComponent(actId);
            if(act != null && act.getActionMode() == ActionMode.Autonomy) {
                //動作モードが自律のものが1つでもあればtrue
                active = true;
                break;
            }
        }
        return active;
    }
}
