/*
 * Base for JPEG camera devices: the constructor seeds default settings, and onInit copies them
 * into fields and builds an upload schedule from up to ten numbered time slots. getImageStream
 * serves the last snapshot, or a placeholder image when none exists yet. getUploadImageFile
 * decides whether the last snapshot should be uploaded at a given time when schedule mode is
 * configured. Subclasses supply the snapshot location through getLastImageFile.
 */
package jp.co.eldalio.pi.device.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.core.RelativeTime;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.device.ImageDeviceBase;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * カメラデバイスのベースクラス.
 *
 */
public abstract class CameraDeviceBase extends ImageDeviceBase {
	/**
	 * 設定値 クラウド連動の有無.
	 */
	public static final String KEY_CLOUD_LINK_ENABLED = "CloudLinkEnabled";
	/**
	 * 設定値 クラウドアップロード時の画像種類別.
	 */
	public static final String KEY_CLOUD_UPLOAD_TYPE = "CloudUploadType";
	/**
	 * 設定値 画像のローテート.
	 */
	public static final String KEY_IMAGE_ROTATE = "ImageRotate";
	/**
	 * 設定値 画像の品質.
	 */
	public static final String KEY_IMAGE_QUALITY = "ImageQuality";
	/**
	 * 連続アップロード設定値.
	 */
	public static final String UPLOAD_TYPE_SEQUENCE = "sequence";
	/**
	 * スケジュールアップロード設定値.
	 * アップロードのタイミングは{@link RelativeTime}で設定される.
	 */
	public static final String UPLOAD_TYPE_SCHEDULE = "schedule";
	
	/**
	 * 相対時間の時
	 */
	public static final String KEY_TIME_HOUR = "TimeHour";
	/**
	 * 相対時間の分
	 */
	public static final String KEY_TIME_MIN = "TimeMinute";
	/**
	 * 相対時間のタイプ.
	 */
	public static final String KEY_TIME_TYPE = "TimeType";
	/**
	 * 相対時間による遅延分
	 */
	public static final String KEY_TIME_DELAY = "TimeDelay";
	/**
	 * 相対時間の有効化.
	 */
	public static final String KEY_TIME_ENABLED = "TimeEnabled";

	/**
	 * 画像ディレクトリ.
	 */
	public static final String IMAGE_DIR = "camera/";
	/**
	 * 最後に撮影した画像のファイル名.
	 * 画像は全て {@link #IMAGE_DIR}の下に生成されている
	 */
	public static final String IMAGE_FILE = "lastsnap.jpg";
	
	/**
	 * Relative path, resolved against the process working directory.
	 */
	private static final File NO_IMAGE_FILE = new File(IMAGE_DIR + "noimage.jpg");
	
	private int shotInterval;

	private int width;

	private int height;

	private int rotate;

	private int quality;

	private boolean isScheduled;

	private List<RelativeTime> schedule;
	
	private Log logger = LogFactory.getLog(CameraDeviceBase.class);
	
	/**
	 * コンストラクタ
	 * @param deviceId ID
	 */
	public CameraDeviceBase(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		// Seeded defaults; the fallbacks in onInit, such as 320x240, apply only when a key is
		// absent from the config.
		config.setInt("ShotInterval", 15);
		config.setInt("ImageWidth", 640);
		config.setInt("ImageHeight", 480);
		config.setInt(KEY_IMAGE_ROTATE, 0);
		config.setInt(KEY_IMAGE_QUALITY, 75);
		config.setBoolean(KEY_CLOUD_LINK_ENABLED, false);
		config.setString(KEY_CLOUD_UPLOAD_TYPE, UPLOAD_TYPE_SEQUENCE);
	}
	@Override
	protected void onInit() throws Exception {
		super.onInit();
		MapParams config = getConfig();
		// Enforces a lower bound of 10, so a configured 5 becomes 10.
		shotInterval = Math.max(config.getInt("ShotInterval"), 10);
		width = config.getInt("ImageWidth", 320);
		height = config.getInt("ImageHeight", 240);
		rotate = config.getInt(KEY_IMAGE_ROTATE, 0);
		quality = config.getInt(KEY_IMAGE_QUALITY, 75);
		// Only the exact value "schedule" enables schedule mode; any other string behaves as
		// sequence upload.
		isScheduled = config.getString(KEY_CLOUD_UPLOAD_TYPE, UPLOAD_TYPE_SEQUENCE).equals(UPLOAD_TYPE_SCHEDULE);
		schedule = new ArrayList<>();
		
		// Slots 1 to 10 use suffixed keys such as "TimeEnabled-3" and "TimeHour-3"; disabled slots
		// are skipped, so the list follows slot order and may be shorter. An unknown TimeType name
		// makes valueOf throw and fails onInit.
		for(int i=1; i <= 10; i++) {
			String index = "-" + i;
			if (config.getBoolean(KEY_TIME_ENABLED + index, false)) {
				TimeType timeType = TimeType.valueOf(config.getString(KEY_TIME_TYPE + index, TimeType.FIXED_TIME.toString()));
				RelativeTime rtime = new RelativeTime(timeType);
				rtime.setHour(config.getInt(KEY_TIME_HOUR + index, 0));
				rtime.setMinute(config.getInt(KEY_TIME_MIN + index, 0));
				// Delay is configured in minutes and stored in milliseconds, e.g. 5 becomes
				// 300,000.
				rtime.setDelay(config.getInt(KEY_TIME_DELAY + index, 0) * 60 * 1000);
				schedule.add(rtime);
			}
		}
	}
	
	@Override
	public String getImageMimeType() {
		return "image/jpeg";
	}
	@Override
	public InputStream getImageStream() throws IOException {
		// The caller owns and must close the returned stream.
		File lastImage = getLastImageFile();
		if (lastImage.exists()) {
			return new FileInputStream(getLastImageFile());
		} else {
			return new FileInputStream(NO_IMAGE_FILE);
		}
	}
	
	/**
	 * アップロードすべき画像ファイルオブジェクトを返す.<br>
	 * 最後に撮影した画像ファイルを返すが、スケジュールを保有している場合、対象時刻のものであるかをチェックする.<br>
	 * その際の許容時間範囲はアップロード間隔 * 1.1である.
	 * @param time 比較対象時間:nullの場合には画像をそのまま返す
	 * @param intervalMillis アップロード間隔(ミリ秒)
	 * @return 画像ファイルオブジェクト
	 */
	
	public File getUploadImageFile(Date time, long intervalMillis) {
		// Without a time or in sequence mode, the last snapshot is returned unconditionally.
		if (time == null || !isScheduled()) {
			return getLastImageFile();
		}

		boolean matched = false;
		// Example: intervalMillis 600,000 gives a window of 660,000 ms after the scheduled time,
		// so for 12:00 a time of 12:10:59 matches and 12:11:01 does not.
		for (RelativeTime rtime : getSchedule()) {
			// update(time) is called on the stored entry itself before getTime() is read.
			rtime.update(time);
			Date evalTime = rtime.getTime();
			logger.debug(evalTime);
			// Matches when time is at or after the scheduled time and no more than intervalMillis *
			// 1.1 past it.
			if (evalTime.getTime() <= time.getTime() && (evalTime.getTime() + (intervalMillis * 1.1) >= time.getTime())) {
				matched = true;
				logger.debug("matched!");
				break;
			}
		}
		if (!matched) {
			// Null means nothing should be uploaded at this time, so callers must handle it.
			return null;
		}
		return getLastImageFile();
	}

	/**
	 * Subclasses return the snapshot file; getImageStream checks that it exists before opening it.
	 */
	abstract protected File getLastImageFile();

	/**
	 * @return shotInterval
	 */
	public int getShotInterval() {
		return shotInterval;
	}

	/**
	 * @return width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return rotate
	 */
	public int getRotate() {
		return rotate;
	}

	/**
	 * @return quality
	 */
	public int getQuality() {
		return quality;
	}

	/**
	 * @return isScheduled
	 */
	public boolean isScheduled() {
		return isScheduled;
	}

	/**
	 * @return schedule
	 */
	public List<RelativeTime> getSchedule() {
		return schedule;
	}
}
