/*
 * Reads CO2, temperature and humidity from an I2C sensor that measures on its own once started.
 * onInit disables automatic calibration and sets a temperature offset. onStart starts periodic
 * measurement, and onStop ends it before the base stop runs. Each poll reads 9 bytes, three 16-bit
 * words each followed by a CRC-8, and scales temperature and humidity from raw counts. Development
 * mode skips the bus and publishes random values.
 */
package jp.co.eldalio.pi.device.co2;

import com.pi4j.io.i2c.I2C;

import java.nio.ByteBuffer;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.device.ICo2Device;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Scd4xI2cDevice extends I2cDeviceBase implements ICo2Device {
	
	private static final Log LOGGER = LogFactory.getLog(Scd4xI2cDevice.class);

	/**
	 * Prebuilt frames; the five-byte ones already carry an argument word and its CRC, so
	 * sendCommand writes them unchanged.
	 */
	private static final byte[] SCD4x_CMD_SET_TEMPERATURE_OFFSET = new byte[] { (byte)0x24, 0x1d, 0x00, 0x00, (byte)0x81 };
	private static final byte[] SCD4x_CMD_START_PERIODIC_MEASUREMENT = new byte[] { 0x21, (byte)0xb1 };
	private static final byte[] SCD4x_CMD_STOP_PERIODIC_MEASUREMENT = new byte[] { 0x3f, (byte)0x86 };
	private static final byte[] SCD4x_CMD_READ_MEASUREMENT = new byte[] { (byte)0xec, 0x05 };
	private static final byte[] SCD4x_CMD_DISABLE_AUTO_CALIBRATION = new byte[] { 0x24, 0x16, 0x00, 0x00, (byte)0x81 };

	private final static int MSB_CRC8 = 0x31;

	private final DataPortImpl co2Port;
	private final DataPortImpl tempPort;
	private final DataPortImpl humidPort;

	public Scd4xI2cDevice(Long deviceId) {
		super(deviceId);

		final MapParams config = getConfig();
		config.setString("DeviceName", Scd30I2cDevice.class.getSimpleName());
		config.setString("I2cAddress", "62"); // 0x62
		config.setInt("SenseInterval", 5);

		this.co2Port = new DataPortImpl("CO2", 16388, "ppm");
		this.tempPort = new DataPortImpl("TEMP", 16388, "℃");
		this.humidPort = new DataPortImpl("HUMID", 16388, "%RH");
		addPort(this.co2Port, this.tempPort, this.humidPort);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();

		if (!SysRuntime.isDevelopmentMode()) {
			sendCommand(SCD4x_CMD_DISABLE_AUTO_CALIBRATION);
			sendCommand(SCD4x_CMD_SET_TEMPERATURE_OFFSET);
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
		if (!SysRuntime.isDevelopmentMode()) {
			sendCommand(SCD4x_CMD_START_PERIODIC_MEASUREMENT);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (!SysRuntime.isDevelopmentMode()) {
			sendCommand(SCD4x_CMD_STOP_PERIODIC_MEASUREMENT);
		}
		super.onStop();
	}

	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		if (SysRuntime.isDevelopmentMode()) {
			co2Port.setValue((int) (Math.random() * 1000));
			tempPort.setValue((Math.random() * 30));
			humidPort.setValue((Math.random() * 100));
			return;
		}

		// センサーデータ取得
		sendCommand(SCD4x_CMD_READ_MEASUREMENT);

		// CO2, temperature and humidity in turn, each a big-endian word followed by its CRC.
		final byte[] buff = new byte[9];
		I2cUtils.read(getI2CDevice(), 1000, buff, 0, buff.length);

		// CO2 (符号なし16ビット)
		if (getCRC8(buff[0], buff[1]) == buff[2]) {
			// Masking turns the signed short into 0 to 65535, so readings above 32767 stay
			// positive.
			int co2 = ByteBuffer.wrap(new byte[] { buff[0], buff[1] }).getShort() & 0xffff;
			co2Port.setValue(co2);
		} else {
			LOGGER.warn("[CO2] CRC mismatched.");
		}
		// TEMP
		if (getCRC8(buff[3], buff[4]) == buff[5]) {
			int temp = ByteBuffer.wrap(new byte[] { buff[3], buff[4] }).getShort() & 0xffff;
			// Raw 26214 gives -45 + 175 * 0.4 = 25.0 degrees; the full range spans -45 to 130.
			tempPort.setValue(-45 + 175 * ((double)temp / (double)65535));
		} else {
			LOGGER.warn("[TEMP] CRC mismatched.");
		}
		// HUMID
		if (getCRC8(buff[6], buff[7]) == buff[8]) {
			int humid = ByteBuffer.wrap(new byte[] { buff[6], buff[7] }).getShort() & 0xffff;
			// Raw 32768 gives about 50.0 %RH; the full range spans 0 to 100.
			humidPort.setValue(100 * ((double)humid / (double)65535));
		} else {
			LOGGER.warn("[HUMID] CRC mismatched.");
		}
	}

	@Override
	public void onReadError(Exception e) {
		// 値をnullに設定する
		tempPort.setValue(null);
		humidPort.setValue(null);
		co2Port.setValue(null);
	}

	@Override
	public void executeCalibration(int targetPPM) {
		// nop
	}

	private void sendCommand(byte[] command) throws Exception {
		I2cUtils.write(getI2CDevice(), 0x02, command);
	}

	/**
	 * CRC-8 with start value 0xFF and polynomial 0x31, most significant bit first, keeping only
	 * the low byte of the int.
	 */
	private static byte getCRC8(byte... data) {
		int crc8 = 0xff;
		for (byte b : data) {
			crc8 ^= b;

			for (int i = 0; i < 8; i++) {
				if ((crc8 & 0x80) > 0) {
					crc8 <<= 1;
					crc8 ^= MSB_CRC8;
				} else {
					crc8 <<= 1;
				}
			}
		}

		return (byte) crc8;
	}
}
