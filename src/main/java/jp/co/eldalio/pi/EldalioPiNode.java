/*
 * Runs a UECS node that builds its components, control logics and devices from the database and
 * starts them in a fixed order. The same node class also runs a one-second watchdog and a
 * five-second value-expiration check on a shared single-thread scheduler, and can shut down the OS
 * when a chosen input port reads 1. init() clears everything and reloads it through the DAOs, and
 * start() must follow it. restart(), restartAsync() and the watchdog all repeat the same stop,
 * init, start sequence. When configured to receive the date/time CCM, the node adjusts the system
 * clock from it and then restarts itself.
 */
package jp.co.eldalio.pi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.alert.AlertComponent;
import jp.co.eldalio.pi.core.AlertListener;
import jp.co.eldalio.pi.core.ComponentListener;
import jp.co.eldalio.pi.core.PositionerListener;
import jp.co.eldalio.pi.core.SensorListener;
import jp.co.eldalio.pi.core.SolarCalculator;
import jp.co.eldalio.pi.core.SolarData;
import jp.co.eldalio.pi.core.SwitcherListener;
import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.ICcmServiceListener;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.IUecsNodeListener;
import jp.co.eldalio.uecs.core.NodeRuntimeException;
import jp.co.eldalio.uecs.core.UecsNode;
import jp.co.eldalio.uecs.core.ccm.DateCcm;
import jp.co.eldalio.uecs.core.ccm.TimeCcm;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.protocol.handler.DataProtocolHandler;
import jp.co.eldalio.uecs.core.protocol.handler.E10sProtocolHandler;
import jp.co.eldalio.uecs.core.protocol.handler.ScanProtocolHandler;
import jp.co.eldalio.uecs.core.protocol.handler.SearchProtocolHandler;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UECS node with devices, logics and watchdog.
 */
public class EldalioPiNode extends UecsNode implements IDataPortListener {

	/** Default UECS Device ID */
	private static final String DEFAULT_UECS_ID = "011001001100";

	/** Default Vendor name */
	private static final String DEFAULT_VENDOR = "Example Vendor Inc.";

	/** Default Node name */
	private static final String DEFAULT_NODE_NAME = "Example Node";

	/** Key for DataTime CCM */
	public static final String KEY_DATETIME_CCM = "DatetimeCcm";
	/**
	 * Configuration keys read in start(); latitude, longitude and altitude feed the solar
	 * calculation.
	 */
	public static final String KEY_LATITUDE = "Latitude";
	public static final String KEY_LONGITUDE = "Longitude";
	public static final String KEY_ALTITUDE = "Altitude";
	public static final String KEY_WATCHDOG_STATUS = "WatchdogStatus";
	public static final String KEY_WATCHDOG_TIMER = "WatchdogTimer";
	public static final String KEY_WATCHDOG_ACTION = "WatchdogAction";
	public static final String KEY_WATCHDOG_OUTPUT = "WatchdogOutput";
	public static final String KEY_SHUTDOWN_OS_INPUT = "ShutdownOSInput";

	/**
	 * Action codes chosen in start() from the WatchdogAction string; any unknown or missing string
	 * maps to WD_NONE, which disables the watchdog action.
	 */
	private static final int WD_NONE = 0;
	private static final int WD_RESTART_NODE = 1;
	private static final int WD_REBOOT_OS = 2;
	private static final int WD_SHUTDOWN_OS = 3;

	private static final Log LOGGER = LogFactory.getLog(EldalioPiNode.class);
	/**
	 * Set by the first failed send, so that the next successful send re-selects the node's IP
	 * address.
	 */
	private boolean sendFailed;

	/**
	 * Set by the watchdog before it restarts the node, so that stop() and start() leave the
	 * running scheduler alone instead of shutting down the thread that is running the restart.
	 */
	private boolean watchdogRebooting;
	/**
	 * Watchdog delay in milliseconds; 0 means the action never fires.
	 */
	private long watchdogTimer;
	private String watchdogStatus;
	private int watchdogAction;
	/**
	 * Holds both the watchdog and expiration tasks; it is null until start() creates it and is
	 * null again after stop() shuts it down.
	 */
	private ScheduledExecutorService watchdogSchedulder;

	/**
	 * Cached result for the current day; it is null when the calculation failed.
	 */
	private SolarData solarData;

	/**
	 * Does nothing off Linux. Otherwise it runs a shell pipeline that lists the JVM default CA
	 * keystore, filters entry aliases by a name pattern and deletes each matching entry with
	 * keytool under sudo. It then blocks until the process exits, and any failure is only logged.
	 */
	private static synchronized void deleteInvalidCaCerts(){
		if (! SystemUtils.IS_OS_LINUX) return;
		String[] command = {"/bin/sh", "-c", "keytool -list -cacerts -storepass changeit | grep -i emsign | cut -d',' -f1 | while read -r alias; do sudo keytool -delete -alias \"$alias\" -cacerts -storepass changeit; done"};
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = rt.exec(command);
			p.waitFor();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/** Device */
	private Map<Long, IDevice> deviceMap = Collections.synchronizedMap(new LinkedHashMap<Long, IDevice>());

	/** Logic */
	private Map<Long, ControlLogic> logicMap = Collections.synchronizedMap(new LinkedHashMap<Long, ControlLogic>());

	/**
	 * Ports registered in start() as shutdown triggers; stop() unregisters and clears them, so a
	 * restart does not register listeners twice.
	 */
	private List<IDataPort> shutdownPorts = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Constructor
	 */
	public EldalioPiNode() {
		// These defaults only last until init(), which clears the config and replaces it with the
		// stored node configuration.
		MapParams config = getConfig();
		config.setString("NodeName",    DEFAULT_NODE_NAME);
		config.setString("Vendor",      DEFAULT_VENDOR);
		config.setString("UecsId",      DEFAULT_UECS_ID);
		config.setString("UecsVersion", "1.00-E10");
		config.setString("NodeType",    "cMC");
		config.setInt("Room",           1);
		config.setInt("Region",         1);
		config.setInt("Order",          1);
		config.setInt("Priority",       1);
		config.setInt(KEY_LATITUDE,     35);
		config.setInt(KEY_LONGITUDE,    135);
		config.setInt(KEY_ALTITUDE,		0);
		// set protocol
		addProtocol(new DataProtocolHandler(this));
		addProtocol(new SearchProtocolHandler(this));
		addProtocol(new ScanProtocolHandler(this));
		addProtocol(new E10sProtocolHandler(this));

		// add node listener
		addListener(new NodeLoggerListener());
	}

	@Override
	public void addComponent(IComponent... component) {

		super.addComponent(component);

		// The type checks run in order and only the first match gets its listener, so a component
		// of several matching types gets the earlier listener.
		for(IComponent c : component){
			if(c instanceof AlertComponent){
				c.addListener(new AlertListener());
			}
			else if(c instanceof SensorComponent){
				c.addListener(new SensorListener());
			}
			else if(c instanceof SwitchActuator){
				c.addListener(new SwitcherListener());
			}
			else if(c instanceof PositionActuator){
				c.addListener(new PositionerListener());
			}
			else{
				c.addListener(new ComponentListener());
			}
		}
	}

	/**
	 * Get Device.
	 *
	 * @param deviceId Device ID
	 * @return Device
	 */
	public IDevice getDevice(Long deviceId) {
		return deviceMap.get(deviceId);
	}

	/**
	 * Add device
	 *
	 * @param device Device
	 */
	public void addDevice(IDevice device) {
		// The device is put into the map before install(), so it stays registered even when
		// install fails and the error is only logged.
		if (device != null) {
			device.setNode(this);
			deviceMap.put(device.getId(), device);
			try {
				device.install();
			} catch (DeviceException e) {
				LOGGER.error("install error", e);
			}
		}
	}

	/**
	 * Drops entries without calling stop or uninstall; init() uses this before reloading.
	 */
	public void clearDevices() {
		deviceMap.clear();
	}

	/**
	 * List Device
	 *
	 * @return List of device
	 */
	public List<IDevice> listDevices() {
		// Returns a copy, so callers can iterate while devices are added or removed.
		return new ArrayList<>(deviceMap.values());
	}

	/**
	 * List Device
	 *
	 * @param cls device class
	 * @return List of device
	 */
	@SuppressWarnings("unchecked")
	public <U extends IDevice> List<U> listDevices(Class<U> cls) {
		// Filters the snapshot by runtime type; the unchecked cast is covered by the isInstance
		// test.
		List<U> list = new ArrayList<>();
		for (IDevice compo : listDevices()) {
			if (cls.isInstance(compo)) {
				list.add((U) compo);
			}
		}
		return list;
	}

	/**
	 * Remove device
	 *
	 * @param deviceId Device ID
	 */
	public void removeDevice(Long deviceId) {
		// Stops the device before uninstalling it; an uninstall error is logged and the device is
		// still detached and removed.
		IDevice device = getDevice(deviceId);
		if (device != null) {
			device.stop();
			try {
				device.uninstall();
			} catch (DeviceException e) {
				LOGGER.error("uninstall error", e);
			}
			device.setNode(null);
			deviceMap.remove(deviceId);
		}
	}

	/**
	 * Get logic
	 *
	 * @param logicId Logic ID
	 * @return Logic
	 */
	public ControlLogic getLogic(Long logicId) {
		return logicMap.get(logicId);
	}

	/**
	 * Add logic
	 *
	 * @param logic Logic
	 */
	public void addLogic(ControlLogic... logic) {
		// Each logic is keyed by its id, so a duplicate id replaces the earlier logic but keeps
		// that key's original insertion position.
		if (logic == null || logic.length == 0) {
			throw new IllegalArgumentException("Missing logic argument.");
		}
		for (ControlLogic st : logic) {
			logicMap.put(st.getId(), st);
			st.setNode(this);
		}
	}

	/**
	 * Remove logic
	 *
	 * @param logicId Logic ID
	 * @return Logic
	 */
	public ControlLogic removeLogic(Long logicId) {
		// A stop failure is reported to the node listeners, but the logic is still detached and
		// removed.
		ControlLogic logic = logicMap.get(logicId);
		if (logic != null) {
			try {
				logic.stop();
			} catch (Exception e) {
				notifyException(e);
			}
			logic.setNode(null);
		}
		return logicMap.remove(logicId);
	}

	public void clearLogics() {
		logicMap.clear();
	}

	/**
	 * List logic
	 *
	 * @return List of logic
	 */
	public List<ControlLogic> listLogics() {
		return new ArrayList<>(logicMap.values());
	}

	@Override
	public String getUecsVersion() {
		return "1.00-E10";
	}

	@Override
	public void sendPacket(InetAddress address, int port, byte[] data) {
		try {
			super.sendPacket(address, port, data);
			// This runs after a send succeeds following an earlier failure. It picks the first
			// non-loopback IPv4 address on the node's interface, preferring one starting with
			// 192.168., and falls back to the last non-loopback IPv4 address seen.
			if(sendFailed){
				synchronized (this) {
					InetAddress iadr = null;
					InetAddress tmp_adr = null;
					NetworkInterface nic = getNetworkInterface();
					for (Enumeration<InetAddress> adds = nic.getInetAddresses(); adds.hasMoreElements();) {
						InetAddress adr = adds.nextElement();
						if(	adr instanceof Inet4Address &&
							! adr.isLoopbackAddress() ){
							tmp_adr = adr;
							if(adr.getHostAddress().startsWith("192.168.")) {
								iadr = adr;
								break;
							}
						}
					}

					// 192.168.系IPアドレスの無い場合
					if(iadr == null && tmp_adr != null){
						iadr = tmp_adr;
					}
					setIpAddress(iadr);
					LOGGER.warn("IP address reset :" + iadr);
					sendFailed = false;
				}
			}
		} catch (RuntimeException e) {
			// Only the first failure is rethrown; later failures are swallowed while the flag
			// stays set, until a send succeeds and the address is reset.
			if(! sendFailed){
				sendFailed = true;
				throw e;
			}
		}
	}

	/**
	 * Initialize node
	 */
	@Override
	public synchronized void init() {
		// clear config
		getConfig().clear();
		// clear component
		clearComponents();
		// clear logic
		clearLogics();
		// clear devices
		clearDevices();
		// load config
		getConfig().putAll(NodeDao.loadNodeConfig());
		// load component
		LOGGER.debug("load components.");
		// Components, logics and devices are loaded in that order, after the config; addDevice
		// installs each device as it is loaded.
		for(IComponent compo : ComponentDao.loadComponents()){
			addComponent(compo);
		}
		// load logic
		LOGGER.debug("load strategies.");
		for(ControlLogic strategy : LogicDao.loadLogics()) {
			addLogic(strategy);
		}
		// load devices
		LOGGER.debug("load devices.");
		for(IDevice device : DeviceDao.loadDevices()){
			addDevice(device);
		}
		// initialize node
		super.init();
	}

	@Override
	public synchronized void start() {

		LOGGER.debug("start node.");

		try {
			MapParams nodeConf = getConfig();
			// solar info
			try {
				// The fallback coordinates apply when the keys are missing, and a failed
				// calculation leaves solarData null. getSolarData() only recalculates a non-null
				// value, so a null value stays until the next start().
				double la = nodeConf.getDouble(EldalioPiNode.KEY_LATITUDE, 100D);
				double lo = nodeConf.getDouble(EldalioPiNode.KEY_LONGITUDE, 190D);
				double alt = nodeConf.getDouble(EldalioPiNode.KEY_ALTITUDE, -1.0D);
				solarData = SolarCalculator.calculate(new Date(), TimeZone.getDefault(), la, lo, alt);
			} catch (Exception e) {
				solarData = null;
			}
			// datatime ccm
			String dtCcm = nodeConf.getString(KEY_DATETIME_CCM, "-");
			// With "S" the node sends date and time CCMs seeded with the current time. With "R"
			// both services share one listener so it can pair the date with the time, and any
			// other value adds no CCM service.
			if ("S".equalsIgnoreCase(dtCcm)) {
				DateCcm dateCcm = new DateCcm();
				dateCcm.setSide('S');
				CcmService ccmSv = new CcmService(dateCcm);
				ccmSv.setName(getName() + " [Date]");
				ccmSv.setValue(System.currentTimeMillis(), dateCcm.getNumberValue());
				addCcmService(ccmSv);

				TimeCcm timeCcm = new TimeCcm();
				timeCcm.setSide('S');
				ccmSv = new CcmService(timeCcm);
				ccmSv.setName(getName() + " [Time]");
				ccmSv.setValue(System.currentTimeMillis(), timeCcm.getNumberValue());
				addCcmService(ccmSv);
			} else if ("R".equalsIgnoreCase(dtCcm)) {
				DateTimeCcmListener dtLsn = new DateTimeCcmListener();
				DateCcm dateCcm = new DateCcm();
				dateCcm.setSide('R');
				CcmService ccmSv = new CcmService(dateCcm);
				ccmSv.setName(getName() + " [Date]");
				ccmSv.addListener(dtLsn);
				addCcmService(ccmSv);

				TimeCcm timeCcm = new TimeCcm();
				timeCcm.setSide('R');
				ccmSv = new CcmService(timeCcm);
				ccmSv.setName(getName() + " [Time]");
				ccmSv.addListener(dtLsn);
				addCcmService(ccmSv);
			}

			// start devices
			for (IDevice device : deviceMap.values()) {
				try {
					// Devices are started before super.start(); a failing device sets the
					// device-error status bit and the loop continues with the rest.
					device.init();
					device.start();
				} catch (Exception e) {
					onStatus(134217728);
					notifyException(e);
				}
			}

			// start node
			super.start();

			// after start node, called from device(s)
			for (IDevice device : deviceMap.values()) {
				try {
					// This hook runs only after super.start() has started the components.
					device.afterComponentStarted();
				} catch (Exception e) {
					onStatus(134217728);
					notifyException(e);
				}
			}

			// start logic
			for (ControlLogic logic : logicMap.values()) {
				try {
					logic.init();
					logic.start();
				} catch (Exception e) {
					notifyException(e);
				}
			}

			// start watchdog
			if (! watchdogRebooting && watchdogSchedulder == null) {
				// Skipped during a watchdog restart, so the existing scheduler and its tasks keep
				// running with the settings read at first start.
				watchdogStatus = nodeConf.getString(KEY_WATCHDOG_STATUS);
				String wdAction = nodeConf.getString(KEY_WATCHDOG_ACTION, "");
				switch (wdAction) {
				case "RESTART_NODE":
					watchdogAction = WD_RESTART_NODE;
					break;
				case "REBOOT_OS":
					watchdogAction = WD_REBOOT_OS;
					break;
				case "SHUTDOWN_OS":
					watchdogAction = WD_SHUTDOWN_OS;
					break;
				default:
					watchdogAction = WD_NONE;
					break;
				}

				// The value is in seconds and is multiplied as a long, so a setting of 30 gives
				// 30000 ms.
				watchdogTimer = nodeConf.getInt(KEY_WATCHDOG_TIMER, 0) * 1000L;
				List<String> watchdogOutputs = new ObjectMapper().readValue(
						getConfig().getString(KEY_WATCHDOG_OUTPUT, "[]"),
						new TypeReference<List<String>>() {
						});
				watchdogSchedulder = Executors.newSingleThreadScheduledExecutor();
				// The watchdog runs immediately and then every second; the expiration check waits
				// 10 s and then runs every 5 s on the same thread.
				watchdogSchedulder.scheduleAtFixedRate(new WatchdogTask(watchdogOutputs), 0, 1, TimeUnit.SECONDS);

				// start expiration check
				watchdogSchedulder.scheduleAtFixedRate(new ExpirationCheckTask(), 10L, 5L, TimeUnit.SECONDS);
			}
			// Cleared here so that the watchdog, which returns early while the flag is set,
			// resumes after its own restart.
			watchdogRebooting = false;
			// shutdownOS
			List<String> shutdownInputs = new ObjectMapper().readValue(
					getConfig().getString(KEY_SHUTDOWN_OS_INPUT, "[]"),
					new TypeReference<List<String>>() {
					});
			for (String portName : shutdownInputs) {
				if (portName == null) {
					continue;
				}
				// Each entry has the form deviceId.portName, so "3.IN1" selects port IN1 of device
				// 3. Entries with no dot or a leading dot are skipped, and a non-numeric id
				// throws, which ends the loop through the outer catch.
				int split = portName.indexOf('.');
				if (split > 0) {
					// add out port
					IDevice dev = getDevice(Long.parseLong(portName.substring(0, split)));
					if (dev != null) {
						IDataPort port = dev.getPort(portName.substring(split + 1));
						// only ports of the accepted input types
						if (port != null && (port.getType() & 0x4001) != 0) {
							shutdownPorts.add(port);
							port.addListener(this);
						}
					}
				}
			}

		} catch (Exception e) {
			// Any failure in start sets this status bit and is reported wrapped in a
			// NodeRuntimeException.
			onStatus(67108864);
			notifyException(new NodeRuntimeException(e));
		}
	}

	@Override
	public synchronized void stop() {
		stop(false);
	}

	public synchronized void stop(boolean needsSecurityPatch) {

		// Logics stop before devices. Errors are collected and reported after both loops, so one
		// failure does not keep the rest from stopping.
		List<Throwable> exceptions = new ArrayList<>();
		// stop logic
		for (ControlLogic logic : logicMap.values()) {
			try {
				logic.stop();
			} catch (Throwable t) {
				exceptions.add(t);
			}
		}

		// stop devices
		for (IDevice device : deviceMap.values()) {
			try {
				device.stop();
			} catch (Throwable t) {
				exceptions.add(t);
			}
		}

		if (exceptions.size() > 0) {
			for (Throwable t : exceptions) {
				notifyException(new NodeRuntimeException(t));
			}
		}

		// 認証局証明書削除
		if(needsSecurityPatch){
			deleteInvalidCaCerts();
		}

		// stop watchdog
		try {
			// The scheduler gets up to 5 s to finish a running task; during a watchdog restart it
			// is kept.
			if (!watchdogRebooting && watchdogSchedulder != null) {
				watchdogSchedulder.shutdown();
				watchdogSchedulder.awaitTermination(5, TimeUnit.SECONDS);
				watchdogSchedulder = null;
			}
		} catch (Exception e) {
			notifyException(e);
		}
		// remove shutdownOS
		for (IDataPort port : shutdownPorts) {
			port.removeListener(this);
		}
		shutdownPorts.clear();

		LOGGER.debug("stop node.");

		// stop node
		super.stop();
	}

	public synchronized void onDestroy() {

	}

	public SolarData getSolarData() {
		Calendar today = Calendar.getInstance();
		// Recalculates with the cached time zone and coordinates once the calendar day differs
		// from the one stored in the data.
		if (solarData != null && (today.get(Calendar.DATE) != solarData.getDay()
				|| today.get(Calendar.MONTH) != solarData.getMonth()
				|| today.get(Calendar.YEAR) != solarData.getYear())) {
			try {
				solarData = SolarCalculator.calculate(today.getTime(), solarData.getTimeZone(), solarData.getLatitude(),
						solarData.getLongitude(), solarData.getAltitude());
			} catch (Exception e) {
				solarData = null;
			}
		}

		return solarData;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		// Deregisters every JDBC driver DriverManager reports and logs each result.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver driver = drivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
				LOGGER.info(String.format("deregistering jdbc driver: %s", driver));
			} catch (SQLException e) {
				LOGGER.error(String.format("Error deregistering driver %s", driver), e);
			}
		}
		super.finalize();
	}

	/**
	 * Restart node asynchronously.
	 *
	 * @param delay delay before restart (ms)
	 * @throws Exception
	 */
	public synchronized void restartAsync(long delay) throws Exception{

		LOGGER.debug("restart async node.");

		LOGGER.debug("load config.");
		// load config
		getConfig().clear();
		// The config is reloaded at once; the task's init() then clears and reloads it again along
		// with everything else.
		getConfig().putAll(NodeDao.loadNodeConfig());

		// start process async; init() in the task loads the components, devices and logics
		Thread th = new Thread(new RestartTask(delay));
		// The restart runs on a new thread, so the caller, such as a CCM listener, returns at
		// once.
		th.start();
	}

	/**
	 * Restart node.
	 *
	 * @throws Exception
	 */
	public synchronized void restart() throws Exception{

		LOGGER.debug("restart node.");

		// stop node
		if (isActive()) {
			// stop() is skipped when the node is inactive; init() and start() always run.
			stop();
		}

		// restart node
		init();
		start();
	}

	private class NodeLoggerListener implements IUecsNodeListener{
		@Override
		public void nodeStarted(IUecsNode node) {
			LOGGER.info("node started.");
			SysLogger.log(SysLogger.Category.NODE, "", MessageCode.NODE_STARTED);
		}

		@Override
		public void nodeStopped(IUecsNode node) {
			LOGGER.info("node stopped.");
			SysLogger.log(SysLogger.Category.NODE, "", MessageCode.NODE_STOPPED);
		}

		@Override
		public void handleNodeException(IUecsNode node, Exception e) {
			LOGGER.error("node error.", e);
			// The logged message adds the first stack frame to the exception text.
			String msg = e.toString();
			StackTraceElement[] ste = e.getStackTrace();
			if(ste != null && ste.length > 0){
				msg += " : " + ste[0].toString();
			}
			SysLogger.log(SysLogger.Category.NODE, "", MessageCode.ALERT, msg);
		}

		@Override
		public void nodeStatusChanged(IUecsNode node) {
			LOGGER.debug("status=" + node.getStatus());
		}
	}

	private class ExpirationCheckTask implements Runnable {

		@Override
		public void run() {

			for (IComponent compo : listComponents()) {
				// Components with an expiration time of 0 or less are never checked.
				if(compo.getExpirationTime() <= 0){
					continue;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("check expiration. name=%s, time=%d(ms)",
							compo.getConfig().getString("ComponentName"),
							compo.getExpirationTime()));
				}
				try {
					Number value = compo.getValue();
					Date lastTime = compo.getUpdatedTime();
					
					// A component that has had no update for at least its expiration time is
					// cleared and restarted. For example, with 60000 ms and a last update 61 s ago
					// it expires. Its value is then null, so it is skipped until a new value
					// arrives.
					if (value != null && lastTime != null &&
							System.currentTimeMillis() - lastTime.getTime() >= compo.getExpirationTime()) {
						LOGGER.warn("component value expired. name="+ compo.getConfig().getString("ComponentName"));
						compo.setValue(null);
						compo.restart();
					}

				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	/** Watchdog Task */
	private class WatchdogTask implements Runnable {
		/**
		 * Long.MIN_VALUE marks that no fault period is being timed.
		 */
		private long watchdogStart = Long.MIN_VALUE;
		private List<IDataPort> outPorts;
		private List<String> outputs;
		private int indicator = 0;

		/**
		 * Output ports are resolved from deviceId.portName entries in the same way as shutdown
		 * inputs; unresolvable entries are dropped.
		 */
		WatchdogTask(List<String> watchdogOutputs) {
			outputs = watchdogOutputs;
			outPorts = new ArrayList<>();
			for (String output : watchdogOutputs) {
				if (output == null) {
					continue;
				}
				int split = output.indexOf('.');
				if (split > 0) {
					// add out port
					IDevice dev = getDevice(Long.parseLong(output.substring(0, split)));
					if (dev != null) {
						IDataPort port = dev.getPort(output.substring(split + 1));
						if (port != null) {
							outPorts.add(port);
						}
					}
				}
			}
		}

		@Override
		public void run() {
			if (watchdogRebooting) {
				return;
			}
			try {
				// toggle out
				indicator = (indicator == 1) ? 0 : 1;
				for (IDataPort port : outPorts) {
					port.setValue(indicator);
				}
			} catch (Exception e) {
				LOGGER.error("watchdog output error", e);
			}

			try {
				boolean deviceErr = false;
				boolean deviceAtt = false;
				for (IDevice dev : listDevices()) {
					// Device state 2 sets the device-error bit and state 1 sets the attention bit;
					// each bit is cleared when no device reports that state.
					if (dev.getState() == 2) {
						deviceErr = true;
					}
					if (dev.getState() == 1) {
						deviceAtt = true;
					}
				}
				if (deviceErr) {
					onStatus(134217728);
				} else {
					offStatus(134217728);
				}
				if (deviceAtt) {
					onStatus(4194304);
				} else {
					offStatus(4194304);
				}

				// alert bits: 0x7c000000, attention bits: 0x3f00000
				if ((watchdogAction != WD_NONE) &&
						((getStatus() & 0x7c000000) != 0 && ("ALERT".equals(watchdogStatus) ||
								"ATTENTION".equals(watchdogStatus)) ||
						(getStatus() & 0x3f00000) != 0 && "ATTENTION".equals(watchdogStatus))) {
					// The first faulty tick starts the timer and any healthy tick resets it. For
					// example, with a 30000 ms timer the action fires on the first tick more than
					// 30 s after the fault was first seen.
					if (watchdogStart == Long.MIN_VALUE) {
						watchdogStart = System.currentTimeMillis();
					} else if (watchdogTimer > 0 && System.currentTimeMillis() - watchdogStart > watchdogTimer) {
						SysLogger.log(SysLogger.Category.NODE, "", MessageCode.WATCHDOG_TIMEOUT);
						watchdogStart = Long.MIN_VALUE;
						// After a node restart the output ports are resolved again from the
						// reloaded devices. After an OS reboot or shutdown the flag stays set, so
						// later ticks return immediately.
						watchdogRebooting = true;
						switch (watchdogAction) {
						case WD_RESTART_NODE:
							LOGGER.warn("watchdog timer expired. (reboot Node)");
							// restart node
							restart();
							// resolve output ports of the reloaded devices
							outPorts = new WatchdogTask(outputs).outPorts;
							break;
						case WD_REBOOT_OS:
							LOGGER.warn("watchdog timer expired. (reboot OS)");
							// reboot os
							SysRuntime.rebootOS();
							break;
						case WD_SHUTDOWN_OS:
							LOGGER.warn("watchdog timer expired. (shutdown OS)");
							// shutdown os
							SysRuntime.shutdownOS();
							break;
						}
					}
				} else {
					watchdogStart = Long.MIN_VALUE;
				}
			} catch (Exception e) {
				LOGGER.error("watchdog error", e);
			}
		}
	}

	private class DateTimeCcmListener implements ICcmServiceListener {

		private CcmService date;
		private CcmService time;

		@Override
		public void ccmSent(CcmService source, Ccm value) {
		}

		@Override
		public void ccmReceived(CcmService source, Ccm value) {
		}

		@Override
		public void ccmValueChanged(CcmService source, Ccm value) {
			// The first date and time services that report a change are remembered; the listener
			// is shared by both.
			if (date == null && value instanceof DateCcm) {
				date = source;
			} else if (time == null && value instanceof TimeCcm) {
				time = source;
			}
			// The clock is adjusted only when a time arrives while an unexpired date is known;
			// time values of 500 or less are ignored.
			if (value instanceof TimeCcm && date != null && !date.isExpired()) {
				int ymd = date.getCcm().getNumberValue().intValue();
				int hms = value.getNumberValue().intValue();
				if (hms > 500) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						// The date is padded to six digits after "20" and the time to six digits.
						// For example, the time value 93015 becomes "093015".
						String dtstr = String.format("%s%06d", "20", ymd) + String.format("%06d", hms);
						Date rdate = sdf.parse(dtstr);
						// The clock is changed only when it differs by more than one minute;
						// development mode skips the script but still clears the status bit and
						// restarts.
						if (Math.abs(System.currentTimeMillis() - rdate.getTime()) > 1000 * 60) {
							// set date
							if (!SysRuntime.isDevelopmentMode()) {
								Runtime rt = Runtime.getRuntime();
								sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								rt.exec(new String[]{"sh", "/opt/scripts/change_current_date.sh", sdf.format(rdate)});
							}
							offStatus(8388608);
							LOGGER.info("DateTime adjusted. value=" + dtstr);
							SysLogger.log(SysLogger.Category.NODE, "", MessageCode.DATETIME_ADJUSTED);
							// restart node async
							restartAsync(1000L);
						}
					} catch (Exception e) {
						LOGGER.error("DateTime adjusting error.", e);
					}
				}
			}
		}

		@Override
		public void ccmExpired(CcmService source, Ccm value) {
		}
	}

	private class RestartTask implements Runnable {
		private long delay;
		public RestartTask(long delay) {
			this.delay = delay;
		}
		@Override
		public void run() {
			try {
				// Waits the given delay in milliseconds, then repeats the restart() sequence
				// through separately synchronized calls; any failure is only logged.
				Thread.sleep(delay);

				LOGGER.debug("restart node.");
				// stop node
				if (isActive()) {
					stop();
				}
				// restart node
				init();
				// start
				start();
			} catch (Exception e) {
				LOGGER.error(e);
			}
		}
	}

	@Override
	public void portDataUpdated(IDataPort port) {
		// Only a value of exactly 1 on a registered shutdown port triggers the OS shutdown.
		if (port.getValue() != null && port.getValue().intValue() == 1) {
			try {
				SysRuntime.shutdownOS();
			} catch (Exception e) {
				LOGGER.error("shutdown error", e);
			}
		}
	}
}
