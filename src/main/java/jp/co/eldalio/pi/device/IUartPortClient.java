/*
 * Contract for a serial UART link: configure it with init(MapParams), call open() before sendData
 * or sendBreak, and call close() when done. Received bytes go to the registered IUartPortListener
 * objects, which can be added, removed, listed, cleared and counted.
 */
package jp.co.eldalio.pi.device;

import java.io.IOException;
import java.util.List;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * このI/Fを実装したデバイスがUART連携を担当します。<br/>
 * RaspberryPiではなくPCへ接続した場合、Windows管理画面で接続する必要がある場合や、
 * ローカル開発の必要がある際に独自実装をしてArduinoと制御の仲介などに利用します。<br/>
 * Linux系の場合は通常必要ありませんが、場合によっては実装することも有用です。<br/>
 * 
 *
 */
public interface IUartPortClient {

	void init(MapParams conf) throws Exception;

	void open() throws Exception;
	void close() throws Exception;
	
	public void sendData(byte[] data) throws Exception;

	/**
	 * リスナーを追加します。<br/>
	 * 既に同じリスナーが登録されている場合は上書きされます。
	 *
	 * @param listener リスナー
	 */
	public void addListener(IUartPortListener listener);

	/**
	 * リスナーを削除します。
	 *
	 * @param listener リスナー
	 * @return リスナーが削除された場合はtrue
	 */
	public boolean removeListener(IUartPortListener listener);

	public List<IUartPortListener> getListeners();

	public void removeAllListeners();

	public int getListenerCount();

	/**
	 * Holds the line in the break condition for the given number of milliseconds.
	 */
	public void sendBreak(int msec) throws IOException;
}
