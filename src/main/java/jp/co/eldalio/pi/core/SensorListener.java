/*
 * Connects a sensor component to the source named in its DataSource config: incoming CCM (nothing
 * is subscribed here), device data ports, other components, or a control logic parameter.
 * componentInitialized fixes the source type and whether the sensor combines temperature and
 * humidity; componentStarted subscribes to the sources and pushes their current values;
 * componentStopped unsubscribes. Updates from any source are forwarded to the sensor, and for
 * temperature/humidity sensors a conversion runs only once both inputs have updated since the last
 * one.
 */
package jp.co.eldalio.pi.core;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.device.IDeviceListener;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.logic.IControlParamsListener;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.IComponentListener;
import jp.co.eldalio.uecs.core.component.sensor.DirectionSensor;
import jp.co.eldalio.uecs.core.component.sensor.ITHConverter;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SensorListener extends ComponentListener
		implements IDeviceListener, IDataPortListener, IControlParamsListener {

	public static final String KEY_DATASOURCE = "DataSource";
	public static final String KEY_DATA_PORTS = "DataPorts";
	public static final String KEY_DATA_COMPONENTS = "DataComponents";
	public static final String KEY_TEMP_PORT = "TempPort";
	public static final String KEY_HUMID_PORT = "HumidPort";
	public static final String KEY_DATA_ID = "DataId";
	public static final String KEY_TEMP_ID = "TempId";
	public static final String KEY_HUMID_ID = "HumidId";
	public static final String KEY_LOGIC_ID = "LogicId";
	public static final String KEY_LOGIC_PARAM = "LogicParam";

	// データのソース種類
	public static final String TYPE_CCM = "CCM"; // UECSプロトコルによるCCM受信
	public static final String TYPE_DEVICE = "DEVICE"; // デバイスのデータポート
	public static final String TYPE_COMPONENT = "COMPONENT"; // 別のコンポーネント
	public static final String TYPE_LOGIC = "LOGIC"; // コントロールロジック値

	/**
	 * An unknown or missing DataSource keeps SOURCE_CCM, for which componentStarted subscribes to
	 * nothing.
	 */
	private static final int SOURCE_CCM = 0;
	private static final int SOURCE_DEVICE = 1;
	private static final int SOURCE_COMPONENT = 2;
	private static final int SOURCE_LOGIC = 3;

	/**
	 * Kept so componentStopped can remove this listener from every port and component it was added
	 * to.
	 */
	private List<IDataPort> sourcePorts; // sourceTypeがDEVICEの場合
	private List<IComponent> sourceComponents; // sourceTypeがCOMPONENTの場合

	private SensorComponent sensor;

	private ControlLogic logic; // sourceTypeがLOGICの場合
	private String logicParamName;

	private int sourceType;
	/**
	 * True when the sensor implements ITHConverter; then updates are paired and passed to convert
	 * instead of setValue.
	 */
	private boolean tempHumid;
	private IDataPort tempPort;
	private IDataPort humidPort;
	private IComponent tempCompo;
	private IComponent humidCompo;
	/**
	 * Set as each input arrives and both cleared after a conversion, so the same input updating
	 * twice does not convert alone.
	 */
	private boolean tempUpdated;
	private boolean humidUpdated;

	/**
	 * Receives updates from source components; a stop or exception in a source clears the sensor
	 * value to null.
	 */
	private IComponentListener dataComponentListener = new IComponentListener() {

		@Override
		public void componentInitialized(IComponent component) {
		}

		@Override
		public void componentStarted(IComponent component) {
		}

		@Override
		public void componentStopped(IComponent component) {
			sensor.setValue(null);
		}

		@Override
		public synchronized void componentValueUpdated(IComponent component) {

			// Components other than tempCompo or humidCompo set neither flag, so they cannot
			// trigger a conversion.
			if (tempHumid) {
				if (component == tempCompo) {
					tempUpdated = true;
				} else if (component == humidCompo) {
					humidUpdated = true;
				}

				// If either value is null when both flags are set, the sensor is cleared and the
				// flags still reset, so the next pair starts fresh.
				if (tempUpdated && humidUpdated) {

					if (tempCompo.getValue() != null && humidCompo.getValue() != null) {
						// 値変化を通知
						((ITHConverter) sensor).convert(tempCompo.getValue().doubleValue(),
								humidCompo.getValue().doubleValue());
					} else {
						sensor.setValue(null);
					}

					tempUpdated = false;
					humidUpdated = false;
				}
			} else {
				sensor.setValue(component.getValue());
			}
		}

		@Override
		public void handleComponentException(IComponent component, Exception e) {
			sensor.setValue(null);
		}
	};

	private static final Log LOGGER = LogFactory.getLog(SensorListener.class);

	public SensorListener() {
	}

	@Override
	public void portDataUpdated(IDataPort port) {

		// 入力ポート以外は無視
		if (sensor == null || !port.isType(16384)) {
			return;
		}

		// Same pairing as the component listener, matched by port identity instead.
		if (tempHumid) {
			if (port == tempPort) {
				tempUpdated = true;
			} else if (port == humidPort) {
				humidUpdated = true;
			}

			if (tempUpdated && humidUpdated) {
				if (tempPort.getValue() != null && humidPort.getValue() != null) {
					// 値変化を通知
					((ITHConverter) sensor).convert(tempPort.getValue().doubleValue(),
							humidPort.getValue().doubleValue());
				} else {
					sensor.setValue(null);
				}

				tempUpdated = false;
				humidUpdated = false;
			}
		} else {
			// A direction sensor takes values only from ports of the two matching types; ports of
			// other types are ignored for it.
			if (sensor instanceof DirectionSensor) {
				if (port.isType(16)) {
					((DirectionSensor) sensor).setDir360Value(port.getValue());
				} else if (port.isType(16388)) {
					((DirectionSensor) sensor).setDirRealValue(port.getValue());
				}
			} else {
				sensor.setValue(port.getValue());
			}
		}
	}

	@Override
	public void deviceStarted(IDevice device) {
	}

	@Override
	public void deviceStopped(IDevice device) {
	}

	@Override
	public void handleDeviceException(IDevice device, DeviceException e) {
		// Any device error clears the sensor value rather than keeping a stale one.
		sensor.setValue(null);
	}

	@Override
	public synchronized void componentInitialized(IComponent component) {
		super.componentInitialized(component);

		// The cast assumes the listener is only attached to sensor components; other component
		// types fail here.
		sensor = (SensorComponent) component;

		sourceType = SOURCE_CCM;
		String source = component.getConfig().getString(KEY_DATASOURCE);
		if (source != null) {
			if (source.equals(TYPE_DEVICE)) {
				sourceType = SOURCE_DEVICE;
			} else if (source.equals(TYPE_COMPONENT)) {
				sourceType = SOURCE_COMPONENT;
			} else if (source.equals(TYPE_LOGIC)) {
				sourceType = SOURCE_LOGIC;
			}
		}

		// Decided once at initialization; componentStarted relies on it to choose pairing or plain
		// forwarding.
		if (component instanceof ITHConverter) {
			tempHumid = true;
		} else {
			tempHumid = false;
		}

		// An empty parameter name means a LOGIC source subscribes to nothing.
		logicParamName = component.getConfig().getString(KEY_LOGIC_PARAM, "");
	}

	@Override
	public synchronized void componentStarted(IComponent component) {
		super.componentStarted(component);

		try {
			// Each branch ends with the expiration policy for that source; any exception is logged
			// to both logs and leaves subscription partial.
			if (sourceType == SOURCE_DEVICE) {
				sourcePorts = new ArrayList<>();

				MapParams param = new MapParams();
				// DataPorts is a JSON object whose values are port references; the TempPort and
				// HumidPort entries name which reference is which.
				param.importJSON(component.getConfig().getString(KEY_DATA_PORTS, "{}"));
				String tempId = param.getString(KEY_TEMP_PORT, "");
				String humidId = param.getString(KEY_HUMID_PORT, "");
				for (Object obj : param.values()) {

					// A reference splits at the first dot, e.g. "12.T1" gives device 12 and port
					// "T1"; a non-numeric device part throws and stops the loop.
					String pid = obj.toString();
					int splitIdx = pid.indexOf(".");
					if (splitIdx > 0) {
						String devId = pid.substring(0, splitIdx);
						String portId = pid.substring(splitIdx + 1);

						IDevice device = SysRuntime.getNode().getDevice(Long.parseLong(devId));
						if (device != null) {

							// スケジュール切り替えタイプのコンポーネントは変化時のみ
							if (!(component instanceof ISwitcher)) {
								// Expiration is five sensing intervals in milliseconds, e.g.
								// SenseInterval 10 gives 50000; with several devices the last one
								// processed wins.
								component.setExpirationTime(
										device.getConfig().getInt("SenseInterval", 0) * 1000L * 5L);
							}

							IDataPort dp = device.getPort(portId);
							if (dp != null) {
								sourcePorts.add(dp);
								dp.addListener(this);

								// Compared with the whole "device.port" string, so TempPort and
								// HumidPort must use the same form as the reference.
								if (pid.equals(tempId)) {
									tempPort = dp;
								} else if (pid.equals(humidId)) {
									humidPort = dp;
								}

								// Pushes the port's current value right away instead of waiting
								// for its next change.
								portDataUpdated(dp);
							} else {
								// A missing port disables expiration and clears the value, but
								// later entries are still processed.
								component.setExpirationTime(0);
								component.setValue(null);
							}
						}
					} else {
						// A reference without a device part before the dot clears the value and
						// disables expiration.
						component.setValue(null);
						component.setExpirationTime(0);
					}
				}
			} else if (sourceType == SOURCE_COMPONENT) {
				sourceComponents = new ArrayList<>();
				MapParams param = new MapParams();
				param.importJSON(component.getConfig().getString(KEY_DATA_COMPONENTS, "{}"));

				// 温湿度系
				if (tempHumid) {

					// Temperature and humidity components are not seeded here, so the first
					// conversion waits until both have reported an update.
					Long tempId = param.getLong(KEY_TEMP_ID, -1L);
					Long humidId = param.getLong(KEY_HUMID_ID, -1L);

					tempCompo = SysRuntime.getNode().getComponent(tempId);
					humidCompo = SysRuntime.getNode().getComponent(humidId);

					if (tempCompo != null) {
						sourceComponents.add(tempCompo);
						tempCompo.addListener(dataComponentListener);
					}
					if (humidCompo != null) {
						sourceComponents.add(humidCompo);
						humidCompo.addListener(dataComponentListener);
					}

				} else {

					Long dataId = param.getLong(KEY_DATA_ID, -1L);
					IComponent dataComp = SysRuntime.getNode().getComponent(dataId);
					if (dataComp != null) {
						sourceComponents.add(dataComp);
						// Seeded before the listener is added so the sensor starts with the
						// source's current value.
						dataComponentListener.componentValueUpdated(dataComp);
						dataComp.addListener(dataComponentListener);
					}
				}

				// Component and logic sources drive the value directly, so expiration is disabled
				// for them.
				component.setExpirationTime(0);
			} else if (sourceType == SOURCE_LOGIC) {
				Long logicId = component.getConfig().getLong(KEY_LOGIC_ID, -1L);
				logic = SysRuntime.getNode().getLogic(logicId);
				if (logic != null) {
					if (!logicParamName.isEmpty()) {
						// コントロールロジックの値変化を受け取るリスナーを設定
						logic.getParams().addListener(this, logicParamName);
						// 現在値
						onControlParamChanged(logicParamName, logic.getParams().get(logicParamName));
					}
				} else {
					component.setValue(null);
				}
				component.setExpirationTime(0);
			} else {
				component.setExpirationTime(0);
			}
		} catch (Exception e) {
			// Logged both to the application log and to the system log under the component's id.
			String name = component.getConfig().getString("ComponentName");
			LOGGER.error(name, e);
			SysLogger.log(SysLogger.Category.COMPONENT, component.getId(),
					MessageCode.OBJECT_ERROR, name, e.getMessage());
		}
	}

	@Override
	public synchronized void componentStopped(IComponent component) {
		super.componentStopped(component);

		// Lists are nulled after removal, so a second stop call removes nothing.
		if (sourcePorts != null) {
			sourcePorts.forEach(dp -> dp.removeListener(this));
			sourcePorts = null;
		}
		if (sourceComponents != null) {
			sourceComponents.forEach(comp -> comp.removeListener(dataComponentListener));
			sourceComponents = null;
		}

		if (logic != null) {
			logic.getParams().removeListener(this, logicParamName);
			logic = null;
		}
	}

	@Override
	public void onControlParamChanged(String key, Number value) {
		// Ignores changes that arrive before componentInitialized has set the sensor.
		if (sensor != null) {
			sensor.setValue(value);
		}
	}
}
