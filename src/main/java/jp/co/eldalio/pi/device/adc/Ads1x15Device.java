/*
 * Reads up to four single-ended inputs of an ADS1x15 converter over I2C and stores each one on a
 * data port, as a voltage or as a raw count. The constructor writes defaults into the
 * configuration and creates one port per input, and onInit reads the channel count, resolution and
 * gain, computes the scale factor and registers the first AdcChannel ports. On each onReadProcess
 * cycle, readChannel writes a configuration word that starts one conversion, waits, then polls the
 * conversion register for up to 500 ms, and the count is multiplied by convCoeff. In development
 * mode random values replace the bus reads.
 */
package jp.co.eldalio.pi.device.adc;

import com.pi4j.io.i2c.I2C;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.device.IAdcDevice;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Ads1x15Device extends I2cDeviceBase implements IAdcDevice {
	private static final byte ADS1015_ADDRESS = 0x48;
	private static final int ADS1015_CONVERSIONDELAY = 1;
	private static final int ADS1115_CONVERSIONDELAY = 9;
	// Pointer Register
	private static final byte ADS1015_REG_POINTER_MASK = (byte)0x03;
	/**
	 * The pointer byte is sent first to choose which register the following write or read
	 * addresses.
	 */
	private static final byte ADS1015_REG_POINTER_CONVERT = (byte)0x00;
	private static final byte ADS1015_REG_POINTER_CONFIG = (byte)0x01;
	private static final byte ADS1015_REG_POINTER_LOWTHRESH = (byte)0x02;
	private static final byte ADS1015_REG_POINTER_HITHRESH = (byte)0x03;
	// Config Register
	private static final int ADS1015_REG_CONFIG_OS_MASK = 0x8000;
	private static final int ADS1015_REG_CONFIG_OS_SINGLE = 0x8000;
	private static final int ADS1015_REG_CONFIG_OS_BUSY = 0x0000;
	private static final int ADS1015_REG_CONFIG_OS_NOTBUSY = 0x8000;
	private static final int ADS1015_REG_CONFIG_MUX_MASK = 0x7000;
	private static final int ADS1015_REG_CONFIG_MUX_DIFF_0_1 = 0x0000;
	private static final int ADS1015_REG_CONFIG_MUX_DIFF_0_3 = 0x1000;
	private static final int ADS1015_REG_CONFIG_MUX_DIFF_1_3 = 0x2000;
	private static final int ADS1015_REG_CONFIG_MUX_DIFF_2_3 = 0x3000;
	private static final int ADS1015_REG_CONFIG_MUX_SINGLE_0 = 0x4000;
	private static final int ADS1015_REG_CONFIG_MUX_SINGLE_1 = 0x5000;
	private static final int ADS1015_REG_CONFIG_MUX_SINGLE_2 = 0x6000;
	private static final int ADS1015_REG_CONFIG_MUX_SINGLE_3 = 0x7000;
	private static final int ADS1015_REG_CONFIG_PGA_MASK = 0x0E00;
	private static final int ADS1015_REG_CONFIG_PGA_6_144V = 0x0000;
	private static final int ADS1015_REG_CONFIG_PGA_4_096V = 0x0200;
	private static final int ADS1015_REG_CONFIG_PGA_2_048V = 0x0400;
	private static final int ADS1015_REG_CONFIG_PGA_1_024V = 0x0600;
	private static final int ADS1015_REG_CONFIG_PGA_0_512V = 0x0800;
	private static final int ADS1015_REG_CONFIG_PGA_0_256V = 0x0A00;
	private static final int ADS1015_REG_CONFIG_MODE_MASK = 0x0100;
	private static final int ADS1015_REG_CONFIG_MODE_CONTIN = 0x0000;
	private static final int ADS1015_REG_CONFIG_MODE_SINGLE = 0x0100;
	private static final int ADS1015_REG_CONFIG_DR_MASK = 0x00E0;
	private static final int ADS1015_REG_CONFIG_DR_128SPS = 0x0000;
	private static final int ADS1015_REG_CONFIG_DR_250SPS = 0x0020;
	private static final int ADS1015_REG_CONFIG_DR_490SPS = 0x0040;
	private static final int ADS1015_REG_CONFIG_DR_920SPS = 0x0060;
	private static final int ADS1015_REG_CONFIG_DR_1600SPS = 0x0080;
	private static final int ADS1015_REG_CONFIG_DR_2400SPS = 0x00A0;
	private static final int ADS1015_REG_CONFIG_DR_3300SPS = 0x00C0;
	private static final int ADS1015_REG_CONFIG_CMODE_MASK = 0x0010;
	private static final int ADS1015_REG_CONFIG_CMODE_TRAD = 0x0000;
	private static final int ADS1015_REG_CONFIG_CMODE_WINDOW = 0x0010;
	private static final int ADS1015_REG_CONFIG_CPOL_MASK = 0x0008;
	private static final int ADS1015_REG_CONFIG_CPOL_ACTVLOW = 0x0000;
	private static final int ADS1015_REG_CONFIG_CPOL_ACTVHI = 0x0008;
	private static final int ADS1015_REG_CONFIG_CLAT_MASK = 0x0004;
	private static final int ADS1015_REG_CONFIG_CLAT_NONLAT = 0x0000;
	private static final int ADS1015_REG_CONFIG_CLAT_LATCH = 0x0004;
	private static final int ADS1015_REG_CONFIG_CQUE_MASK = 0x0003;
	private static final int ADS1015_REG_CONFIG_CQUE_1CONV = 0x0000;
	private static final int ADS1015_REG_CONFIG_CQUE_2CONV = 0x0001;
	private static final int ADS1015_REG_CONFIG_CQUE_4CONV = 0x0002;
	private static final int ADS1015_REG_CONFIG_CQUE_NONE  = 0x0003;

	/** ゲイン */
	public static final String KEY_ADC_GAIN = "AdcGain";
	/** 変換分解能 bit (12) */
	private static final int DEFAULT_RESOLUTION = 12;
	/** Maxレンジ電圧 v (4.096) */
	public static final Double DEFAULT_VOLT_MAX = 4.096;
	/** センス間隔 sec (10) */
	public static final int DEFAULT_SENSE_INTERVAL = 10;

	// ADCチャンネル
	private static final int [] CHANNELS = {
			ADS1015_REG_CONFIG_MUX_SINGLE_0,
			ADS1015_REG_CONFIG_MUX_SINGLE_1,
			ADS1015_REG_CONFIG_MUX_SINGLE_2,
			ADS1015_REG_CONFIG_MUX_SINGLE_3
	};
	/**
	 * Stays 1 unless AdcValueType is VOLT, so the ports then hold raw counts.
	 */
	private double convCoeff = 1;

	private static Log LOGGER = LogFactory.getLog(Mcp342xDevice.class);
	/**
	 * One port per mux entry, four in all, created up front even when fewer are registered.
	 */
	private DataPortImpl []dataPorts = new DataPortImpl[CHANNELS.length];

	/** ADC chennel */
	private int channel;
	/** ADCの分解能(bit) */
	private int resolution;
	/** ADCのゲイン */
	private int gain;
	/** コンバージョン最大待ち時間(ms) */
	private long conversionDelay;
	/**
	 * Right shift applied to the conversion word; onInit sets it to 4.
	 */
	private int bitShift;

	public Ads1x15Device(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Ads1x15Device.class.getSimpleName());
		config.setString("I2cAddress", "48");
		config.setInt("SenseInterval", DEFAULT_SENSE_INTERVAL);
		config.setInt("AdcResolution", DEFAULT_RESOLUTION);
		config.setString("AdcValueType", "VOLT");

		// データポート定義
		for (int i = 0; i < CHANNELS.length; i++) {
			// Ports are named AI1 to AI4, start at 0 and carry the unit V.
			DataPortImpl dport = new DataPortImpl("AI" + (i + 1), 0, "V");
	        dataPorts[i] = dport;
		}
	}

	/**
	 * 実行前初期化処理
	 */
	@Override
	protected void onInit() throws Exception {
		super.onInit();

		MapParams config = getConfig();

		// パラメータの取得
		channel = config.getInt("AdcChannel", CHANNELS.length);
		resolution = config.getInt("AdcResolution", DEFAULT_RESOLUTION);
		// pgaForGain maps 2, 4, 8 and 16 to their input ranges; any other value, including the
		// default 1, uses the 4.096 V range.
		gain = config.getInt(KEY_ADC_GAIN, 1);
		// The 9 ms wait is used whatever converter variant is attached.
		conversionDelay = ADS1115_CONVERSIONDELAY;
		// A shift of 4 keeps the upper 12 bits of the 16-bit result.
		bitShift = 4;
		boolean volt = ("VOLT".equals(config.getString("AdcValueType")));
		if (volt) {
			double maxVolt = config.getDouble("AdcVoltMax", DEFAULT_VOLT_MAX);
			// With the defaults, 4.096 / 2^11 / 1 = 0.002 V per count; at gain 2 it is 0.001.
			convCoeff = maxVolt / Math.pow(2, (resolution - 1)) / gain;
		}

		// データポート登録
		for (int i = 0; i < channel; i++) {
			if (volt) {
				dataPorts[i].setType(16388);
			} else {
				dataPorts[i].setType(16386);
			}
			// AdcChannel must be between 0 and 4, since dataPorts holds four entries.
			addPort(dataPorts[i]);
		}
	}

	/**
	 * データ収集定期処理
	 */
	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		// ch follows the order in which the ports were registered, so the first port reads mux
		// input 0.
		int ch = 0;
		for (IDataPort port: getDataPorts()) {
			if (SysRuntime.isDevelopmentMode()) {
				// A random number in [0, 100000) scaled by convCoeff, so up to about 200 with the
				// default 0.002.
				port.setValue(convCoeff * Math.random() * 100000.d);	// 0～100000
				continue;
			}
			Integer aval = readChannel(i2cDevice, ch++);
			LOGGER.debug("ad" + ch + "=" + aval + ", convCoeff=" + convCoeff);
			if (aval != null) {
				port.setValue(convCoeff * aval);
			} else {
				// null means no 2-byte read succeeded within the polling window.
				port.setValue(null);
			}
		}
	}

	@Override
	public void onReadError(Exception e) {
	}

	private Integer readChannel(I2C i2cDevice, int ch) throws Exception {
		// Single-shot, comparator disabled, 1600 SPS; for channel 0 at gain 1 the full word is 0x0100 |
		// 0x0003 | 0x0080 | 0x0200 | 0x4000 | 0x8000 = 0xC383.
		int config = ADS1015_REG_CONFIG_MODE_SINGLE
					| ADS1015_REG_CONFIG_CQUE_NONE
					| ADS1015_REG_CONFIG_CLAT_NONLAT
					| ADS1015_REG_CONFIG_CPOL_ACTVLOW
					| ADS1015_REG_CONFIG_DR_1600SPS;
		config |= pgaForGain(gain);
		config |= CHANNELS[ch];
		// Setting the OS bit asks the chip to start a single conversion.
		config |= ADS1015_REG_CONFIG_OS_SINGLE;

		// The pointer comes first, then the high and low bytes, so 0xC383 goes out as 0x01, 0xC3,
		// 0x83.
		I2cUtils.write(getI2CDevice(), 2, new byte[]{ADS1015_REG_POINTER_CONFIG, (byte)(config>>8), (byte)(config&0xff)});
		// Waits for the conversion time before the first read.
		Thread.sleep(conversionDelay);

		long start = System.currentTimeMillis();
		byte []data = new byte[2];
		// Retries on short reads until 500 ms have passed since polling began.
		do {
			// The pointer is sent again on each try so that the read comes from the conversion
			// register.
			I2cUtils.write(getI2CDevice(), 2, (byte)ADS1015_REG_POINTER_CONVERT);
			int len = I2cUtils.read(i2cDevice, 100, data, 0, data.length);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("size=%d, data=%s", len, BytesUtils.toHexString(data)));
			}
			if (len == 2) {
				// data[0] is a signed byte, so negative readings stay negative: 0xFF 0xF0 gives
				// -16 >> 4 = -1, and 0x7F 0xF0 gives 32752 >> 4 = 2047.
				int adv = ((data[0] << 8) | (data[1] & 0xff)) >> bitShift;
				return adv;
			}
		} while ((System.currentTimeMillis() - start) < 500);

		// Reached only after the 500 ms window passes without a 2-byte read.
		return null;
	}

	private static int pgaForGain(int gain) {
		switch (gain) {
		case 2: return ADS1015_REG_CONFIG_PGA_2_048V;
		case 4: return ADS1015_REG_CONFIG_PGA_1_024V;
		case 8: return ADS1015_REG_CONFIG_PGA_0_512V;
		case 16: return ADS1015_REG_CONFIG_PGA_0_256V;
		default: return ADS1015_REG_CONFIG_PGA_4_096V;
		}
	}
}
