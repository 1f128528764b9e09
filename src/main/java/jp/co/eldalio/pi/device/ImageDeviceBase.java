/*
 * Base for image-capturing devices. onInit creates the directory image/<id> for stored pictures.
 * onStart runs the subclass's onShooting on one background thread every ShotInterval seconds,
 * starting at once. A successful shot sets the state to normal, and a failed one goes to
 * onShootingError and then notifyException. onStop shuts the executor down, waits up to 5 seconds
 * and drops it, so a later onStart builds a fresh one.
 */
package jp.co.eldalio.pi.device;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class ImageDeviceBase extends AbstractDevice implements IImageDevice {

	public static final String KEY_SHOT_INTERVAL = "ShotInterval";

	private ScheduledExecutorService executorService = null;

	private File stragePath;

	protected ImageDeviceBase(Long deviceId) {
		super(deviceId);
	}

	public File getStorageDir() {
		return stragePath;
	}

	@Override
	protected void onInit() throws Exception {
		stragePath = new File("image/" + getId());
		if (!stragePath.exists()) {
			stragePath.mkdirs();
		}
	}

	@Override
	protected void onStart() throws Exception {
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
		}

		// A missing, zero or negative ShotInterval schedules no shots, though the executor has
		// already been created.
		int period = getConfig().getInt(KEY_SHOT_INTERVAL, 0);

		if (period > 0) {
			executorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						onShooting();
						setState(STATE_NORMAL);
					} catch (Exception e) {
						onShootingError(e);
						notifyException(e);
					}
				}
			}, 0L, period, TimeUnit.SECONDS);
		}
	}

	@Override
	protected  void onStop() throws Exception {
		if (executorService != null) {
			executorService.shutdown();
			executorService.awaitTermination(5, TimeUnit.SECONDS);
			executorService = null;
		}
	}

	/**
	 * サブクラスはこれをOverrideして、Startで指定した間隔で行う動作を記述して下さい。<br/>
	 *
	 * サブクラスで画像データの取得保存を行います。<br/>
	 * 例外が発生した場合はデバイスの異常ステートになり、<br/>
	 * このIDに新しい画像を要求する度に例外で返す実装が必要です。<br/>
	 * 通常は呼びません。<br/>
	 *
	 * @throws Exception デバイスの例外（管理者に連絡を行う）
	 */
	abstract protected void onShooting() throws Exception;

	abstract protected void onShootingError(Exception e);

}
