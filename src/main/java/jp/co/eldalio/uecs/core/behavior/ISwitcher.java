package jp.co.eldalio.uecs.core.behavior;

/**
 * 換気扇・ライトの動作を実行するためのインタフェースです。
 * 
 *
 */
public interface ISwitcher {

    /** オフ */
    int OFF = 0;

    /** オン */
    int ON = 1;
    
    /**
     * オン動作を実行します。
     */
    void on();

    /**
     * オフ動作を実行します。
     */
    void off();

    /**
     * {@link #on()}を実行できる状態か否かを取得します。
     * 
     * @return trueの場合、実行可
     */
    boolean isOn();

    /**
     * {@link #off()}を実行できる状態か否かを取得します。
     * 
     * @return trueの場合、実行可
     */
    boolean isOff();
    
}
