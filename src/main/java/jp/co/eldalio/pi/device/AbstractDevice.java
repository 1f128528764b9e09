/*
 * Base for devices that keeps an ID, a config map, named data ports and listeners, and drives the
 * subclass hooks onInit, onStart, onAfterComponentStarted and onStop. init checks the license when
 * the device is an ILicensee and disables it if the function code is invalid; a disabled device
 * skips every hook. State starts at -1, becomes 0 after a successful init and -1 again after a
 * successful stop. It becomes 2 after a failed init or stop, or whenever an exception reaches the
 * inner listener. Hook failures go through notifyException to each listener.
 */
package jp.co.eldalio.pi.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.LicenseManager;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.pi.util.MessageUtils;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsNode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デバイス抽象クラス
 */
public abstract class AbstractDevice implements IDevice {

    public static final String KEY_LOG_MODE = "LogMode";

    private Long id;
    private IUecsNode node;
    private MapParams config = new MapParams();
    /**
     * Ports keyed by port ID in insertion order; adding a port whose ID already exists replaces
     * the old one.
     */
    private Map<String, IDataPort> ports = Collections.synchronizedMap(new LinkedHashMap<String, IDataPort>());
    /**
     * Listeners in registration order; being a set, adding the same listener twice registers it
     * once.
     */
    private Set<IDeviceListener> listeners = Collections.synchronizedSet(new LinkedHashSet<IDeviceListener>());
    private static final Log LOGGER = LogFactory.getLog(AbstractDevice.class);

    private boolean enabled = true;
    /**
     * -1 uninitialized or stopped, 0 after a successful init, 2 after a failure; stop returns
     * early while the value is -1.
     */
    private int state = -1;

    /**
     * DeviceListener内部クラス
     */
    private class InnerDeviceListener implements IDeviceListener {
        public void deviceStarted(IDevice device) {
            String deviceName = device.getConfig().getString("DeviceName");
            LOGGER.info("ID=" + device.getId() + ", NAME=" + deviceName);

            // Only positive IDs are written to the system log; other IDs reach the application log
            // only.
            if (device.getId() > 0) {
                // syslog
                SysLogger.log(SysLogger.Category.DEVICE, device.getId(), MessageCode.DEVICE_STARTED, deviceName);
            }
        }

        public void deviceStopped(IDevice device) {
            String deviceName = device.getConfig().getString("DeviceName");
            LOGGER.info("ID=" + device.getId() + ", NAME=" + deviceName);

            if (device.getId() > 0) {
                // syslog
                SysLogger.log(SysLogger.Category.DEVICE, device.getId(), MessageCode.DEVICE_STOPPED, deviceName);
            }
        }

        public void handleDeviceException(IDevice device, DeviceException e) {
            // Marks the owning device failed for any reported exception, including ones from
            // start, afterComponentStarted and saveConfig, which do not set state themselves.
            setState(2);
            LOGGER.error("ID=" + device.getId() + ", NAME=" + device.getConfig().getString("DeviceName"), e);

            String msg = e.toString();
            // Appends the top stack frame of the exception to its text before it goes to the
            // system log.
            StackTraceElement[] ste = e.getStackTrace();
            if (ste != null && ste.length > 0) {
                msg += " : " + ste[0].toString();
            }

            logDeviceError(device, msg);
        }
    }

    /**
     * コンストラクタ
     *
     * @param id ID
     */
    public AbstractDevice(Long id) {
        this.id = id;
        // Sets an empty DeviceName before any config is loaded, since the listener and error
        // logging read this key.
        this.getConfig().setString("DeviceName", "");
        // Registered in the constructor, so the logging listener comes first in iteration order
        // before any listener added later.
        this.addListener(new InnerDeviceListener());
    }

    public int getState() {
        return this.state;
    }

    protected void setState(int state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public IDataPort getPort(String portId) {
        return this.ports.get(portId);
    }

    public Collection<IDataPort> getDataPorts() {
        // Returns the map's live values view, not a copy, so later port changes show through it.
        return this.ports.values();
    }

    public void addPort(IDataPort... port) {
        // Null or empty varargs are rejected; a null element throws when its port ID is read.
        if (port == null || port.length == 0) {
            throw new IllegalArgumentException("Missing port argument.");
        }
        for (IDataPort pt : port) {
            this.ports.put(pt.getPortId(), pt);
        }
    }

    public void removePort(String... portId) {
        if (portId == null || portId.length == 0) {
            throw new IllegalArgumentException("Missing portId argument.");
        }
        for (String pid : portId) {
            IDataPort port = ports.remove(pid);
        }
    }

    public void clearPorts() {
        this.ports.clear();
    }

    public void addListener(IDeviceListener... listener) {
        if (listener == null || listener.length == 0) {
            throw new IllegalArgumentException("Missing listener argument.");
        }
        Collections.addAll(listeners, listener);
    }

    public Collection<IDeviceListener> getListeners() {
        // Returns a copy, so callers can iterate it while listeners are added or removed.
        return new ArrayList<IDeviceListener>(this.listeners);
    }

    public void removeListener(IDeviceListener... listener) {
        if (listener == null || listener.length == 0) {
            throw new IllegalArgumentException("Missing listener argument.");
        }
        for (IDeviceListener lsn : listener) {
            listeners.remove(lsn);
        }
    }

    public Long getId() {
        return id;
    }

    public IUecsNode getNode() {
        return node;
    }

    public void setNode(IUecsNode node) {
        this.node = node;
    }

    public MapParams getConfig() {
        return config;
    }

    public void init() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ID=" + getId());
        }

        // ライセンス確認
        if (this instanceof ILicensee) {
            int code = ((ILicensee) this).getFunctionCode();
            if (LicenseManager.isValidFunction(code)) {
                // ライセンス正常
                this.setEnabled(true);
            } else {
                // ライセンス未登録
                this.setEnabled(false);
                // A device disabled here skips onInit and keeps its state, so a later stop returns
                // early if the state is still -1.
                SysLogger.log(SysLogger.Category.DEVICE, this.getId(),
                        MessageCode.LICENSE_ERROR, getConfig().getString("DeviceName"));
                LOGGER.warn("Invalid license code.");
            }
        }

        if (this.isEnabled()) {
            // 初期化処理
            try {
                onInit();
            } catch (Exception e) {
                // Listeners are told first, then state becomes 2 and the method returns before
                // state 0 is set.
                notifyException(e);
                // 初期化失敗
                state = 2;
                return;
            }
            state = 0;
        }
    }

    /**
     * Runs the full cycle in hook order; stop has no effect when the state is -1, so restart also
     * works on a device that was never initialized.
     */
    public void restart() {
        this.stop();
        this.init();
        this.start();
        this.afterComponentStarted();
    }

    public void start() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ID=" + getId());
        }

        if (this.isEnabled()) {
            // 開始処理
            try {
                // A failing onStart is reported, but listeners are still told the device started;
                // start does not change state itself.
                onStart();
            } catch (Exception e) {
                notifyException(e);
            }

            // タスクで非同期通知
            UecsNode node = (UecsNode) getNode();
            // Each listener gets its own task on the node, so deviceStarted runs asynchronously
            // and start does not wait; the node must be set and be a UecsNode, or the cast fails.
            for (final IDeviceListener listener : this.listeners) {
                node.executeTask(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        listener.deviceStarted(AbstractDevice.this);
                        return null;
                    }
                });
            }
        }
    }

    public void afterComponentStarted() {
        if (this.isEnabled()) {
            // 後処理
            try {
                onAfterComponentStarted();
            } catch (Exception e) {
                notifyException(e);
            }
        }
    }

    public void stop() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ID=" + getId());
        }

        // Hooks and notifications are skipped when the device was never initialized or is already
        // stopped, so repeated stop calls have no effect.
        if (this.state == -1) {
            // 未初期化または停止済みのため停止処理は行わない
            return;
        }
        if (this.isEnabled()) {
            // 停止処理
            try {
                onStop();
            } catch (Exception e) {
                // On failure state becomes 2 and no stop notification is sent; because the state
                // is not -1, a later stop calls onStop again.
                notifyException(e);
                // 停止失敗
                state = 2;
                return;
            }
            // Set before the notification tasks are queued, so listeners reading getState see -1.
            state = -1;

            // タスクで非同期通知
            UecsNode node = (UecsNode) getNode();
            for (final IDeviceListener listener : this.listeners) {
                node.executeTask(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        listener.deviceStopped(AbstractDevice.this);
                        return null;
                    }
                });
            }
        }
    }

    public void install() throws DeviceException {
    }

    public void uninstall() throws DeviceException {
    }

    public MapParams executeCommand(MapParams params) throws DeviceException {
        // Default for devices without commands: every call throws.
        throw new DeviceException("command not supported.");
    }

    public void saveConfig() throws DeviceException {
        try {
            DeviceDao.saveDeviceConfig(getId(), getConfig());
        } catch (Exception e) {
            // Listeners are notified, which marks the device failed, and the error is then
            // rethrown wrapped.
            notifyException(e);
            throw new DeviceException(e);
        }
    }

    /**
     * 例外を通知する。
     *
     * @param e 例外
     */
    protected void notifyException(Exception e) {
        // Runs synchronously on the caller's thread, unlike the start and stop notifications; each
        // listener receives its own new DeviceException wrapping e.
        for (IDeviceListener listener : this.listeners) {
            listener.handleDeviceException(this, new DeviceException(e));
        }
    }

    protected void logDeviceError(IDevice device, String msg) {
        //メッセージ
        StringBuilder sb = new StringBuilder();

        // A prefix is built only for classes known to DeviceType: a dataSetType message "Sensor"
        // and interface "I2C" give "[Sensor][I2C] " before msg, and a blank part shows as "--".
        DeviceType deviceType = DeviceType.get(device.getClass());
        if (deviceType != null) {
            try {
                String code = "device.dataSetType." + deviceType.getDataSetType();
                String dataSetType = MessageUtils.getMessage(code);

                sb.append("[");
                sb.append(StringUtils.defaultIfBlank(dataSetType, "--"));
                sb.append("]");

                String interfaceType = deviceType.getInterfaceType();

                sb.append("[");
                sb.append(StringUtils.defaultIfBlank(interfaceType, "--"));
                sb.append("] ");
            } catch (Exception e) {
                // Any failure drops the partial prefix, so the message is logged without it.
                sb.setLength(0);
            }
        }

        sb.append(msg);

        String deviceName = device.getConfig().getString("DeviceName");

        // syslog
        SysLogger.log(SysLogger.Category.DEVICE, device.getId(), MessageCode.DEVICE_ERROR, deviceName, sb.toString());
    }

    /**
     * 初期化時に呼び出される。
     *
     * @throws Exception 例外が発生した場合
     */
    protected abstract void onInit() throws Exception;

    /**
     * 全てのコンポーネントが起動したあとに呼び出される。
     *
     * @throws Exception 例外が発生した場合
     */
    protected void onAfterComponentStarted() throws Exception {
    }

    /**
     * 開始時に呼び出される。
     *
     * @throws Exception 例外が発生した場合
     */
    protected abstract void onStart() throws Exception;

    /**
     * 停止時に呼び出される。
     *
     * @throws Exception 例外が発生した場合
     */
    protected abstract void onStop() throws Exception;
}
