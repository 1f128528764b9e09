/*
 * Base lifecycle and value holder for components. init clears the value and timestamp, reloads the
 * sort order from config and calls the subclass hook onInit; start and stop call onStart and
 * onStop. Initialized and exception events reach listeners directly on the calling thread.
 * Started, stopped and value-updated events are handed to the owning node's executeTask, one task
 * per listener, and are skipped when no node is set. Hook failures are reported to listeners and
 * rethrown wrapped in ComponentException, and restart runs stop, init and start in that order.
 */
package jp.co.eldalio.uecs.core.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsNode;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * コンポーネントの抽象クラスです。コンポーネントとして必要となる機能を実装しています。
 * 
 *
 */
public abstract class AbstractComponent implements IComponent {

    /** コンポーネントリスナセット */
    private Set<IComponentListener> listeners = Collections.synchronizedSet(new HashSet<IComponentListener>());

    
    /** コンポーネントID */
    private Long id;
    
    /** ソートオーダー */
    private int sortOrder;
    
    /** 現計測値 */
    private Number value;
    
    /** 前回の更新日時 */
    private Date updatedTime;
    
    /** 所属先UECSノード */
    private UecsNode node;

    /** コンフィグパラメータ */
    private MapParams config = new MapParams();
    
    /** 有効期限 */
    private long expirationTime;
    
  
    /**
     * コンストラクタ。
     * @param id コンポーネントID
     */                        
    public AbstractComponent(Long id){
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MapParams getConfig() {
        return config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        // Mirroring the value into config lets the next init, which reloads sortOrder from
        // KEY_SORT_ORDER, keep it.
        this.getConfig().setInt(KEY_SORT_ORDER, sortOrder);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Long getId() {
        return this.id;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public Number getValue() {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Number value) {
        this.value = value;
        // The timestamp is set before notifying, so listeners reading getUpdatedTime see this
        // update; storing an equal value still refreshes the time and notifies.
        this.updatedTime = new Date();
        this.notifyUpdated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getUpdatedTime() {
        return updatedTime;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IUecsNode getNode() {
        return node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNode(IUecsNode node) {
        // The node is kept as a UecsNode, so any other IUecsNode implementation fails here with
        // ClassCastException, while null passes the cast.
        this.node = (UecsNode)node;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(IComponentListener ... listener) {
        // An empty varargs call is rejected; duplicate listeners collapse because they are held in
        // a set.
        if(listener == null || listener.length == 0){
            throw new IllegalArgumentException("Missing listener argument.");
        }
        Collections.addAll(listeners, listener);
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<IComponentListener> getListeners(){
        // Returns a copy so callers cannot change the registered set; its order follows the
        // HashSet, not registration order.
        return new ArrayList<>(listeners);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(IComponentListener ... listener) {
        if(listener == null || listener.length == 0){
            throw new IllegalArgumentException("Missing listener argument.");
        }
        // Listeners that were never registered are ignored.
        for(IComponentListener lsn : listener){
            listeners.remove(lsn);
        }
        
    }    
    
    /**
     * 初期化を実行します。
     * @throws ComponentException 初期化に失敗した
     */
    @Override
    public void init() throws ComponentException{

        try{
            
            // After init, getValue returns null and getUpdatedTime returns null until the next
            // setValue.
            this.value = null;
            this.updatedTime = null;
            // Integer.MAX_VALUE is passed as the default for a missing KEY_SORT_ORDER entry.
            this.sortOrder = this.getConfig().getInt(KEY_SORT_ORDER, Integer.MAX_VALUE);
            this.onInit();
            
            // A listener that throws here is caught below like an onInit failure and turned into a
            // ComponentException.
            for(IComponentListener listener : listeners){
                listener.componentInitialized(this);
            }
            
        }catch(Exception e){
            // Listeners hear of the failure before the wrapped exception reaches the caller.
            this.notifyException(e);
            throw new ComponentException(e);
        }
    }

    
    /**
     * 開始します。
     * @throws ComponentException 起動に失敗した
     */
    @Override
    public void start() throws ComponentException{

        try{
            // notifyStarted runs only if onStart returns normally.
            this.onStart();
            this.notifyStarted();
            
        }catch(Exception e){
            this.notifyException(e);
            throw new ComponentException(e);
        }
    }

    
    /**
     * 停止します。
     * @throws ComponentException 停止に失敗した
     */
    @Override
    public void stop() throws ComponentException{

        try{
            this.onStop();
            this.notifyStopped();
            
        }catch(Exception e){
            this.notifyException(e);
            throw new ComponentException(e);
        }
    }

    
    /**
     * 再起動します。
     * @throws ComponentException 再起動に失敗した
     */
    @Override
    public void restart() throws ComponentException{

        // If stop throws, init and start are not attempted and the stop failure propagates.
        stop();
        init();
        start();
    }

    
    /**
     * 起動完了を通知します。
     */
    protected void notifyStarted(){

        for(final IComponentListener listener : listeners){
            // With no node, nothing is submitted and listeners miss the event.
            if(this.node != null){
                this.node.executeTask(new Callable<Void>() {
                    @Override
                    public Void call() {
                        // AbstractComponent.this is needed because a bare this would be the
                        // anonymous Callable.
                        listener.componentStarted(AbstractComponent.this);
                        return null;
                    }
                });
            }
        }
    }
    
    
    /**
     * 停止完了を通知します。
     */
    protected void notifyStopped(){

        for(final IComponentListener listener : listeners){
            if(this.node != null){
                this.node.executeTask(new Callable<Void>() {
                    @Override
                    public Void call() {
                        listener.componentStopped(AbstractComponent.this);
                        return null;
                    }
                });
            }
        }
    }
    
    
    /**
     * 値の更新を通知します。
     */
    protected void notifyUpdated(){

        for(final IComponentListener listener : listeners){
            if(this.node != null){
                this.node.executeTask(new Callable<Void>() {
                    @Override
                    public Void call() {
                        listener.componentValueUpdated(AbstractComponent.this);
                        return null;
                    }
                });
            }
        }
        
    }
    
    
    /**
     * 例外発生を通知します。
     * @param e Exception
     */
    protected void notifyException(Exception e){

        // Called directly rather than through the node, so every listener has run before the
        // wrapped exception is thrown.
        for(IComponentListener listener : listeners){
            listener.handleComponentException(this, e);
        }
    }    
    
    
    /*---------------- 抽象メソッド -----------------*/


    /**
     * 初期化を実行します。
     * @throws Exception 初期化に失敗した
     */
    protected abstract void onInit() throws Exception;
    
    /**
     * 起動を実行します。
     * @throws Exception 起動に失敗した
     */
    protected abstract void onStart() throws Exception;
    
    /**
     * 停止を実行します。
     * @throws Exception 停止に失敗した
     */
    protected abstract void onStop() throws Exception;

    
}
