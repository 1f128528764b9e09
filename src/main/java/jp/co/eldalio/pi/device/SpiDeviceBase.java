/*
 * Base for SPI devices that polls the subclass's onReadProcess on a timer. onInit builds a Pi4J
 * context and stores one SPI handle in a static field shared by every instance. That handle is the
 * do-nothing SpiDeviceMockImpl when no SpiClientClass is configured or in development mode;
 * otherwise it comes from a context limited to the pigpio SPI provider. onStart schedules a
 * SenseTask every SenseInterval seconds on a static single-thread executor, and onStop cancels
 * only this device's task.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.spi.Spi;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.plugin.pigpio.provider.spi.PiGpioSpiProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * SPIデバイスの基底クラスです。<br/>
 *
 * 例外処理は Exception で統一しています。
 *
 *
 */
public class SpiDeviceBase extends AbstractDevice {

	public static final String KEY_SENSE_INTERVAL = "SenseInterval";

	public static final String KEY_SPI_CLIENT_CLASS = "SpiClientClass";
	public static final String KEY_SPI_CS = "SpiChipSelect";
	public static final String KEY_SPI_SPEED = "SpiSpeed";
	public static final String KEY_SPI_MODE = "SpiMode";

	public static final int DEFAULT_SPI_CS = 0;
	public static final int DEFAULT_SPI_MODE = 0;
	public static final int DEFAULT_SPI_SPEED = 1000000;

	/**
	 * Static, so the latest onInit of any SPI device replaces the context and handle used by all
	 * of them.
	 */
	private static Context pi4jContext;

	public static Spi spiDevice = null;

	//TODO:いずれも暫定
	public static byte INIT_CMD = (byte) 0xD0;

	/**
	 * Shared by all SPI devices; each device's onStop cancels only its own task.
	 */
	private static ScheduledExecutorService executorService = null;

	private ScheduledFuture<?> senseFuture = null;

	/**
	 * Runs one poll: on success the device state returns to normal; on failure the subclass's
	 * onReadError sees the exception first, then it goes to notifyException.
	 */
	private class SenseTask implements Runnable {
		private SpiDeviceBase reader;

		SenseTask(SpiDeviceBase reader) {
			this.reader = reader;
		}

		@Override
		public void run() {
			try {
				reader.onReadProcess(spiDevice);
				setState(STATE_NORMAL);
			} catch (Exception e) {
				reader.onReadError(e);
				notifyException(e);
			}
		}
	}


	public SpiDeviceBase(Long deviceId) {
		super(deviceId);

		MapParams config = getConfig();

		/** SPIのチップセレクト */
		config.setInt(KEY_SPI_CS, DEFAULT_SPI_CS);

		/** SPIモード 0-3 */
		config.setInt(KEY_SPI_MODE, DEFAULT_SPI_MODE);

		/** SPI接続速度(Hz) */
		config.setInt(KEY_SPI_SPEED, DEFAULT_SPI_SPEED);
	}

	@Override
	protected void onInit() throws Exception {
		String clsClass = getConfig().getString(KEY_SPI_CLIENT_CLASS);

		if (clsClass == null || SysRuntime.isDevelopmentMode()) {
			pi4jContext = Pi4J.newAutoContext();
			spiDevice = new SpiDeviceMockImpl();
		} else {
			PiGpio piGpio = PiGpio.newNativeInstance();

			pi4jContext = Pi4J.newContextBuilder().noAutoDetect()
					.add(new RaspberryPiPlatform() {
						protected String[] getProviders() {
							return new String[]{
									// DO NOT include PIGPIO implementations
							};
						}
					}).add(PiGpioSpiProvider.newInstance(piGpio))
					.build();

			int chipSelect = getConfig().getInt(KEY_SPI_CS, DEFAULT_SPI_CS);
			int speed = getConfig().getInt(KEY_SPI_SPEED, DEFAULT_SPI_SPEED);
			int mode = getConfig().getInt(KEY_SPI_MODE, DEFAULT_SPI_MODE);

			spiDevice = pi4jContext.spi();
		}
	}


	@Override
	protected void onStart() throws Exception {

	// TODO: チップセレクトや速度・モードは後で実装する
	// TODO: 各種パラメータをプロパティファイルから取得するようにする。
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}

		// A zero or missing interval schedules nothing, so senseFuture stays null and onStop has
		// nothing to cancel.
		int period = getConfig().getInt(KEY_SENSE_INTERVAL, 0);
		if (period > 0) {
			senseFuture = executorService.scheduleAtFixedRate(new SenseTask(this), 0L, period, TimeUnit.SECONDS);
		}
	}

	@Override
	protected  void onStop() throws Exception {
		if (senseFuture != null) {
			// cancel(false) lets a poll already running finish; the shared executor stays alive
			// for other devices.
			senseFuture.cancel(false);
			senseFuture = null;
		}
	}

	/**
	 * Does nothing by default; subclasses read through the handle passed in, which is the shared
	 * static one.
	 */
	public void onReadProcess(Spi spiDevice) throws Exception {
	// TODO: 子クラスでオーバライド
	}

	public void onReadError(Exception e) {
	// TODO: 子クラスでリトライ処理とか
	}


}//end of class
