/*
 * Reads up to four channels of an MCP342x converter over I2C and publishes each one on a data port
 * from AI1 to AI4. The constructor makes all four ports and sets default settings. onInit folds
 * resolution and gain into one command byte, works out the volts-per-count coefficient and
 * registers only the first AdcChannel ports. On each onReadProcess the ports are walked in order
 * and each one calls readChannel. readChannel writes the command with that channel's bits, polls
 * until the ready bit clears or 500 ms pass, and returns the sign-extended count. A count is
 * stored times the coefficient, and a timeout stores null.
 */
package jp.co.eldalio.pi.device.adc;

import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.i2c.I2C;

import java.nio.ByteBuffer;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.pi.device.IAdcDevice;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MCP3422/3424などのデジタルADCで出力されたアナログ値を読み込むデバイスです。
 * デバイス設定値の I2cAddress で接続されているデバイスからアナログ値を読み込みます。
 */
public class Mcp342xDevice extends I2cDeviceBase implements IAdcDevice {
	public static final String MODEL_MCP3422 = "MCP3422";
	public static final String MODEL_MCP3423 = "MCP3423";
	public static final String MODEL_MCP3424 = "MCP3424";

	//* MCP3424 */
	final static byte MCP3424_ADDRESS = 0x69;
 
	final static byte MCP342X_GAIN_FIELD = 0x03;
	final static byte MCP342X_GAIN_X1 = 0;
	final static byte MCP342X_GAIN_X2 = 1;
	final static byte MCP342X_GAIN_X4 = 2;
	final static byte MCP342X_GAIN_X8 = 3;
 
	final static byte MCP342X_RES_FIELD = 0x0c;
	final static int MCP342X_RES_SHIFT = 2;
	final static byte MCP342X_12_BIT = 0x00;
	final static byte MCP342X_14_BIT = 0x04;
	final static byte MCP342X_16_BIT = 0x08;
	final static byte MCP342X_18_BIT = 0x0c;
 
	final static byte MCP342X_CONTINUOUS = 0x10;
	final static byte MCP342X_CHAN_FIELD = 0x60;
	final static byte MCP342X_CHANNEL_1 = 0x00;  // so CHANNEL_1 is default
	final static byte MCP342X_CHANNEL_2 = 0x20;
	final static byte MCP342X_CHANNEL_3 = 0x40;
	final static byte MCP342X_CHANNEL_4 = 0x60;
 
	final static byte MCP342X_START = (byte) 0x80;  // write: start a conversion
	final static byte MCP342X_BUSY = (byte) 0x80;   // read: output not ready
	
	/** アンプゲイン倍率。設定値は、1, 2, 4, 8 のいずれかの整数値で指定します。既定値は 1倍。 */
	public static final String KEY_ADC_GAIN = "AdcGain";
	private static final int DEFAULT_RESOLUTION = 18;
	
	public static final Double DEFAULT_VOLT_MAX = 2.048;
	
	/** 標準測定間隔（秒） */
	public static final int DEFAULT_SENSE_INTERVAL = 10;
	
	/** 変換係数 */
	private double convCoeff = 1.0;

	/**
	 * Channel-select bits indexed by zero-based channel; they equal the CHANNEL_1 to CHANNEL_4
	 * constants.
	 */
	private static final byte[] CHANNELS = new byte[] { 0x0, 0x20, 0x40, 0x60 };
	private static Log LOGGER = LogFactory.getLog(Mcp342xDevice.class);

	/** IDataPortオブジェクト（チャンネル毎） */
	private DataPortImpl[] dataPorts = new DataPortImpl[CHANNELS.length];

	/** 既定値は4 */
	private int channel;
	private int resolution;
	private int gain;
	/**
	 * Four-byte reply reused by every readChannel call; the fourth byte is treated as the status
	 * byte that carries the ready and resolution bits.
	 */
	private byte[] buffer = new byte[4];

	/**
	 * Holds the start, resolution and gain bits built in onInit; the channel bits are ORed in on
	 * each read.
	 */
	private int command;
	
	private long preheatTime = 0;
	
	/** プリヒート信号反転 */
	private boolean preheatInverse;
	
	/** プリヒート用ピン */
	private DigitalOutput preheatPin;

	/**
	 * デバイスを作成します。
	 * @param deviceId デバイスID
	 */
	public Mcp342xDevice(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Mcp342xDevice.class.getSimpleName());
		config.setString("I2cAddress", "6A"); // hexadecimal
		config.setInt("SenseInterval", 10);
		config.setInt(KEY_ADC_GAIN, 1);
		config.setInt("AdcResolution", DEFAULT_RESOLUTION);
		config.setString("AdcValueType", "VOLT");
		
		// All four ports exist from construction, but onInit registers only as many as AdcChannel
		// asks for.
		for (int i = 0; i < CHANNELS.length; i++) {
			DataPortImpl dport = new DataPortImpl("AI" + (i + 1), 0, "V");
			this.dataPorts[i] = dport;
		}
	}
	
	@Override
	protected void onInit() throws Exception {
		super.onInit();
		MapParams config = getConfig();
		// AdcChannel is a count of ports, not a channel number. The default 4 reads every channel
		// and 2 reads only AI1 and AI2. A value above 4 overruns the four-element port array.
		this.channel = config.getInt("AdcChannel", CHANNELS.length);
		this.resolution = config.getInt("AdcResolution", DEFAULT_RESOLUTION);
		this.gain = config.getInt(KEY_ADC_GAIN, 1);
		this.preheatTime = config.getInt("PreheatTime", 0) * 1000L;
		this.preheatInverse = config.getBoolean("PreheatInverse", false);
		
		byte res = MCP342X_12_BIT;
		switch (this.resolution) {
		case 12: 
			res = MCP342X_12_BIT;
			break;
		case 14:
			res = MCP342X_14_BIT;
			break;
		case 16:
			res = MCP342X_16_BIT;
			break;
		case 18:
			res = MCP342X_18_BIT;
			break;
		// Any unsupported resolution selects the 18-bit setting.
		default:
			res = MCP342X_18_BIT;
			break;
		}
		byte gn = MCP342X_GAIN_X1;
		switch (this.gain) {
		case 1:
			gn = MCP342X_GAIN_X1;
			break;
		case 2:
			gn = MCP342X_GAIN_X2;
			break;
		case 4:
			gn = MCP342X_GAIN_X4;
			break;
		case 8:
			gn = MCP342X_GAIN_X8;
			break;
		// Any unsupported gain programs the x1 bits.
		default:
			gn = MCP342X_GAIN_X1;
			break;
		}
		
		// For 18 bits at gain 1 this gives 0x80 | 0x0C | 0 = 0x8C. The continuous bit 0x10 stays
		// clear, so every write starts one conversion.
		this.command = MCP342X_START | res | gn;
		
		boolean volt = "VOLT".equals(config.getString("AdcValueType"));

		// One bit of each count is the sign, hence 2^(resolution-1). At 18 bits and gain 1, 2.048
		// / 131072 ≈ 0.0000156 V per count; 16 bits at gain 2 gives 2.048 / 32768 / 2 ≈ 0.0000313.
		// Without VOLT the coefficient stays 1.0 and ports carry raw counts.
		if(volt) {
			// ADC変換係数の取得
			double maxVolt = config.getDouble("AdcVoltMax", DEFAULT_VOLT_MAX);
			// 最大値に対する電圧値の割合を計算する。
			this.convCoeff = maxVolt / Math.pow(2, this.resolution - 1) / this.gain;
		}
		
		// IDataPorts作成
		for (int i = 0; i < channel; i++) {
			if(volt) {
				dataPorts[i].setType(16388);
			} else {
				dataPorts[i].setType(16386);
			}
			// Ports are registered in channel order; onReadProcess pairs ports with channels by
			// walking getDataPorts with a counter.
			addPort(dataPorts[i]);
		}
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
	public void onReadProcess(I2C i2cDevice) throws Exception {
		// プリヒートがあればONにする
		if(this.preheatPin != null && this.preheatTime > 0) {
			if(this.preheatInverse) {
				this.preheatPin.low();
			} else {
				this.preheatPin.high();
			}
			Thread.sleep(this.preheatTime);
		}
		// 実データを取得
		int ch = 0;
		// ch advances once per port, so the channels are read from index 0 upward. A read that
		// times out leaves only that port null, and the loop goes on to the next channel.
		for(IDataPort port : getDataPorts()) {
			if(SysRuntime.isDevelopmentMode()) {
				// 開発モードのときはランダム値を設定する。
				port.setValue(this.convCoeff * Math.random() * 100000);
			} else {
				Integer aval = readChannel(i2cDevice, ch++);
				if(aval != null) {
					port.setValue(this.convCoeff * aval);
				} else {
					port.setValue(null);
				}
			}
		}
		// プリヒートがあればOFFにする
		if(this.preheatPin != null) {
			if(this.preheatInverse) {
				this.preheatPin.high();
			} else {
				this.preheatPin.low();
			}
		}

	}


	@Override
	public void onReadError(Exception e) {
		// 接続異常のときはnullを設定する。
		for(IDataPort port : getDataPorts()) {
			port.setValue(null);
		}
	}

	private Integer readChannel(I2C i2cDevice, int ch) throws Exception {
		if (SysRuntime.isDevelopmentMode()) {
			return (int)(Math.random() * 1000);
		}
		// Adds the channel bits: command 0x8C on channel index 2 gives 0x8C | 0x40 = 0xCC.
		byte chCmd = (byte) (this.command | CHANNELS[ch]);
		LOGGER.debug("I2C write = [" + BytesUtils.toHexString(new byte[] { chCmd }) + "]");
		I2cUtils.write(i2cDevice, 2, chCmd);
		long start = System.currentTimeMillis();
		byte[] data = new byte[4];
		do {
			// Each poll reads four bytes. A short read ends the whole read with DeviceException
			// rather than retrying.
			int len = I2cUtils.read(i2cDevice, 100, buffer, 0, buffer.length);
			if (len != buffer.length) {
				throw new DeviceException("I2C read failed. length=" + len);
			}
			for (int i = 0; i < 3; i++) {
				data[i + 1] = buffer[i];
			}
			// data is assembled as a big-endian 32-bit int, and its first byte is 0xFF or 0x00
			// copied from the sign bit of the first reply byte.
			data[0] = (byte) (((data[1] & 0x80) != 0) ? 0xff : 0x00);
			// 18ビット以外はデータが2バイトなので右詰めにして符号拡張する
			if ((buffer[3] & (byte) 0x0c) != (byte) 0x0c) {
				// Below 18 bits the third reply byte is status rather than data, so the bytes move
				// one place right and the sign fills two bytes. At 16 bits a reply starting FF 38
				// becomes FF FF FF 38 = -200; at 18 bits a reply 01 00 00 becomes 00 01 00 00 =
				// 65536.
				data[3] = data[2];
				data[2] = data[1];
				data[1] = data[0];
			}
			if ((buffer[3] & (byte) 0x80) == 0) {
				// 変換完了（RDYビットが0）のときのみ値を返す
				LOGGER.debug("data bytes (32bit) = [" + BytesUtils.toHexString(data) + "]");
				// ByteBuffer reads big-endian by default, so data[0] is the most significant byte.
				int analogValue = ByteBuffer.wrap(data).asIntBuffer().get();
				LOGGER.debug(String.format("ADC[%d] = %d", ch, analogValue));
				return analogValue;
			}
		} while ((System.currentTimeMillis() - start) < 500);
		// Reached when the ready bit has not cleared within 500 ms; the caller then stores null
		// for this channel.
		return null;
	}
}
