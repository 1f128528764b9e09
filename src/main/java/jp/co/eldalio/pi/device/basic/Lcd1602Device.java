/*
 * Drives a 16x2 character LCD over I2C, showing either the date and node IP or one configured
 * component's reading on each display call. onInit probes for one of two controller models by I2C
 * address and sends that model's setup commands. The detected model later picks the control byte
 * in writeData. onStart rebuilds the component id list from the JSON config, and onDisplay steps
 * through a rotation made of the date screen plus one screen per id. displayStrings clears the
 * panel, places the cursor on each row and writes the text byte by byte.
 */
package jp.co.eldalio.pi.device.basic;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.LcdDeviceBase;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.sensor.DirectionSensor;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LCD16x2タイプ
 */
public class Lcd1602Device extends LcdDeviceBase {
	public static final String KEY_POWER_VOLTAGE = "PowerVoltage";
	public static final String KEY_DISPLAY_COMPONENTS = "DisplayComponents";

	private static final String VOLT_5V = "5.0";
	private static final String VOLT_3V3 = "3.3";

	private static final int AQM1602 = 0;
	private static final int ACM1602 = 1;

	// 1行目の開始アドレス、2行目の開始アドレス
	private static final byte[] ROW_OFFSETS = { 0x00, 0x40 };

	/**
	 * Set by onInit from whichever probe succeeded, and read by writeData to pick the control
	 * byte, so it must be settled before any text is written.
	 */
	private int model = AQM1602;

	private List<Long> componentIds = new ArrayList<>();

	private static final Log LOGGER = LogFactory.getLog(Lcd1602Device.class);

	/**
	 * Rotation position: 0 is the date and IP screen, and k (1 up to the id count) shows
	 * componentIds[k - 1].
	 */
	private int currentLine;

	/**
	 * This pattern formats to exactly 16 characters, one full row.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	/**
	 * Creates a new instance.
	 */
	public Lcd1602Device(Long deviceId) {
		super(deviceId);
		var config = getConfig();
		config.setString("DeviceName", "LCD(16x2)");
		config.setInt("SenseInterval", 5);
		config.setString(KEY_DISPLAY_COMPONENTS, "[]");

	}

	@Override
	protected void onInit() throws Exception {
		// In development mode the base onInit is not called either, and no command is sent.
		if (SysRuntime.isDevelopmentMode()) {
			return;
		}
		// Any exception while opening address 3e or sending the first command switches to the
		// second model at address 50. If that attempt also throws, the exception leaves onInit,
		// and the address that worked stays in the config.
		try {
			// まずAQM1602の設定値で行う
			getConfig().setString("I2cAddress", "3e");
			super.onInit();
			Thread.sleep(15);
			// 電源立ち上がり後の設定実行
			writeCmd((byte) 0b00111000);
			model = AQM1602;
		} catch (Exception e) {
			// ACM1602での設定で行う
			getConfig().setString("I2cAddress", "50");
			super.onInit();
			Thread.sleep(15);
			// 電源立ち上がり後の設定実行
			writeCmd((byte) 0b00111000);
			model = ACM1602;
		}

		if (model == ACM1602) {
			Thread.sleep(5);
			// CLEAR DISPLAY
			writeCmd((byte) 0b00000001);
			Thread.sleep(5);
			// ディスプレイON/OFFコントロール
			writeCmd((byte) 0b00001100);
			Thread.sleep(5);
			// エントリーモードセット 110
			writeCmd((byte) 0b00000110);
			Thread.sleep(5);
		} else {
			Thread.sleep(1);
			// ファンクションセット
			writeCmd((byte) 0b00111001);
			Thread.sleep(1);
			// 内部OSC周波数
			writeCmd((byte) 0b00010100);
			Thread.sleep(1);
			// コントラスト設定
			writeCmd((byte) 0b01110011);
			Thread.sleep(1);
			// パワー/アイコン/コントラスト セット
			if (getConfig().getString(KEY_POWER_VOLTAGE, VOLT_5V).equals(VOLT_3V3)) {
				writeCmd((byte) 0b01010110);
			} else {
				writeCmd((byte) 0b01010001);
			}
			Thread.sleep(1);
			// フォロワコントロール
			writeCmd((byte) 0b01101100);
			Thread.sleep(200);
			// 再びファンクションセット
			writeCmd((byte) 0b00111000);
			Thread.sleep(1);
			// ディスプレイON/OFFコントロール
			writeCmd((byte) 0b00001100);
			Thread.sleep(1);
			// CLEAR DISPLAY
			writeCmd((byte) 0b00000001);
			Thread.sleep(1);
			// エントリーモードセット 110
			writeCmd((byte) 0b00000110);
			Thread.sleep(1);
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
		currentLine = 0;
		// The rotation and the id list are rebuilt on every start, and an id that is not a decimal
		// number makes Long.parseLong throw, which fails the start.
		componentIds = new ArrayList<>();
		var config = getConfig();
		String[] displayCmpIds = new ObjectMapper().readValue(config.getString(KEY_DISPLAY_COMPONENTS, "[]"),
				String[].class);
		for (var cmpId : displayCmpIds) {
			componentIds.add(Long.parseLong(cmpId));
		}
	}

	@Override
	public void onDisplay() throws Exception {
		LOGGER.debug("clear");
		String line1 = "";
		String line2 = "";
		if (currentLine == 0) {
			// 現在日時を以下フォーマットで表示
			line1 = dateFormat.format(new Date());
			// ノードのIP
			line2 = getNode().getIpAddress().getHostAddress().replace("/", "");
		} else if (!componentIds.isEmpty()) {
			// コンポーネントの値を表示
			var cmp = getNode().getComponent(componentIds.get(currentLine - 1));
			// When the node has no component for the id, both lines stay empty and this step shows
			// a blank screen.
			if (cmp != null) {
				if (cmp instanceof SensorComponent) {
					// センサの場合、情報をセット
					var sensor = (SensorComponent) cmp;
					var ntype = sensor.getConfig().getString("CcmNodeType", "");
					line1 = sensor.getConfig().getString("CcmInfoName")
							+ (ntype.isEmpty() ? "" : "." + ntype);
					if (sensor instanceof ISwitcher) {
						// スイッチの場合はON/OFFを表示
						line2 = ((ISwitcher) cmp).isOn() ? "ON" : "OFF";
					} else if (sensor.getValue() != null) {
						if (sensor instanceof DirectionSensor) {
							line2 = ((DirectionSensor) cmp).getDirection().toString();
						} else {
							line2 = sensor.getCcmService().getCcm().getStringValue();
						}
					} else {
						line2 = "--";
					}
					// 単位をつける
					var unit = sensor.getConfig().getString("CcmUnit", "");
					if (!unit.isEmpty()) {
						line2 += unit;
					}
				} else if (cmp instanceof ActuatorComponent) {
					// アクチュエータの場合
					var actuator = (ActuatorComponent) cmp;
					var line = actuator.getConfig().getString("CcmLine", "");
					line1 = actuator.getConfig().getString("CcmInfoName")
							+ (line.isEmpty() ? "" : "." + line);
					if (cmp instanceof ISwitcher) {
						// スイッチの場合はON/OFFを表示
						line2 = ((ISwitcher) cmp).isOn() ? "ON" : "OFF";
					} else {
						// パーセントで表示
						line2 = actuator.getValue() != null ? cmp.getValue() + "%" : "--%";
					}
				}

				// 右寄せで部屋、区画、順序を付与
				String div = cmp.getConfig().getString("CcmRoom")
						+ "-" + cmp.getConfig().getString("CcmRegion")
						+ "-" + cmp.getConfig().getString("CcmOrder")
						+ " ";
				var space = new StringBuilder();
				// Pads so that div sits at the left and the value ends at column 16; for example,
				// div "1-2-3 " (6 chars) and "25.3C" (5 chars) get 5 spaces. When the combined
				// text is longer than 16, the loop adds nothing and nothing is trimmed.
				for (int i = 0; i < 16 - (div.length() + line2.length()); i++) {
					space.append(' ');
				}
				line2 = div + space.toString() + line2;

			}
		}
		displayStrings(line1, line2);

		// With two ids the screens go 0, 1, 2, then back to 0 because 3 exceeds the size; with no
		// ids the value stays 0.
		currentLine += 1;
		if (currentLine > componentIds.size()) {
			currentLine = 0;
		}
		setState(0);
	}

	/**
	 * LCDに文字列表示
	 * 
	 * @param lines
	 */
	@Override
	public void displayStrings(String... lines) {
		for (String line : lines) {
			LOGGER.debug("line=" + line);
		}
		// Lines are logged even in development mode, where nothing is sent; an empty array also
		// returns before the screen is cleared.
		if (SysRuntime.isDevelopmentMode() || lines == null || lines.length == 0) {
			return;
		}
		try {
			clearDisplay();
			Thread.sleep(10);
			setCursor(0, 0);
			writeString(lines[0]);
			Thread.sleep(10);
			// Only the first two entries reach this two-row panel, and any later entries are only
			// logged.
			if (lines.length > 1) {
				setCursor(1, 0);
				writeString(lines[1]);
			}

		} catch (Exception e) {
			// Write failures are logged with the device id and name and are not rethrown.
			LOGGER.warn("ID=" + getId() + ", name=" + getConfig().getString("DeviceName") + ", cause="
					+ e.getMessage());
		}

	}

	protected void clearDisplay() {
		// 画面クリア
		writeCmd((byte) 0b00000001);
	}

	/**
	 * コマンドを書き込む
	 * <p>
	 * コントロールバイト0x00に続けてコマンドを送信する。
	 * </p>
	 * 
	 * @param cmd
	 */
	protected void writeCmd(byte cmd) {
		var i2c = getI2CDevice();
		i2c.write(new byte[] { 0x00, cmd });
	}

	/**
	 * カーソル位置移動 (row行 col列)
	 *
	 * @param row
	 * @param col
	 * @throws IOException
	 */
	protected void setCursor(int row, int col) throws IOException {
		// 行が1を超える場合は最終行にする
		if (row > 1) {
			row = 1;
		}
		// The row offset plus the column forms the address, and 0x80 sets bit 7; for example, row
		// 1 and col 3 give 0x80 | 0x43 = 0xC3.
		writeCmd((byte) (0x80 | (col + ROW_OFFSETS[row])));
	}

	protected void writeString(String line) throws Exception {
		// Characters outside US-ASCII are encoded as '?', and each byte then goes out as its own
		// I2C write.
		var dats = line.getBytes("us-ascii");
		for (byte dat : dats) {
			writeData(dat);
		}
	}

	/**
	 * 1データ書込
	 * 
	 * @param dat
	 */
	protected void writeData(byte dat) {
		var i2c = getI2CDevice();
		// The control byte sent before each character depends on the model detected in onInit.
		if (model == ACM1602) {
			i2c.write(new byte[] { (byte) 0b10000000, dat });
		} else {
			i2c.write(new byte[] { (byte) 0b01000000, dat });
		}
	}

}
