/*
 * Measures bus voltage, current and power from an INA226 monitor over I2C and publishes them on
 * three ports. onInit writes the configuration register for continuous shunt-and-bus conversion
 * with 64-sample averaging, then a calibration value derived from the shunt resistance.
 * onReadProcess selects the bus-voltage, current and power registers in turn and reads two bytes
 * from each, and a short read leaves that port's previous value while onReadError clears all
 * three. Development mode skips the bus and fills in random values.
 */
package jp.co.eldalio.pi.device.adc;

import com.pi4j.io.i2c.I2C;

import java.nio.ByteBuffer;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.device.IAdcDevice;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.uecs.core.util.MapParams;

public class Ina226Device extends I2cDeviceBase implements IAdcDevice {
	static final byte INA226_REG_CONFIGURATION_REG = 0x0;
	static final byte INA226_REG_SHUNT_VOLTAGE = 0x1;
	static final byte INA226_REG_BUS_VOLTAGE = 0x2;
	static final byte INA226_REG_POWER = 0x3;
	static final byte INA226_REG_CURRENT = 0x4;
	static final byte INA226_REG_CALIBRATION = 0x5;
	static final byte INA226_REG_MASK_ENABLE = 0x6;
	static final byte INA226_REG_ALERT_LIMIT = 0x7;
	static final byte INA226_REG_DIE_ID = (byte) 0xff;	// 11111111
	// Mode
	static final int INA226_CONF_MODE_POWER_DOWN = 0x0;
	static final int INA226_CONF_MODE_TRIG_SHUNT_VOLTAGE = 0x1;
	static final int INA226_CONF_MODE_TRIG_BUS_VOLTAGE = 0x2;
	static final int INA226_CONF_MODE_TRIG_SHUNT_AND_BUS = 0x3;
	static final int INA226_CONF_MODE_POWER_DOWN2 = 0x4;
	static final int INA226_CONF_MODE_CONT_SHUNT_VOLTAGE = 0x5;
	static final int INA226_CONF_MODE_CONT_BUS_VOLTAGE = 0x6;
	static final int INA226_CONF_MODE_CONT_SHUNT_AND_BUS = 0x7;
	// シャント電圧コンバート時間
	static final int INA226_CONF_VSH_140uS = 0x0 << 3;
	static final int INA226_CONF_VSH_204uS = 0x1 << 3;
	static final int INA226_CONF_VSH_332uS = 0x2 << 3;
	static final int INA226_CONF_VSH_588uS = 0x3 << 3;
	static final int INA226_CONF_VSH_1100uS = 0x4 << 3;
	static final int INA226_CONF_VSH_2116uS = 0x5 << 3;
	static final int INA226_CONF_VSH_4156uS = 0x6 << 3;
	static final int INA226_CONF_VSH_8244uS = 0x7 << 3;
	// バス電圧コンバート時間
	static final int INA226_CONF_VBUS_140uS = 0x0 << 6;
	static final int INA226_CONF_VBUS_204uS = 0x1 << 6;
	static final int INA226_CONF_VBUS_332uS = 0x2 << 6;
	static final int INA226_CONF_VBUS_588uS = 0x3 << 6;
	static final int INA226_CONF_VBUS_1100uS = 0x4 << 6;
	static final int INA226_CONF_VBUS_2116uS = 0x5 << 6;
	static final int INA226_CONF_VBUS_4156uS = 0x6 << 6;
	static final int INA226_CONF_VBUS_8244uS = 0x7 << 6;
	// 平均サンプリング数
	static final int INA226_CONF_AVG_1 = 0x0 << 9;
	static final int INA226_CONF_AVG_4 = 0x1 << 9;
	static final int INA226_CONF_AVG_16 = 0x2 << 9;
	static final int INA226_CONF_AVG_64 = 0x3 << 9;
	static final int INA226_CONF_AVG_128 = 0x4 << 9;
	static final int INA226_CONF_AVG_256 = 0x5 << 9;
	static final int INA226_CONF_AVG_512 = 0x6 << 9;
	static final int INA226_CONF_AVG_1024 = 0x7 << 9;
	// リセットフラグ
	static final int INA226_CONF_RESET_ACTIVE = 0x1 << 15;
	static final int INA226_CONF_RESET_INACTIVE = 0x0 << 15;

	/** シャントレジスタ抵抗値(ohm) */
	public static final String KEY_SHUNT_REGISTER = "ShuntRegister";
	/** デフォルトシャントレジスタ抵抗値(ohm) */
	private static final double DEFAULT_SHUNT_REGISTER = 2;	// 2.0ohm

	/**
	 * The ports are created and registered in the constructor, so they exist before onInit runs.
	 */
	private IDataPort vPort;
	private IDataPort aPort;
	private IDataPort wPort;

	public Ina226Device(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Ina226Device.class.getSimpleName());
		config.setString("I2cAddress", "40");
		config.setInt("SenseInterval", 10);
		config.setDouble(KEY_SHUNT_REGISTER, DEFAULT_SHUNT_REGISTER);

		vPort = new DataPortImpl("VOLTAGE", 16388, "V");
		aPort = new DataPortImpl("CURRENT", 16388, "A");
		wPort = new DataPortImpl("POWER", 16388, "W");
		addPort(vPort);
		addPort(aPort);
		addPort(wPort);
	}

	/**
	 * 実行前初期化処理
	 */
	@Override
	protected void onInit() throws Exception {
		super.onInit();

		// Returns before touching the bus, so development mode needs no I2C device.
		if (SysRuntime.isDevelopmentMode()) {
			return;
		}

		// 初期設定を書き込む
		I2C i2cDevice = getI2CDevice();
		// Adds up to 0x100 | 0x20 | 0x600 | 0x7 = 0x0727.
		int regVal = INA226_CONF_RESET_INACTIVE
				| INA226_CONF_VSH_1100uS
				| INA226_CONF_VBUS_1100uS
				| INA226_CONF_AVG_64
				| INA226_CONF_MODE_CONT_SHUNT_AND_BUS;
		// The register address comes first, then the high and low bytes, e.g. 0x00, 0x07, 0x27.
		byte []buffer = new byte[] {INA226_REG_CONFIGURATION_REG, (byte)((regVal >> 8) & 0x00ff), (byte)(regVal & 0x00ff)};
		I2cUtils.write(i2cDevice, 2, buffer, 0, buffer.length);

		// キャリブレーション
		// Current_LSB = maxExpected_Current / 32767;
		// Power_LSB = Current_LSB * 25;
		// CAL = 0.00512  / (Current_LSB * R_Shuntnumber)
		// シャント電圧 許容値 0.08192V / shunt
		double shuntRegister = getConfig().getDouble(KEY_SHUNT_REGISTER, DEFAULT_SHUNT_REGISTER);
		// The default 2 ohm gives 5120 / 2 = 2560 = 0x0A00; only the low 16 bits are written, so
		// shunts below about 0.078 ohm give values that do not fit.
		regVal = (int)(0.00512 * 1000000 / shuntRegister);
		buffer = new byte[] {INA226_REG_CALIBRATION, (byte)((regVal >> 8) & 0x00ff), (byte)(regVal & 0x00ff)};
		I2cUtils.write(i2cDevice, 2, buffer, 0, buffer.length);
	}

	/**
	 * データ収集定期処理
	 */
	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		if (SysRuntime.isDevelopmentMode()) {
			vPort.setValue(Math.random() * 10);
			aPort.setValue(Math.random() * 10);
			// Power is computed from the two random values so that the three ports stay
			// consistent.
			wPort.setValue(vPort.getValue().doubleValue() * aPort.getValue().doubleValue());
			return;
		}
		// One 2-byte buffer is reused for all three reads.
		byte []data = new byte[2];
		// 電圧を読み取る
		I2cUtils.write(i2cDevice, 2, INA226_REG_BUS_VOLTAGE);
		// ２バイトの値を読み取る
		int len = I2cUtils.read(i2cDevice, 100, data, 0, data.length);
		if (len >= 2) {
			// Unsigned big-endian: 0x2580 = 9600 counts × 1.25 mV = 12.0 V.
			double val = (data[0] & 0xff) * 256 + (data[1] & 0xff);
			double volt = val * 1.25 / 1000;	// LSB = 1.25mV
			vPort.setValue(volt);
		}

		// 電流を読み取る
		I2cUtils.write(i2cDevice, 2, INA226_REG_CURRENT);
		// ２バイトの値を読み取る
		len = I2cUtils.read(i2cDevice, 100, data, 0, data.length);
	    if (len >= 2) {
			// ByteBuffer reads big-endian by default, so 0xFF 0x38 becomes -200 and is stored as
			// -0.2.
			double current = ByteBuffer.wrap(data).asShortBuffer().get();	// バイトを符号付きのshortとして取得
	        aPort.setValue(current / 1000);	// 1000で割る(mA -> A)
	    }

		// 電力を読み取る
		I2cUtils.write(i2cDevice, 2, INA226_REG_POWER);
		// ２バイトの値を読み取る
		len = I2cUtils.read(i2cDevice, 100, data, 0, data.length);
		if (len >= 2) {
			double val = (data[0] & 0xff) * 256 + (data[1] & 0xff);
			// For example, 0x0064 = 100 counts gives 2.5.
			double power = val * 25 / 1000;	// LSB = 25mW (Current_LSB * 25)
			wPort.setValue(power);
		}
	}

	@Override
	public void onReadError(Exception e) {
		// Clears every port, including any value already set earlier in a partly completed cycle.
		for (IDataPort port: getDataPorts()) {
			port.setValue(null);
		}
	}
}
