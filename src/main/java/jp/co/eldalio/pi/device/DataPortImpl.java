/*
 * Data port holding a current numeric value, a type bit mask, a unit, a debounce time, a counter
 * and its read interval, plus listeners. setValue stores the value and submits one task per
 * listener on the runtime node, so portDataUpdated runs asynchronously. The other setters store
 * their value without notifying anyone. Every constructor chains to the five-argument one, filling
 * an omitted debounce and count interval with 10 and an omitted unit with null.
 */
package jp.co.eldalio.pi.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;

/**
 * IDataPort実装クラス
 */
public class DataPortImpl implements IDataPort {

    public static final int DEFAULT_DEBOUNCE = 10;

    public static final int DEFAULT_COUNT_INTERVAL = 10;

    private String portId;
    private Set<IDataPortListener> listeners = Collections.synchronizedSet(new LinkedHashSet<IDataPortListener>());
    private int portType;
    private Number number;
    private String unit;
    private int debounce;
    private int countInterval;
    /**
     * Running counter; addCount wraps it around instead of overflowing past Long.MAX_VALUE.
     */
    private long count;

    /**
     * コンストラクタ
     *
     * @param portId ID
     * @param type 種類
     */
    public DataPortImpl(String portId, int type) {
        this(portId, type, DEFAULT_DEBOUNCE);
    }

    /**
     * コンストラクタ
     *
     * @param portId ID
     * @param type 種類
     * @param unit 単位
     */
    public DataPortImpl(String portId, int type, String unit) {
        this(portId, type, DEFAULT_DEBOUNCE, DEFAULT_COUNT_INTERVAL, unit);
    }

    /**
     * コンストラクタ
     *
     * @param portId ID
     * @param type 種類
     * @param debounce 入力安定待ち時間
     */
    public DataPortImpl(String portId, int type, int debounce) {
        this(portId, type, debounce, DEFAULT_COUNT_INTERVAL);
    }

    /**
     * コンストラクタ
     *
     * @param portId ID
     * @param type 種類
     * @param debounce 入力安定待ち時間
     * @param countInterval カウンタ取得間隔
     */
    public DataPortImpl(String portId, int type, int debounce, int countInterval) {
        this(portId, type, debounce, countInterval, null);
    }

    /**
     * コンストラクタ
     *
     * @param portId ID
     * @param type 種類
     * @param debounce 入力安定待ち時間
     * @param countInterval カウンタ取得間隔
     * @param unit 単位
     */
    public DataPortImpl(String portId, int type, int debounce, int countInterval, String unit) {
        this.portId = portId;
        this.portType = type;
        this.debounce = debounce;
        this.countInterval = countInterval;
        this.unit = unit;
    }

    public String getPortId() {
        return portId;
    }

    public boolean isType(int type) {
        // True only when every bit of type is set: portType 0b0110 matches 0b0100 and 0b0110 but
        // not 0b0101, and type 0 always matches.
        return (this.portType & type) == type;
    }

    public int getType() {
        return portType;
    }

    public void setType(int type) {
        this.portType = type;
    }

    public Number getValue() {
        return number;
    }

    /**
     * synchronized, so concurrent calls store and queue their notifications one after another;
     * listeners receive the port, not the value, and read it when their task runs.
     */
    public synchronized void setValue(Number value) {
        this.number = value;

        // タスクで非同期通知
        EldalioPiNode node = SysRuntime.getNode();
        // A copy taken under the set's lock, so listeners added or removed meanwhile do not break the loop.
        for (final IDataPortListener lsn : this.listeners.toArray(new IDataPortListener[0])) {
            // SysRuntime.getNode must already return a node when this runs.
            node.executeTask(() -> {
                    lsn.portDataUpdated(this);
                    return null;
            });
        }
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getDebounce() {
        return debounce;
    }

    public void setDebounce(int debounce) {
        this.debounce = debounce;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void addCount(long count) {
        // Wraps instead of overflowing: with count at Long.MAX_VALUE - 5, adding 8 gives diff 5,
        // so the count restarts at 3.
        long diff = Long.MAX_VALUE - this.count;
        if (count > diff) {
            this.count = count - diff;
        } else {
            this.count += count;
        }
    }

    public int getCountInterval() {
        return countInterval;
    }

    @Override
    public void setCountInterval(int interval) {
        this.countInterval = interval;
    }

    public void addListener(IDataPortListener... listener) {
        // Only a null array is rejected; an empty call adds nothing, whereas removeListener
        // rejects empty arguments.
        if (listener == null) {
            throw new IllegalArgumentException("Missing listener argument.");
        }
        for (IDataPortListener lsn : listener) {
            this.listeners.add(lsn);
        }
    }

    public Collection<IDataPortListener> getListeners() {
        // Returns a copy, detached from later listener changes.
        return new ArrayList<IDataPortListener>(listeners);
    }

    public void removeListener(IDataPortListener... listener) {
        if (listener == null || listener.length == 0) {
            throw new IllegalArgumentException("Missing listener argument.");
        }
        for (IDataPortListener lsn : listener) {
            listeners.remove(lsn);
        }
    }

    public boolean hasListener() {
        return listeners.size() > 0;
    }

    public void removeAllListeners() {
        listeners.clear();
    }
}
