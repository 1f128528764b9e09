/*
 * Reads CO2, temperature and humidity from an I2C sensor. onInit turns automatic self-calibration
 * off and sets the measurement interval. Each onReadProcess first asks whether data is ready, then
 * reads 18 bytes holding three big-endian floats, each split into two 16-bit words that are each
 * followed by a CRC-8. sendCommand appends the same CRC to every command argument word. In
 * development mode the bus is never touched and random values are published.
 */
package jp.co.eldalio.pi.device.co2;

import com.pi4j.io.i2c.I2C;

import java.nio.ByteBuffer;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.device.ICo2Device;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Scd30I2cDevice extends I2cDeviceBase implements ICo2Device {
	
	private static final Log LOGGER = LogFactory.getLog(Scd30I2cDevice.class);

	private final static int MSB_CRC8 = 0x31;

	private final static byte[] COMMAND_AUTOMATIC_SELF_CALIBRATION = new byte[] { (byte)0x53, (byte)0x06 };
	private final static byte[] COMMAND_SET_MEASUREMENT_INTERVAL = new byte[] { (byte)0x46, 0 };
	private final static byte[] COMMAND_GET_DATA_READY = new byte[] { (byte)0x02, (byte)0x02 };
	private final static byte[] COMMAND_READ_MEASUREMENT = new byte[] { (byte)0x03, 0 };
	private final static byte[] COMMAND_SET_FORCED_RECALIBRATION_VALUE = new byte[] { (byte)0x52, (byte)0x04 };
	
	private final DataPortImpl co2Port;
	private final DataPortImpl tempPort;
	private final DataPortImpl humidPort;
	
	public Scd30I2cDevice(Long deviceId) {
		super(deviceId);
		
		final MapParams config = getConfig();
		config.setString("DeviceName", Scd30I2cDevice.class.getSimpleName());
		config.setString("I2cAddress", "61"); // 0x61
		config.setInt("SenseInterval", 5);
		
		this.co2Port = new DataPortImpl("CO2", 16388, "ppm");
		this.tempPort = new DataPortImpl("TEMP", 16388, "℃");
		this.humidPort = new DataPortImpl("HUMID", 16388, "%RH");
		addPort(this.co2Port, this.tempPort, this.humidPort);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		
		// Falls back to 2 seconds only if the key is missing; the constructor default is 5.
		final int interval = getConfig().getInt("SenseInterval", 2);
		
		if(!SysRuntime.isDevelopmentMode()) {
			// 自己補正無効
			sendCommand(COMMAND_AUTOMATIC_SELF_CALIBRATION, new byte[]{ 0x00, 0x00 });
			// 計測間隔 秒
			sendCommand(COMMAND_SET_MEASUREMENT_INTERVAL, new byte[]{ (byte)(interval >> 8), (byte)interval } );
		}
	}
	
	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		if(SysRuntime.isDevelopmentMode()) {
			co2Port.setValue((int) (Math.random() * 1000));
			tempPort.setValue((Math.random() * 30));
			humidPort.setValue((Math.random() * 100));
			return;
		}

		// When no data is ready the ports keep their previous values.
		if(!dataAvailable()) {
			return;
		}

		// 計測データの取得
		sendCommand(COMMAND_READ_MEASUREMENT);
		
		// For CO2, temperature and humidity in turn: a data word, its CRC, a second word, its CRC.
		final byte[] buff = new byte[18];
		I2cUtils.read(getI2CDevice(), 1000, buff, 0, buff.length);
		// CO2
		if(getCRC8(buff[0], buff[1]) == buff[2] && getCRC8(buff[3], buff[4]) == buff[5]) {
			// The two words joined without their CRC bytes form an IEEE float; the int cast
			// truncates, so 415.9 becomes 415.
			float co2 = ByteBuffer.wrap(new byte[] { buff[0], buff[1], buff[3], buff[4] }).getFloat();
			co2Port.setValue((int) co2);
		} else {
			LOGGER.warn("[CO2] CRC mismatched.");
		}
		// TEMP
		if(getCRC8(buff[6], buff[7]) == buff[8] && getCRC8(buff[9], buff[10]) == buff[11]) {
			float temp = ByteBuffer.wrap(new byte[] { buff[6], buff[7], buff[9], buff[10] }).getFloat();
			tempPort.setValue(temp);
		} else {
			LOGGER.warn("[TEMP] CRC mismatched.");
		}
		// HUMID
		if(getCRC8(buff[12], buff[13]) == buff[14] && getCRC8(buff[15], buff[16]) == buff[17]) {
			float humi = ByteBuffer.wrap(new byte[] { buff[12], buff[13], buff[15], buff[16] }).getFloat();
			humidPort.setValue(humi);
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
	public MapParams executeCommand(MapParams params) throws DeviceException {
		final String command = params.getString("command", "");
		// ppm defaults to 420 when absent.
		final int targetPPM = params.getInt("ppm", 420);

		if("calibrate".equals(command)) {
			try {
				executeCalibration(targetPPM);
				
			} catch(Exception e) {
				throw new DeviceException(e);
			}
			final MapParams response = new MapParams();
			response.setString("result", "ok");
			return response;
		}
		// Reached for any command other than calibrate, including a missing one.
		throw new DeviceException("unknown command : " + command);
	}

	@Override
	public void executeCalibration(int targetPPM) throws Exception {
		SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_START, getConfig().getString("DeviceName"));
		// Target as a big-endian word, so 420 becomes 0x01 0xA4 plus its CRC; the end log entry
		// only marks that this single write returned.
		sendCommand(COMMAND_SET_FORCED_RECALIBRATION_VALUE, new byte[] {  (byte)(targetPPM >> 8), (byte)targetPPM });
		SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_END, getConfig().getString("DeviceName"));
	}

	private boolean dataAvailable() throws Exception {
		sendCommand(COMMAND_GET_DATA_READY);
		// The sensor answers with one status word, and only the value 1 counts as ready.
		return readRegister() == 1;
	}
	
	private int readRegister() throws Exception {
		final byte[] register = new byte[2];
		I2cUtils.read(getI2CDevice(), 1000, register, 0, 2);
		return register[0] << 8 | register[1];
	}

	private void sendCommand(byte[] command) throws Exception {
		I2cUtils.write(getI2CDevice(), 0x02, command);
	}

	private void sendCommand(byte[] command, byte[] args) throws Exception {
		// The frame is the command, then the arguments, then one CRC byte computed over the
		// arguments alone; a 2-byte command with one word makes 5 bytes.
		final byte[] data = new byte[command.length + args.length + 1];

		final byte crc8 = getCRC8(args);

		LOGGER.debug("crc8=" + BytesUtils.toHexString(new byte[] { crc8 }));
		
		System.arraycopy(command, 0, data, 0, command.length);
		System.arraycopy(args, 0, data, command.length, args.length);
		data[data.length - 1] = crc8;

		I2cUtils.write(getI2CDevice(), 0x02, data);
	}

	/**
	 * CRC-8 with start value 0xFF and polynomial 0x31, most significant bit first; bits above the
	 * low byte of the int are never tested and are dropped by the final cast.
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
