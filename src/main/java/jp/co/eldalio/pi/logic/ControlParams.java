/*
 * Key-sorted map from parameter name to Number, with change listeners registered per key. put,
 * remove and putAll each queue an asynchronous node task that sends the key and new value to the
 * listeners of that key, using a copy of the listener set taken at the time of the change. The
 * listener map has its own lock, while the map data itself carries no locking here.
 */
package jp.co.eldalio.pi.logic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.eldalio.pi.SysRuntime;

/**
 * 制御に必要を各種パラメータ。
 *
 */
public class ControlParams extends TreeMap<String, Number> {

	/**
	 * Each key maps to its listener set; a set is removed once it becomes empty.
	 */
	private final Map<String, Set<IControlParamsListener>> listenerMap = new HashMap<>();

	/**
	 * Returns defaultValue when the key is missing or mapped to null.
	 */
	public Number get(String key, Number defaultValue) {
		Number value = get(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public Number put(final String key, final Number value) {
		// Listeners are notified on every put, even when the value is unchanged.
		Number old =  super.put(key, value);

		Set<IControlParamsListener> lsnSet = snapshotListeners(key);
		if (lsnSet != null) {
			// Notification is asynchronous on a node task, which iterates a copy of the
			// listener set taken here.
			SysRuntime.getNode().executeTask(() -> {
				for (IControlParamsListener lsn : lsnSet) {
					lsn.onControlParamChanged(key, value);
				}
				return null;
			});
		}

		return old;
	}

	/**
	 * Listeners receive null as the value, and are told even when the key was not present.
	 */
	public Number remove(final String key) {
		Number old = super.remove(key);

		Set<IControlParamsListener> lsnSet = snapshotListeners(key);
		if (lsnSet != null) {
			SysRuntime.getNode().executeTask(() -> {
				for (IControlParamsListener lsn : lsnSet) {
					lsn.onControlParamChanged(key, null);
				}
				return null;
			});
		}

		return old;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Number> map) {
		// Each entry goes through put, so a map of n entries queues up to n separate notification
		// tasks.
		for (Map.Entry<? extends String, ? extends Number> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public void addListener(IControlParamsListener lsn, String key) {
		synchronized (listenerMap) {
			Set<IControlParamsListener> lsnSet = listenerMap.computeIfAbsent(key,
					k -> new HashSet<>());
			lsnSet.add(lsn);
		}
	}

	public void removeListener(IControlParamsListener lsn, String key) {
		synchronized (listenerMap) {
			Set<IControlParamsListener> lsnSet = listenerMap.get(key);
			if (lsnSet != null) {
				lsnSet.remove(lsn);
				if (lsnSet.isEmpty()) {
					listenerMap.remove(key);
				}
			}
		}
	}

	/**
	 * Copies under the lock so the notification task cannot see later listener changes; returns
	 * null when the key has no listeners.
	 */
	private Set<IControlParamsListener> snapshotListeners(String key) {
		synchronized (listenerMap) {
			Set<IControlParamsListener> lsnSet = listenerMap.get(key);
			return lsnSet != null ? new HashSet<>(lsnSet) : null;
		}
	}

}
