/*
 * Captures stills from the local camera module by running libcamera-still on each shooting cycle.
 * onInit fixes the temp and last-image files in the storage directory. onShooting runs the command
 * with the configured size, rotation and quality, writing to the temp file, waits for it to exit,
 * and moves the result over the last image. In development mode no command runs, and the last
 * image is left unchanged.
 */
package jp.co.eldalio.pi.device.camera;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DeviceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Raspberry Piカメラモジュールを利用したカメラである.
 * 撮影間隔毎に libcamera-still で静止画を撮影する.
 *
 */
public class PiCameraDevice extends CameraDeviceBase {
	private static final String STILL_COMMAND = "libcamera-still";
	private static final String TEMP_FILE = "shot.jpg";

	private File lastImageFile;
	private File tempImageFile;

	private Log logger = LogFactory.getLog(PiCameraDevice.class);

	/**
	 * コンストラクタ.
	 *
	 * @param deviceId ID
	 */
	public PiCameraDevice(Long deviceId) {
		super(deviceId);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		lastImageFile = new File(getStorageDir(), IMAGE_FILE);
		tempImageFile = new File(getStorageDir(), TEMP_FILE);
	}

	@Override
	protected File getLastImageFile() {
		return lastImageFile;
	}

	@Override
	protected void onShooting() throws Exception {
		// 開発モードでは撮影コマンドを実行しない
		if (SysRuntime.isDevelopmentMode()) {
			return;
		}
		// libcamera-still の --rotation は 0 と 180 のみ受け付ける
		Process p = new ProcessBuilder(STILL_COMMAND, "-n", "-t", "2000", "-e", "jpg",
				"--width", "" + getWidth(), "--height", "" + getHeight(),
				"--rotation", "" + getRotate(), "-q", "" + getQuality(),
				"-o", tempImageFile.getPath())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start();
		// Blocks until the command exits, with no time limit here; its output is discarded, so the
		// exit code is the only sign of success.
		int exitCode = p.waitFor();
		// A non-zero exit becomes a DeviceException before the move, so the previous image is
		// kept.
		if (exitCode != 0) {
			throw new DeviceException(STILL_COMMAND + " failed. exitCode=" + exitCode);
		}
		// 撮影完了 → 最後の画像を置き換える
		Files.move(tempImageFile.toPath(), lastImageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	protected void onShootingError(Exception e) {
		logger.warn("Shooting error.", e);
	}
}
