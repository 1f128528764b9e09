/*
 * Runs the 1-Wire sensors as one device: onInit builds a Pi4J context, gets a bus from
 * W1Bus.createInstance, searches it and wraps each recognized ROM in a sensor whose data ports are
 * registered on the device. onStart schedules SenseTask so that each sensor senses on the shared
 * bus at the configured interval. onStop ends that schedule, closes the bus, keeps each port's
 * listeners by port id and clears the ports, so the next onInit puts those listeners on the newly
 * found ports. Boot options needed by the sysfs bus are handed out through getConfigParameters.
 */
package jp.co.eldalio.pi.device.w1;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.pi.device.IBootConfigChanger;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1-WireのDSx1820、DS2482デバイスたちとのIO
 */
public class W1Device extends AbstractDevice implements IBootConfigChanger {
	/** {@value} */
	public static final String KEY_W1_PRODUCT = "Product-";
	/** {@value} */
	public static final String KEY_W1_ADDRESS = "OneWireAddress";
	/** {@value} */
	public static final String KEY_SENSE_INTERVAL = "SenseInterval";

	private static final Log LOGGER = LogFactory.getLog(W1Device.class);

	private class SenseTask implements Runnable {
		@Override
		public void run() {
			// A failing sensor is reported and the rest still run; state returns to 0 only when
			// the whole round succeeded, and catching here keeps the fixed-rate schedule from
			// being cancelled by an exception.
			boolean error = false;
			for (W1SensorBase sensor : sensors) {
				try {
					sensor.doSense(w1Bus);
				} catch (Exception e) {
					error = true;
					notifyException(e);
				}
			}
			if (!error) {
				setState(0);
			}
		}
	}
	
	private ScheduledExecutorService executorService;
	/** センサーオブジェクトリスト */
	private List<W1SensorBase> sensors;
	/** データポートID、リスナマップ */
	private Map<String, Collection<IDataPortListener>> listenerMap = new HashMap<>();
	/** 追加のブートオプション（dtoverlay） */
	private String[] bootOptions = new String[0];
	private W1Bus w1Bus;
	protected Context pi4jContext;

	/**
	 * W1デバイスコンストラクタ
	 * @param id
	 */
	public W1Device(final Long id) {
		super(id);
		// Default sensing period of 10 seconds; onStart reads it and schedules nothing when it is
		// 0 or less.
		getConfig().setInt(KEY_SENSE_INTERVAL, 10);
	}

	@Override
	protected void onInit() throws Exception {
		if (SysRuntime.isDevelopmentMode()) {
			pi4jContext = Pi4J.newAutoContext();
		} else {
			try {
				// Pi4Jのプラグイン指定（オートモード無効）
				pi4jContext = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new RaspberryPiPlatform() {
						  @Override
							public int priority() {
								return 1;
							}

							@Override
							protected String[] getProviders() {
								return new String[]{
									"linuxfs-i2c",
								};
							}
					})
					.add(LinuxFsI2CProvider.newInstance())
					.build();
			} catch (Exception e) {
				if (pi4jContext != null && !pi4jContext.isShutdown()) {
					pi4jContext.shutdown();
				}
				throw e;
			}
		}

		w1Bus = W1Bus.createInstance(pi4jContext);
		// The sysfs bus needs the w1-gpio overlay in the boot options; a failure to apply them is
		// only logged, so init goes on with whatever devices sysfs already lists.
		if (w1Bus instanceof W1BusLocalImpl) {
			try {
				bootOptions = new String[]{"dtoverlay=w1-gpio"};
				SysRuntime.changeBootOptions();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		} else {
			bootOptions = new String[0];
		}

		MapParams config = getConfig();
		sensors = new ArrayList<W1SensorBase>();
		for (final byte[] adr : w1Bus.search()) {
			// The first ROM byte picks the model; a config entry "Product-" plus the hex ROM
			// overrides it by enum name, and a name matching no constant makes valueOf throw
			// IllegalArgumentException.
			W1ProductModel model = W1ProductModel.getModel(adr[0]);
			if (model == null) {
				LOGGER.warn("unknown device model. address=" + BytesUtils.toHexString(adr));
			} else {
				final String id = BytesUtils.toHexString(adr);
				// 個別の機種定義
				String modelName = config.getString(KEY_W1_PRODUCT + id, "");
				if (!modelName.isEmpty()) {
					model = W1ProductModel.valueOf(modelName);
				}

				W1SensorBase sensor = null;
				switch (model) {
				case MAXIM_DS18B20:
				case MAXIM_DS18S20:
				case MAXIM_DS1822:
				case MAXIM_DS1825:
					sensor = new W1Ds18x20Sensor(adr, model);
					break;
				case MAXIM_DS2438:
				case UNICA_U1WTA:
				case UNICA_U1WTVD:
				case UNICA_U1WTVSL:
					sensor = new W1Ds2438Sensor(adr, model);
					break;
				default:
					// 未対応の機種はセンサーを生成しない
					break;
				}
				if (sensor != null) {
					for (IDataPort dataPort : sensor.getDataPorts()) {
						// Listeners saved by onStop under this port id are put back on the new
						// port before it is registered.
						Collection<IDataPortListener> listeners = listenerMap.get(dataPort.getPortId());
						if (listeners != null && listeners.size() > 0) {
							dataPort.addListener(listeners.toArray(new IDataPortListener[0]));
						}
						// ポートをデバイスに登録
						addPort(dataPort);
					}
					// センサーをデバイスに登録
					sensors.add(sensor);
				}
			}
		}
	}

	@Override
	protected void onStart() throws Exception {
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}
		int period = getConfig().getInt(KEY_SENSE_INTERVAL, 0);
		if (period > 0) {
			// The first round runs 10 seconds after start, then every period seconds.
			executorService.scheduleAtFixedRate(new SenseTask(), 10, period, TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (executorService != null) {
			executorService.shutdown();
			// Waits up to 5 seconds for a running SenseTask before the bus it uses is closed.
			executorService.awaitTermination(5, TimeUnit.SECONDS);
			executorService = null;
		}
		w1Bus.close();
		// ポートリスナを保存
		listenerMap.clear();
		// Listeners are kept by port id because clearPorts discards the port objects and onInit
		// builds new ones.
		getDataPorts().forEach(port -> listenerMap.put(port.getPortId(), port.getListeners()));
		if (pi4jContext != null && !pi4jContext.isShutdown()) {
			LOGGER.debug("shutdown context. hash=" + pi4jContext.hashCode());
			pi4jContext.shutdown();
		}
		// onInitで登録されたポートは無効にする
		clearPorts();
	}

	@Override
	public String[] getConfigParameters() {
		// Empty unless onInit fell back to the sysfs bus.
		return bootOptions;
	}

}
