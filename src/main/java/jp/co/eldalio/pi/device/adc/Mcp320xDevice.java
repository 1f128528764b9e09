/*
 * Reads one channel of an MCP3204/MCP3208 analog-to-digital converter over SPI and publishes the
 * result on a single data port named AI1. The constructor fills default settings and registers the
 * port. onInit copies the channel and resolution out of the settings, and onStart turns them into
 * the conversion coefficient and the three-byte request held in send, so onStart must run after
 * onInit and before any read. Each onReadProcess sends that request, rebuilds the 12-bit count
 * from the reply and stores the count times the coefficient. A read error stores null instead.
 */
package jp.co.eldalio.pi.device.adc;

import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.spi.Spi;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IAdcDevice;
import jp.co.eldalio.pi.device.SpiDeviceBase;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCP3208、MCP3204のアナログ入力データを読み込むデバイス。
 */
public class Mcp320xDevice extends SpiDeviceBase implements IAdcDevice {
	public static final String MODEL_MCP3204= "MCP3204";
	public static final String MODEL_MCP3208 = "MCP3208";
	
	public static final String INPUT_MODE_SINGLE = "SINGLE";
	public static final String INPUT_MODE_DIFF = "DIFF";
	
	/** 入力モード。設定値は{@link #INPUT_MODE_SINGLE}、{@link #INPUT_MODE_DIFF} のいずれか。 */
	public static final String KEY_ADC_INPUT_MODE = "AdcInputMode";
 
	private static final int DEFAULT_RESOLUTION = 12;
	
	public static final Double DEFAULT_VOLT_MAX = 3.3;
	
	/** SGE入力設定 */
	private static final byte MODE_SINGLE_BITS = 0x6;
	/** DIFF入力設定 */
	private static final byte MODE_DIFF_BITS = 0x4;
	
	/** AD変換解像度（ビット） */
	private int resolution;
	
	/** プリヒート時間（msec） */
	private long preheatTime = 0;
	/** プリヒート信号反転 */
	private boolean preheatInverse;
	
	/** 変換係数 */
	private double convCoeff = 1.0;
	
	private int channel;
	
	private byte[] send = new byte[3];
	
	/** 変換値を出力するポート */
	private DataPortImpl port = new DataPortImpl("AI1", 0, "V");
	
	/** プリヒート用ピン */
	private DigitalOutput preheatPin;
	
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * デバイスを作成します。
	 * @param deviceId デバイスID
	 */
	public Mcp320xDevice(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Mcp320xDevice.class.getSimpleName());
		config.setInt("SenseInterval", 10);
		config.setInt("AdcResolution", DEFAULT_RESOLUTION);
		config.setString(KEY_ADC_INPUT_MODE, INPUT_MODE_SINGLE);
		addPort(port);
	}
	
	@Override
	protected void onInit() throws Exception {
		super.onInit();
		MapParams config = getConfig();
		// 設定情報を読み込む
		this.channel = config.getInt("AdcChannel", 0);
		// PreheatTime is given in seconds and kept in milliseconds, so a setting of 5 becomes
		// 5000.
		this.preheatTime = config.getInt("PreheatTime", 0) * 1000L;
		this.preheatInverse = config.getBoolean("PreheatInverse", false);
		// No fallback is passed here, but the constructor stores 12 under this key, so a value is
		// present unless the settings replace it.
		this.resolution = config.getInt("AdcResolution");
	}

	
	@Override
	protected void onStart() throws Exception {
		EldalioPiNode node = (EldalioPiNode) getNode();
		
		// プリヒート用ピンの取得
		String preheatPinName = getConfig().getString("PreheatPin");
		if(this.preheatTime > 0 && preheatPinName != null && !preheatPinName.isEmpty()) {
			if (!SysRuntime.isDevelopmentMode()) {
				if(this.preheatInverse) {
				} else {
				}
			}
		}

		// ADC変換係数の取得
		MapParams config = getConfig();
		if("VOLT".equals(config.getString("AdcValueType"))) {
			double maxVolt = config.getDouble("AdcVoltMax", DEFAULT_VOLT_MAX);
			// 最大値に対する電圧値の割合を計算する。
			this.convCoeff = maxVolt / Math.pow(2, this.resolution);
			port.setType(16388);
		} else {
			port.setType(16386);
		}
		
		// SPIデータを生成する
		if(INPUT_MODE_SINGLE.equals(config.getString(KEY_ADC_INPUT_MODE, INPUT_MODE_SINGLE))) {
			// The first byte carries the start and single/differential bits and, in its lowest
			// bit, bit 2 of the channel; the shift binds before the OR. For channel 5 (binary 101)
			// in single mode this gives 0x06 | 1 = 0x07.
			send[0] = (byte) (MODE_SINGLE_BITS | (this.channel & 0x04) >> 2);;
		} else {
			send[0] = (byte) (MODE_DIFF_BITS | (this.channel & 0x04) >> 2);;
		}
		// The two low channel bits go to the top of the second byte, so channel 5 gives (5 & 3) <<
		// 6 = 0x40. The third byte is zero and only clocks out the rest of the result.
		send[1] = (byte) (0x00 | (this.channel & 0x3) << 6);
		send[2] = 0;
			
		super.onStart();
	}

	@Override
	protected void onStop() throws Exception {
		super.onStop();
		if (preheatPin != null) {
			preheatPin = null;
		}
	}
	
	@Override
	public void onReadProcess(Spi spiDevice) throws Exception {
		// プリヒートがあればONにする
		if(this.preheatPin != null && this.preheatTime > 0) {
			if(this.preheatInverse) {
				this.preheatPin.low();
			} else {
				this.preheatPin.high();
			}
			Thread.sleep(this.preheatTime);
		}
		// In development mode no SPI transfer is made, and a random count from 0 to 99999 goes
		// through the same scaling.
		if (SysRuntime.isDevelopmentMode()) {
			setAnalogValue((int) (Math.random() * 100000));
			return;
		}
		logger.debug("SPI write = [" + BytesUtils.toHexString(send) + "]");
		// The reply buffer is as long as the request because SPI shifts in one byte for every byte
		// it sends out.
		byte[] recv = new byte[send.length];
		spiDevice.transfer(send, 0, recv, 0, send.length);
		// The count is taken from the low nibble of the second byte and all of the third. Second
		// and third bytes of 0x0A 0x3C give (0x0A << 8) | 0x3C = 0xA3C = 2620. The 0xff mask stops
		// sign extension of third bytes above 0x7F.
		logger.debug("SPI read = [" + BytesUtils.toHexString(recv) + "]");
		// 2バイト目の下位4ビットと3バイト目が12ビットの変換値
		setAnalogValue(((recv[1] & 0x0f) << 8) | (recv[2] & 0xff));
	}
	
	@Override
	public void onReadError(Exception e) {
		// 接続異常のときはnullを設定する。
		port.setValue(null);
	}
	
	/**
	 * Multiplies by the coefficient chosen in onStart, so values are volts when AdcValueType is
	 * VOLT and raw counts otherwise. Development mode uses this path too.
	 */
	void setAnalogValue(Integer data) {
		port.setValue(this.convCoeff * data);
	}
}
