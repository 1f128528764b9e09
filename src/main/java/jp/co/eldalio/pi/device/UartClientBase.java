/*
 * Keeps the listener set for IUartPortClient implementations and hands received bytes to it;
 * subclasses supply the serial I/O and sendBreak.
 */
package jp.co.eldalio.pi.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class UartClientBase implements IUartPortClient {

	/**
	 * A HashSet, so adding a listener already present leaves a single entry, and delivery order is
	 * unspecified.
	 */
	private Set<IUartPortListener> listeners = new HashSet<>();
	
	@Override
	public synchronized void addListener(IUartPortListener lsn) {
		this.listeners.add(lsn);
	}

	@Override
	public synchronized boolean removeListener(IUartPortListener lsn) {
		return this.listeners.remove(lsn);
	}

	@Override
	public int getListenerCount() {
		return this.listeners.size();
	}

	@Override
	public synchronized List<IUartPortListener> getListeners() {
		return new ArrayList<>(this.listeners);
	}

	@Override
	public synchronized void removeAllListeners() {
		this.listeners.clear();
	}
	
	protected void fireDataAvailableEvent(byte[] data) {
		// Iterates a snapshot copy, so listeners can add or remove themselves during delivery;
		// every listener receives the same array.
		for(IUartPortListener lsn : getListeners()) {
			lsn.dataReceived(data);
		}
	}

	@Override
	public abstract void sendBreak(int msec) throws IOException;
}
