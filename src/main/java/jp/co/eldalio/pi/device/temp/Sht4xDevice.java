/*
 * Reads temperature and humidity from an I2C sensor at default address 44. It sends the one-byte
 * high-precision, no-heater command, waits 10 ms and reads six bytes: a 16-bit temperature, its
 * CRC, a 16-bit humidity and its CRC. Each value is converted only when its CRC matches, otherwise
 * it stays 0.0. Humidity is clamped to 0..100 and both values go to the base class.
 */
package jp.co.eldalio.pi.device.temp;

import com.pi4j.io.i2c.I2C;

import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sht4xDevice extends ShtSensorDeviceBase {
	private static final byte SHT4x_NOHEAT_HIGHPRECISION = (byte) 0xFD;
	private static final byte SHT4x_NOHEAT_MEDPRECISION = (byte) 0xF6;
	private static final byte SHT4x_NOHEAT_LOWPRECISION = (byte) 0xE0;
	private static final byte SHT4x_HIGHHEAT_1S = 0x39;
	private static final byte SHT4x_HIGHHEAT_100MS = 0x32;
	private static final byte SHT4x_MEDHEAT_1S = 0x2F;
	private static final byte SHT4x_MEDHEAT_100MS = 0x24;
	private static final byte SHT4x_LOWHEAT_1S = 0x1E;
	private static final byte SHT4x_LOWHEAT_100MS = 0x15;
	private static final byte SHT4x_READSERIAL = (byte) 0x89;
	private static final byte SHT4x_SOFTRESET = (byte) 0x94;
	private static final int MSB_CRC8 = 0x31;

	private byte[] buffer = new byte[6];

	private static final Log logger = LogFactory.getLog(Sht4xDevice.class);

	public Sht4xDevice(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Sht4xDevice.class.getSimpleName());
		config.setString("I2cAddress", "44");
	}

	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		double temp = 0.0;
		double humid = 0.0;

		// The single command byte is wrapped in an array so the offset-and-length write form can
		// send it.
		I2cUtils.write(i2cDevice, 2, new byte[]{SHT4x_NOHEAT_HIGHPRECISION}, 0, 1);
		Thread.sleep(10);

		// If fewer than six bytes arrive, nothing is converted and both values stay 0.0.
		if( I2cUtils.read(i2cDevice, 100, buffer, 0, 6) >= 6) {
			if( logger.isDebugEnabled() ){
				logger.debug("data=" + BytesUtils.toHexString(buffer));
			}

			int val = (buffer[0] & 0xFF) * 256 + (buffer[1] & 0xFF);
			if( buffer[2] == getCRC8( buffer[0], buffer[1]) ){
				temp = -45.0 + 0.002670328831921874 * val;
			}

			val = (buffer[3] & 0xFF) * 256 + (buffer[4] & 0xFF);
			if( buffer[5] == getCRC8( buffer[3], buffer[4]) ){
				// 125 * val is int arithmetic but cannot overflow, since 125 * 65535 = 8191875;
				// dividing by 65535.0 makes it a double. Raw 0x8000 gives about 56.50 %RH, and low
				// raw values go negative before the clamp.
				humid = -6.0 + 125 * val / 65535.0;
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
	 * Checks each value pair: start at 0xFF, XOR in each byte, then shift eight times, XOR-ing
	 * 0x31 whenever bit 7 was set. Only the low byte of the int is returned, so bits pushed above
	 * it do not matter.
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
