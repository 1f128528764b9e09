/*
 * Runs execute(component) repeatedly at a fixed rate on a single-thread scheduler that onStart
 * creates lazily and onStop shuts down. Each onStart schedules one more task on the same executor,
 * so two starts without a stop run two schedules. Exceptions from execute go to the component's
 * notifyException instead of escaping.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 定周期動作を実行するActuatorAction抽象クラス。
 *  - 本クラスを継承したクラスを使用し、指定周期でexecute(ActuatorComponent)の
 *    呼び出しが実行される。
 * 
 *
 */
public abstract class AbstractCyclicAction extends ActuatorActionBase implements ICyclicAction{

    /** 定期実行間隔（ミリ秒） */
    private long interval;
    
    /** 初回実行までの遅延時間（ミリ秒） */
    private long initialDelay;
    
    /** Executor */
    private ScheduledExecutorService executor;
    
    
    private class Task implements Runnable{
         
        private ActuatorComponent comp;
         
        public Task(ActuatorComponent dev){
            this.comp = dev;
        }
         
        @Override
        public void run() {
             
             // Catching here keeps the schedule alive, because an exception escaping run would
             // cancel all further periodic executions.
             try{
                 execute(comp);
                 
             }catch(Exception e){
                 
                 if(comp instanceof ActuatorComponent){
                     ((ActuatorComponent)comp).notifyException(e);
                     
                 }else{
                     e.printStackTrace();
                 }
             }
        }
     }
    
    /**
     * コンストラクタ。
     * @param checkInterval 実行間隔（ミリ秒）
     */
    public AbstractCyclicAction(long checkInterval){
        // With this constructor initialDelay stays 0, so the first run starts immediately.
        this.interval = checkInterval;
    }

    /**
     * コンストラクタ。
     * @param checkInterval 実行間隔（ミリ秒）
     * @param initialDelay 初回実行までの遅延時間（ミリ秒）
     */
    public AbstractCyclicAction(long checkInterval, long initialDelay){
        this.interval = checkInterval;
        this.initialDelay = initialDelay;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getInterval() {
        return this.interval;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart(ActuatorComponent component) throws Exception {

        if(executor == null){
            executor = Executors.newSingleThreadScheduledExecutor();
        }
    
        Task task = new Task(component);
        // Fixed-rate timing: with interval 1000 and delay 0, runs start at 0, 1000 and 2000 ms,
        // and a run longer than the interval delays the next one instead of overlapping it.
        this.executor.scheduleAtFixedRate(task, this.initialDelay, this.getInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop(ActuatorComponent component) throws Exception {
        
        if(executor != null && !executor.isShutdown()){
            // shutdown cancels future periodic runs, and nulling the field lets a later onStart
            // create a fresh executor.
            executor.shutdown();
            executor = null;
        }
    }
    
}
