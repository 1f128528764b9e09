/*
 * Base for I2C devices that are polled on a timer. onInit builds a Pi4J context with only the
 * Linux filesystem I2C provider and opens the device at the configured hexadecimal address, or
 * uses an I2CMockImpl in development mode. onStart schedules a SenseTask every SenseInterval
 * seconds on an executor shared by all instances, and each run hands the device to onReadProcess,
 * which subclasses override. onStop removes the task from the shared active set, stops the
 * executor once no task remains and shuts the context down.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.i2c.I2C;
import com.pi4j.io.i2c.I2CConfig;
import com.pi4j.io.i2c.I2CConfigBuilder;
import com.pi4j.platform.Platform;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;
import com.pi4j.provider.Provider;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * I2Cデバイスの基底となるクラス。
 * 
 */
public class I2cDeviceBase extends AbstractDevice {
	
	
	/**
	 * I2Cバスの設定
	 */
	public static final String KEY_I2C_BUS 			= "I2cBus";
	
	/**
	 * I2Cアドレスの設定
	 */
	public static final String KEY_I2C_ADDRESS 		= "I2cAddress";
	
	/**
	 * センシング間隔(秒) の設定キー
	 */
	public static final String KEY_SENSE_INTERVAL 	= "SenseInterval";
	
	/**
	 * ログ出力用
	 */
	private static Log LOGGER = LogFactory.getLog(I2cDeviceBase.class);
	
	/**
	 * ポーリングのためのスレッド
	 */
	private static ScheduledExecutorService executorService;
	
	/**
	 * 実行中のタスク保持
	 */
	private static Set<SenseTask> activeTasks = new HashSet<SenseTask>();
	
	/** コンテキスト */
	protected Context pi4jContext;
	
	/** デバイスを保持 */
	private I2C i2cDevice;
	
	/**
	 * I2C読み取り用のタスク
	 */
	private SenseTask senseTask;
	
	/**
	 * I2Cの読み取り処理タスク
	 * 
	 */
	private class SenseTask implements Runnable {
		
		/** 対象の読み込み処理 */
		private I2cDeviceBase reader;
		
		/**
		 * コンストラクタ
		 * @param rdr	I2Cの読み込み処理
		 */
		SenseTask(final I2cDeviceBase rdr) {
			reader = rdr;
		}
		
		/**
		 * 登録された「読み取り処理」クラスを呼び出し状態を正常に設定後、
		 * 例外発生時はエラー処理と例外通知をおこなう。
		 */
		@Override
		public void run() {
			// The task keeps firing on the shared executor after onStop, because its schedule is
			// never cancelled; leaving activeTasks makes each later run do nothing.
			if (activeTasks.contains(this)) {
				try {
					// A successful read sets the device state to 0. Any exception goes to
					// onReadError and notifyException instead of escaping, because an exception
					// thrown from a fixed-rate task stops all of its later runs.
					reader.onReadProcess(i2cDevice);
					//	正常状態
					setState(0);
				} catch(Exception e) {
					reader.onReadError(e);
					notifyException(e);
				}
			}
		}
	}
	
	/**
	 * コンストラクタ。
	 * @param deviceId デバイスのID。
	 */
	public I2cDeviceBase(final Long deviceId) {
		super(deviceId);
	}
	
	/**
	 * Pi4j用の I2Cの設定を作成
	 * 
	 * @param pi4j	コンテキスト	
	 * @param bus	I2Cバス番号	
	 * @param device	I2Cアドレス	
	 * @param deviceId	I2Cデバイス名	
	 * @return	I2C設定
	 */
	private static I2CConfig buildI2CConfig(final Context pi4j, final int bus, final int device, final String deviceId){
		// The id writes the address and bus in decimal, e.g. address 0x48 on bus 1 gives I2C-72@1;
		// the name is the subclass's simple class name.
		return I2C.newConfigBuilder(pi4j)
                .id("I2C-" + device + "@" + bus)
                .name(deviceId)
                .bus(bus)
                .device(device)
                .build();
	}
	
	/**
	 * {@inheritDoc AbstractDevice#onInit()}
	 */
	@Override
	protected void onInit() throws Exception {
		//	開発環境ではAPI側でI2Cを操作しない
		if (SysRuntime.isDevelopmentMode()) {
			// In development mode no context is built, and reads go to an object whose methods all
			// return 0 or null.
			i2cDevice = new I2CMockImpl();
			return;
		}
		
		// Skipped when a context already exists; onStop clears it, so a later onInit builds a new
		// one.
		if (pi4jContext == null) {
			try {
				// The bus is always 1, and the I2cAddress setting is parsed as hexadecimal, e.g.
				// 48 becomes 72; a missing or non-hex value throws and is handled by the catch
				// below.
				pi4jContext = Pi4J.newContextBuilder()
						.noAutoDetect()
						.add(new RaspberryPiPlatform() {
							public int priority() {
								return 1;
							}
							@Override
							protected String[] getProviders() {
								return new String[] {
										"linuxfs-i2c"
								};
							}
						})
						.add(LinuxFsI2CProvider.newInstance())
						.build();
				// create I2C device
				i2cDevice
						= pi4jContext.create(
								buildI2CConfig(pi4jContext, 1,
										Integer.parseInt( getConfig().getString(
												KEY_I2C_ADDRESS), 16), 
												this.getClass().getSimpleName()
								)
								);
			} catch (Exception e) {
				// A failure shuts down any context already built and clears the field so the next
				// onInit starts over, then rethrows.
				if (pi4jContext != null && !pi4jContext.isShutdown()) {
					pi4jContext.shutdown();
				}
				pi4jContext = null;
				throw e;
			}
			
			LOGGER.debug(String.format("I2C address=%s, client=%s", getConfig().getString(KEY_I2C_ADDRESS), i2cDevice.getClass().getName()));
		}
	}
	
	
	/**
	 * 読み込みタスクの登録用です。この実装では何もしません。
	 * 
	 * @param reader	デバイスの読み取り処理
	 * @param period	実行間隔
	 * @param unit	時間単位
	 */
	public void addI2cReaderTask(final I2cDeviceBase reader, final long period, final TimeUnit unit) {
	}
	
	/**
	 * 登録されたI2C監視タスクを実行開始。
	 * {@inheritDoc AbstractDevice#onStart()}
	 */
	@Override
	protected void onStart() throws Exception {

		// The executor is static, so the first instance to start creates it and all instances
		// share its single thread.
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}
		
		//	読み込みのタイミング設定があれば秒単位で実行
		int period = getConfig().getInt(KEY_SENSE_INTERVAL, 0);
		// A missing or non-positive SenseInterval schedules no task, so onReadProcess is never
		// called for this device.
		if (period > 0) {
			senseTask = new SenseTask(this);
			activeTasks.add(senseTask);
			// An initial delay of 0 makes the first read run right away; with one shared thread, a
			// slow read delays the reads of other devices.
			executorService.scheduleAtFixedRate(senseTask, 0, period, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * 実行中のタスク有無を確認し、なければスレッドを停止します。<br>
	 * {@inheritDoc AbstractDevice#onStop()}	
	 */
	@Override
	protected void onStop() throws Exception {
		
		//	activeTasksと同一のものをremoveするので自動的にリストが更新される
		if (senseTask != null) {
			activeTasks.remove(senseTask);
			senseTask = null;
		}
		
		// 実行中のタスクがなくなったときだけ実行
		if (executorService != null && activeTasks.size() == 0) {
			// The shared executor is stopped only when the last active task is gone; shutdownNow
			// tries to interrupt a read that is still running.
			executorService.shutdownNow();
			executorService = null;
		}
		
		if (pi4jContext != null && !pi4jContext.isShutdown()) {
			LOGGER.debug("shutdown context. hash=" + pi4jContext.hashCode());
			pi4jContext.shutdown();
			pi4jContext = null;
			// i2cDevice is cleared only together with a real context, so in development mode the
			// mock object stays in place.
			i2cDevice = null;
		}
	}
	
	/**
	 * 読み取り用のタイマータスク開始時に実行されるコールバックです。
	 * @param i2cDevice I2Cデバイス。
	 * @throws Exception IO例外発生。
	 */
	public void onReadProcess(final I2C i2cDevice) throws Exception {
		
	}
	
	/**
	 * 読み取り処理でエラーが発生した場合のコールバックです。
	 * @param e 例外情報。
	 */
	public void onReadError(final Exception e) {
		
	}
	
	/**
	 * Returns null before onInit and, in production mode, after onStop.
	 */
	protected I2C getI2CDevice() {
		return this.i2cDevice;
	}
}
