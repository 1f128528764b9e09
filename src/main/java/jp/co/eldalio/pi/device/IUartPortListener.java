package jp.co.eldalio.pi.device;

/**
 * In UartClientJscImpl this runs on the reader thread, with a fresh array holding exactly the
 * bytes read.
 */
public interface IUartPortListener {

	/**
	 * 受信したデータが渡されます
	 * @param data 受信データ
	 */
	public void dataReceived(byte[] data);

}
