/*
 * Reads one temperature and one humidity sample from an I2C sensor at default address 40. It sends
 * two no-hold measurement commands, waits after each, converts each 16-bit raw result, clamps
 * humidity to 0..100 and hands both values to the base class.
 */
package jp.co.eldalio.pi.device.temp;

import com.pi4j.io.i2c.I2C;

import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

// I2Cインターフェース対応
public class Sht2xDevice extends ShtSensorDeviceBase {
	/*----------------------------------------------------------------------
	＜制御コマンド＞
	-----------------------------------------------------------------------
	TempmperatureNoHoldCmd (温度測定、待ちなし) 					0xf3
	RHumidityNoHoldCmd (相対湿度測定、待ちなし) 					0xf5*/
	private static final byte RHumidityNoHoldCmd = (byte) 0xF5;
	private static final byte TempNoHoldCmd = (byte) 0xF3;

	/**
	 * Receives three bytes per measurement; only the first two hold the raw reading.
	 */
	private byte[] buffer = new byte[6];

	public Sht2xDevice(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Sht2xDevice.class.getSimpleName());
		config.setString("I2cAddress", "40");
	}

	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		double temp = 0.0;
		double humid = 0.0;

		// 温度
		I2cUtils.write(i2cDevice, 2, TempNoHoldCmd);
		// The no-hold command returns at once, so this sleep gives the sensor time to finish
		// before the result is read.
		Thread.sleep(85);

		if (I2cUtils.read(i2cDevice, 100, buffer, 0, 3) >= 3) {
			int val = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
			val = val & ~0x0003; // 状態ビットを0クリア
			// Example: raw 0x6003 masks to 0x6000 = 24576, giving about -46.85 + 65.90 = 19.05 °C.
			// If fewer than three bytes arrive, temp stays 0.0.
			temp = -46.85 + 0.00268131532768749539242851227261 * val;
		}

		// 湿度測定
		I2cUtils.write(i2cDevice, 2, RHumidityNoHoldCmd);
		Thread.sleep(30);

		if( I2cUtils.read(i2cDevice, 100, buffer, 0, 3) >= 3 ){
			int val = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
			val = val & ~0x0003; // 状態ビットを0クリア
			// Example: raw 0x8000 gives about -6 + 62.50 = 56.50 %RH; low raw values give a
			// negative result that the clamp below raises to 0.
			humid = -6.0 + 125.0 * val / 0xFFFF;
		}

		if (humid < 0) {
			humid = 0;
		} else if (humid > 100) {
			humid = 100;
		}

		setTempHumid(temp, humid);
	}

}
