package jp.co.eldalio.pi.device.mqtt;

/**
 * Publishの可否を判定するインタフェース。
 */
public interface PublishJudger {

    /**
     * Publishする場合は真を返します。
     * 
     * @param now 現在の値
     * @param old 過去の値
     * @return Publishする場合真
     */
    boolean needsPublish(Number now, Number old);
}
