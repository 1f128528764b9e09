/*
 * Captures stills from a network camera on each shooting cycle. onInit reads the snapshot URL and
 * credentials from config and fixes two files in the storage directory. Each onShooting then
 * fetches an image over HTTP, scales and rotates it to the configured size, encodes it as JPEG at
 * the configured quality into the temp file, and moves that file over the last image. onInit must
 * run before onShooting, because the URL, credentials and both files are set only there;
 * onShootingError logs a failure together with the URL.
 */
package jp.co.eldalio.pi.device.camera;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ONVIFネットワークカメラである.
 * 撮影間隔毎にカメラのスナップショットURLからJPEG画像を取得する.
 *
 */
public class OnvifCameraDevice extends CameraDeviceBase {
	/**
	 * 設定値 スナップショットURL.
	 */
	public static final String KEY_SNAPSHOT_URL = "SnapshotUrl";
	/**
	 * 設定値 ユーザ名.
	 */
	public static final String KEY_USERNAME = "Username";
	/**
	 * 設定値 パスワード.
	 */
	public static final String KEY_PASSWORD = "Password";

	private static final String TEMP_FILE = "shot.jpg";
	private static final int TIMEOUT = 10_000;

	private String snapshotUrl;
	private String username;
	private String password;
	private File lastImageFile;
	private File tempImageFile;

	private Log logger = LogFactory.getLog(OnvifCameraDevice.class);

	/**
	 * コンストラクタ.
	 *
	 * @param deviceId ID
	 */
	public OnvifCameraDevice(Long deviceId) {
		// Seeds the three keys with empty strings, so they exist in the config with empty
		// defaults.
		super(deviceId);
		MapParams config = getConfig();
		config.setString(KEY_SNAPSHOT_URL, "");
		config.setString(KEY_USERNAME, "");
		config.setString(KEY_PASSWORD, "");
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		MapParams config = getConfig();
		snapshotUrl = config.getString(KEY_SNAPSHOT_URL, "");
		username = config.getString(KEY_USERNAME, "");
		password = config.getString(KEY_PASSWORD, "");
		lastImageFile = new File(getStorageDir(), IMAGE_FILE);
		tempImageFile = new File(getStorageDir(), TEMP_FILE);
	}

	@Override
	protected File getLastImageFile() {
		return lastImageFile;
	}

	@Override
	protected void onShooting() throws Exception {
		// スナップショットの取得（Basic/Digest認証）
		HttpURLConnection con = (HttpURLConnection) new URL(snapshotUrl).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		// An empty user name means no authenticator is set, so the request goes out without
		// credentials.
		if (!username.isEmpty()) {
			con.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password.toCharArray());
				}
			});
		}
		BufferedImage src;
		// Disconnecting in finally releases the connection even when reading or decoding throws.
		try (InputStream in = con.getInputStream()) {
			src = ImageIO.read(in);
		} finally {
			con.disconnect();
		}
		// ImageIO.read returns null when no registered reader recognizes the data, for example
		// when the server answers with an HTML page.
		if (src == null) {
			throw new DeviceException("Not an image. url=" + snapshotUrl);
		}

		// 設定サイズに縮小してから回転する（90/270度では縦横が入れ替わる）
		int w = getWidth();
		int h = getHeight();
		// Example: width 640, height 480 and rotate 90 give swap true, so dst is 480x640. The
		// origin moves to (240,320), the canvas turns 90 degrees, and the 640x480 image is drawn
		// at (-320,-240), so its centre lands on the canvas centre and it fills the swapped
		// canvas. A rotate of 180 keeps the canvas at 640x480.
		boolean swap = getRotate() % 180 != 0;
		// TYPE_INT_RGB has no alpha channel, so the JPEG writer receives a plain three-channel
		// image.
		BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(dst.getWidth() / 2.0, dst.getHeight() / 2.0);
		g.rotate(Math.toRadians(getRotate()));
		g.drawImage(src, -w / 2, -h / 2, w, h, null);
		g.dispose();

		// 画質を指定してJPEGで保存 → 最後の画像を置き換える
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Maps quality 0..100 onto the writer's 0.0..1.0 scale; for example, 85 becomes 0.85.
		param.setCompressionQuality(getQuality() / 100f);
		// Deletes any leftover temp file first, so the new JPEG is written to a fresh file.
		tempImageFile.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(tempImageFile)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(dst, null, null), param);
		} finally {
			writer.dispose();
		}
		// Only a fully written JPEG replaces the last image; if any earlier step throws, the
		// previous image stays in place.
		Files.move(tempImageFile.toPath(), lastImageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	protected void onShootingError(Exception e) {
		logger.warn("Shooting error. url=" + snapshotUrl, e);
	}
}
