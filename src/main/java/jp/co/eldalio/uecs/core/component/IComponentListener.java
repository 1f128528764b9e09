package jp.co.eldalio.uecs.core.component;

/**
 * コンポーネントイベントリスナ Interface 。
 * 
 *
 */
public interface IComponentListener {

    /**
     * 初期化完了時に呼び出されます。
     * 
     * @param source 初期化完了したコンポーネント
     */
    void componentInitialized(IComponent source);
    
    /**
     * 開始時に呼び出されます。
     * 
     * @param source 開始したコンポーネント
     */
    void componentStarted(IComponent source);

    /**
     * 停止時に呼びだされます。
     * 
     * @param source 終了したコンポーネント
     */
    void componentStopped(IComponent source);
    
    /**
     * 値を更新した時に呼び出されます。
     * @param source 値を更新したコンポーネント
     */
    void componentValueUpdated(IComponent source);
    
    /**
     * 動作中に例外が発生した際に呼び出されます。
     * 
     * @param source 例外が発生したコンポーネント
     * @param e 例外
     */
    void handleComponentException(IComponent source, Exception e);
    
}
