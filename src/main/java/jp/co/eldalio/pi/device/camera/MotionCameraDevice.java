/*
 * Camera that delegates capture to the external motion service. On start, outside development
 * mode, it runs a shell script with the shot interval, size, rotation and quality, and then
 * restarts the service through systemctl. onStop stops the service the same way. Snapshots are
 * read from camera/motion, where onShooting prunes old files and uninstall deletes them all.
 */
package jp.co.eldalio.pi.device.camera;

import java.io.File;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DeviceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WebCamを利用したカメラである.
 * 画像取得や画像の回転などはMotionの機能を利用する.
 * iOT-Piが起動 → スクリプトの実行 → Motion再起動 → 画像の撮影...
 *
 */
public class MotionCameraDevice extends CameraDeviceBase {
	private static final String START_MOTION = "/bin/systemctl restart motion";
	private static final String STOP_MOTION = "/bin/systemctl stop motion";
	private static final String CHANGE_MOTION = "/opt/scripts/change_motion.sh";

	/**
	 * Hides the base class's IMAGE_DIR, so this class reads from camera/motion.
	 */
	private static final String IMAGE_DIR = "camera/motion";
	private static final String IMAGE_FILE = "lastsnap.jpg";

	private File imageDir;
	private File lastImageFile;
	
	@SuppressWarnings("unused")
	private Log logger = LogFactory.getLog(MotionCameraDevice.class);

	/**
	 * コンストラクタ.
	 * 
	 * @param deviceId
	 */
	public MotionCameraDevice(Long deviceId) {
		super(deviceId);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		// Relative to the working directory; onInit must run before onShooting or uninstall, which
		// dereference imageDir.
		imageDir = new File(IMAGE_DIR);
		lastImageFile = new File(IMAGE_DIR, IMAGE_FILE);
	}

	@Override
	protected File getLastImageFile() {
		return lastImageFile;
	}

	@Override
	protected void onStart() throws Exception {
		if (!SysRuntime.isDevelopmentMode()) {
			Runtime rt = Runtime.getRuntime();

			// Arguments are interval, width, height, rotate and quality, in that order; waitFor
			// makes the script finish before the service is restarted.
			rt.exec(new String[] { "sh", CHANGE_MOTION, "" + getShotInterval(),
					"" + getWidth(), "" + getHeight(), "" + getRotate(),
					"" + getQuality() }).waitFor();
			// The restart is not waited for, so images may appear only some time after onStart
			// returns.
			rt.exec(START_MOTION);
		}
		super.onStart();
	}

	@Override
	public void uninstall() throws DeviceException {
		try {
			// listFiles returns null when the directory is missing; the resulting exception is
			// wrapped in DeviceException.
			for (File image : imageDir.listFiles()) {
				image.delete();
			}
		} catch (Exception e) {
			throw new DeviceException(e);
		}
	}

	@Override
	protected void onShooting() throws Exception {
		// 撮影完了 → 不要ファイルの削除
		long oldTime = System.currentTimeMillis()
				- (long) (getShotInterval() * 1000L * 1.5);

		// Cutoff is 1.5 shot intervals, e.g. 15 s deletes files older than 22.5 s; lastsnap.jpg is
		// always kept.
		for (File image : imageDir.listFiles()) {
			if (image.getName().equals(IMAGE_FILE)) {
				continue;
			}
			if (image.lastModified() < oldTime) {
				image.delete();
			}
		}
	}

	@Override
	protected void onShootingError(Exception e) {
		// 特に何もしない
	}

	@Override
	protected void onStop() throws Exception {
		if (!SysRuntime.isDevelopmentMode()) {
			Runtime rt = Runtime.getRuntime();
			rt.exec(STOP_MOTION);
		}
		super.onStop();
	}
}
