/*
 * Base for I2C-attached LCDs: each onReadProcess call from I2cDeviceBase becomes a call to the
 * subclass's onDisplay, and read errors are only logged.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.io.i2c.I2C;

import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LCDモジュールのデバイスインタフェースです。<br/>
 *
 * 例外処理は Exception で統一しています。
 *
 *
 */
public abstract class LcdDeviceBase extends I2cDeviceBase implements ILcdDevice {

	private static final Log LOGGER = LogFactory.getLog(LcdDeviceBase.class);

	public static final int DEFAULT_SENSE_INTERVAL = 5;

	public LcdDeviceBase(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		// Sets the sense interval default to 5 seconds instead of 0, which IDevice documents as
		// continuous.
		config.setInt(KEY_SENSE_INTERVAL, DEFAULT_SENSE_INTERVAL);
	}

	/**
	 * I2C使う場合こっち
	 */
	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		onDisplay();
	}

	@Override
	public abstract void onDisplay() throws Exception;

	@Override
	public void onReadError(Exception e) {
		LOGGER.error("LCD error.",e);
	}
}
