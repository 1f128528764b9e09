package jp.co.eldalio.pi.device.mqtt;

/**
 * Receives each subscribed message's topic name and its payload as a string.
 */
public interface StringMessageListener {

    /**
     * Subscribeしたメッセージを受信したときに呼び出されます。
     * 
     * @param topic 受信したトピック
     * @param payload ペイロード
     * @throws Exception 処理に失敗した場合
     */
    void messageArrived(String topic, String payload) throws Exception;
}
