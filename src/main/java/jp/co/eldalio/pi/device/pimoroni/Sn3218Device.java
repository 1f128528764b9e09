/*
 * Drives an 18-channel LED PWM controller over I2C, where every operation is a single two-byte
 * write of a register and a value through I2cUtils. Initialisation resets the chip, re-enables its
 * output and enables all channels. Callers then set per-channel brightness with setPWM and call
 * update() to send the update command.
 */
package jp.co.eldalio.pi.device.pimoroni;

import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.I2cUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sn3218Device extends I2cDeviceBase {

	private static final byte SN3218_ADDR					= 0x54;
	private static final int SN3218_NUM_CHANNELS			= 18;
	private static final byte SN3218_CMD_ENABLE_OUTPUT 		= 0x00;
	private static final byte SN3218_CMD_SET_PWM_VALUES 	= 0x01;
	private static final byte SN3218_CMD_ENABLE_LEDS 		= 0x13;
	private static final byte SN3218_CMD_UPDATE 			= 0x16;
	private static final byte SN3218_CMD_RESET 				= 0x17;

	/**
	 * All 18 low bits set (0x3FFFF). The CH_ constants below are single-channel masks in the same
	 * layout, for use with enableLEDs.
	 */
	private static final int SN3218_CH_ALL = (1 << SN3218_NUM_CHANNELS) - 1;
	private static final int SN3218_CH_00 = 1 << 0;
	private static final int SN3218_CH_01 = 1 << 1;
	private static final int SN3218_CH_02 = 1 << 2;
	private static final int SN3218_CH_03 = 1 << 3;
	private static final int SN3218_CH_04 = 1 << 4;
	private static final int SN3218_CH_05 = 1 << 5;
	private static final int SN3218_CH_06 = 1 << 6;
	private static final int SN3218_CH_07 = 1 << 7;
	private static final int SN3218_CH_08 = 1 << 8;
	private static final int SN3218_CH_09 = 1 << 9;
	private static final int SN3218_CH_10 = 1 << 10;
	private static final int SN3218_CH_11 = 1 << 11;
	private static final int SN3218_CH_12 = 1 << 12;
	private static final int SN3218_CH_13 = 1 << 13;
	private static final int SN3218_CH_14 = 1 << 14;
	private static final int SN3218_CH_15 = 1 << 15;
	private static final int SN3218_CH_16 = 1 << 16;
	private static final int SN3218_CH_17 = 1 << 17;

	private static final byte[] COMMAND_UPDATE = new byte[] { SN3218_CMD_UPDATE, 0x00 };
	private static final byte[] COMMAND_RESET = new byte[] { SN3218_CMD_RESET, 0x00 };
	private static final byte[] COMMAND_ENABLE = new byte[] { SN3218_CMD_ENABLE_OUTPUT, 0x01 };
	private static final byte[] COMMAND_DISABLE = new byte[] { SN3218_CMD_ENABLE_OUTPUT, 0x00 };

	private static Log LOGGER = LogFactory.getLog(Sn3218Device.class);

	public Sn3218Device(Long deviceId) {
		super(deviceId);
		MapParams config = getConfig();
		config.setString("DeviceName", Sn3218Device.class.getSimpleName());
		config.setString("I2cAddress", "54");
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		reset();
		enableLEDs(SN3218_CH_ALL);
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
	}

	@Override
	protected void onStop() throws Exception {
		super.onStop();
	}

	public void update() throws Exception {
		I2cUtils.write(getI2CDevice(), 2, COMMAND_UPDATE);
	}

	/**
	 * Sends the reset command and then enables output, so the chip's output is left enabled after
	 * a reset.
	 */
	public void reset() throws Exception {
		I2cUtils.write(getI2CDevice(), 2, COMMAND_RESET);
		enable();
	}

	public void enable() throws Exception {
		I2cUtils.write(getI2CDevice(), 2, COMMAND_ENABLE);
	}

	public void disable() throws Exception {
		I2cUtils.write(getI2CDevice(), 2, COMMAND_DISABLE);
	}

	/**
	 * Splits the mask into three 6-bit groups written to 0x13, 0x14 and 0x15, and ignores bits
	 * above 17. For example, a mask with only bit 7 set writes 0, 0b000010 and 0.
	 */
	public void enableLEDs(int enableMask) throws Exception {
		// each enable register covers 6 channels
		I2cUtils.write(getI2CDevice(), 2,
				new byte[] { SN3218_CMD_ENABLE_LEDS, (byte) (enableMask & 0b111111) });
		I2cUtils.write(getI2CDevice(), 2,
				new byte[] { SN3218_CMD_ENABLE_LEDS + 1, (byte) ((enableMask >> 6) & 0b111111) });
		I2cUtils.write(getI2CDevice(), 2,
				new byte[] { SN3218_CMD_ENABLE_LEDS + 2, (byte) ((enableMask >> 12) & 0b111111) });
	}

	/**
	 * Channel ch maps to register 0x01 + ch, so channels 0 to 17 cover 0x01 to 0x12. Only the low
	 * byte of val is kept, so 300 is sent as 44. The value is only written here, and update()
	 * sends the update command afterwards.
	 */
	public void setPWM(int ch, int val) throws Exception {
		I2cUtils.write(getI2CDevice(), 2,
				new byte[] { (byte) (SN3218_CMD_SET_PWM_VALUES + ch), (byte) (val & 0xFF) });
	}
}
