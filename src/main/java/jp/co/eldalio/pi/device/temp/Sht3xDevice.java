/*
 * Takes a single-shot temperature and humidity reading from an I2C sensor at default address 45.
 * It writes one two-byte command, then reads a six-byte reply of two 16-bit values, each followed
 * by its CRC byte. A value whose CRC does not match stays 0.0, and both values pass to the base
 * class.
 */
package jp.co.eldalio.pi.device.temp;

import com.pi4j.io.i2c.I2C;

import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sht3xDevice extends ShtSensorDeviceBase {
	/*----------------------------------------------------------------------
	＜制御コマンド＞
	-----------------------------------------------------------------------
		高繰返し性 		クロックストレッチングなし 		0x2400
		中繰返し性 		クロックストレッチングなし 		0x240B
		低繰返し性 		クロックストレッチングなし 		0x2416
		高繰返し性 		クロックストレッチングあり 		0x2C06
		中繰返し性 		クロックストレッチングあり 		0x2C0D
		低繰返し性 		クロックストレッチングあり 		0x2C10 */
	private static final byte[] SHT3x_SingleShptCmd = { (byte) 0x24, (byte) 0x16 };
	private static final int MSB_CRC8 = 0x31;

	private byte[] buffer = new byte[6];

	private static final Log logger = LogFactory.getLog(Sht3xDevice.class);

	public Sht3xDevice(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Sht3xDevice.class.getSimpleName());
		config.setString("I2cAddress", "45");
	}

	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		double temp = 0.0;
		double humid = 0.0;

		I2cUtils.write(i2cDevice, 2, SHT3x_SingleShptCmd, 0, 2);

		// No delay is taken between command and read; a short read leaves both values at 0.0.
		if( I2cUtils.read(i2cDevice, 100, buffer, 0, 6) >= 6) {
			if( logger.isDebugEnabled() ){
				logger.debug("data=" + BytesUtils.toHexString(buffer));
			}

			int val = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
			if( buffer[2] == getCRC8( buffer[0], buffer[1]) ){
				// The factor equals 175/65535, so raw 0x6666 = 26214 gives exactly 70 - 45 = 25.0
				// °C.
				temp = -45.0 + 0.002670328831921874 * val;
			}

			val = (buffer[3] & 0xFF) * 256 + (buffer[4] & 0xFF);
			if( buffer[5] == getCRC8( buffer[3], buffer[4]) ){
				humid = 100.0 * val / 0xFFFF;
			}
		}

		if (humid < 0) {
			humid = 0;
		} else if (humid > 100) {
			humid = 100;
		}

		setTempHumid(temp, humid);
	}

	/**
	 * CRC-8 with start value 0xFF and polynomial 0x31, most significant bit first; tracing 0xBE,
	 * 0xEF gives 0x92. crc8 is an int, so sign-extended negative bytes and bits shifted past bit 7
	 * pile up above the low byte. They never feed back into it, so the final byte cast is still
	 * correct.
	 */
	protected static byte getCRC8(byte... data){
		int crc8 = 255;

		for( int i=0; i<data.length; i++ ){
			crc8 ^= data[i];

			for( int j=0; j<8; j++ ){
				if( (crc8 & 0b10000000) > 0 ){
					crc8 <<= 1;
					crc8 ^= MSB_CRC8;
				}
				else {
					crc8 <<= 1;
				}
			}
		}

		return (byte)crc8;
	}

}
