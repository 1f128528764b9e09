package jp.co.eldalio.uecs.core.behavior;

/**
 * シャッター・カーテン等のポジション、動作状態を取得するためのインタフェースです。
 * 
 * 開度の管理方法については、実装クラスによって異なることに注意してください。
 * （０％＝全閉、１００％＝全開）
 * 
 * 動作状態の取得結果は｛ＵＰ、Ｄｏｗｎ、Ｓｔｏｐ、｝の３種類となります。
 * 
 */
public interface IPositioner {

    /** 動作状態（上昇中） */
    int UP = 1;

    /** 動作状態（下降中） */
    int DOWN = -1;

    
    /** 動作状態（停止中） */
    int STOP = 0;
    
    /**
     * 任意のポジションを取得します。
     * 
     * @return ポジション
     */
    int getPosition();
    
    /**
     * 任意のポジションを設定します。
     * 
     * @param position ポジション
     */
    void setPosition(int position);
    
    /**
     * 上昇動作を実行します。
     *
     */
    void upPosition();
    
    /**
     * 下降動作を実行します。
     */
    void downPosition();
    
    /**
     * 停止動作を実行します。
     */
    void stopPosition();
    
    /**
     * 動作状態を取得します。
     * 
     * @return 動作状態
     */
    int getActionState();
    
}
