/*
 * Gives the SHT sensor classes a 10-second default sense interval, a TEMP port in ℃ and a HUMID
 * port in %RH, and one place to publish readings. setTempHumid also rejects a temperature that
 * stops changing, and a read error sets both ports to null.
 */
package jp.co.eldalio.pi.device.temp;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.ITempHumidDevice;
import jp.co.eldalio.uecs.core.util.MapParams;

public abstract class ShtSensorDeviceBase extends I2cDeviceBase implements ITempHumidDevice {
	public static final int DEFAULT_SENSE_INTERVAL = 10;
	private static final int TEMP_ERROR_TIMES = 5;

	// 温度ポート(摂氏温度℃)
	protected IDataPort tempPort;

	// 湿度ポート(%相対湿度RH)
	protected IDataPort humidPort;

	/**
	 * preTemp starts at 0.0 and onInit does not reset it, so a first reading of exactly 0.0
	 * already counts as a repeat.
	 */
	private double preTemp;
	private int equalTimes;

	public ShtSensorDeviceBase(Long deviceId) {
		super(deviceId);

		MapParams config = getConfig();
		config.setInt("SenseInterval", DEFAULT_SENSE_INTERVAL);

		tempPort = new DataPortImpl("TEMP", 16388, "\u2103");
		humidPort = new DataPortImpl("HUMID", 16388, "%RH");

		addPort(tempPort, humidPort);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		equalTimes = 0;
	}

	/**
	 * A new temperature resets equalTimes to 0, and repeats one to five raise it to 5. The sixth
	 * repeat in a row throws before either port is updated.
	 */
	protected void setTempHumid(double temp, double humid) {
		if (preTemp == temp) {
			if (equalTimes >= TEMP_ERROR_TIMES) {
				throw new RuntimeException("The temperature did not change.");
			}
			equalTimes++;
		} else {
			preTemp = temp;
			equalTimes = 0;
		}

		tempPort.setValue(temp);
		humidPort.setValue(humid);
	}

	@Override
	public void onReadError(Exception e) {
		tempPort.setValue(null);
		humidPort.setValue(null);
	}

}
