/*
 * Drives a 20x4 character LCD over I2C, showing the date and node IP on the top two rows and one
 * configured component on the bottom two. onStart rebuilds the component id list from the JSON
 * config. Each onDisplay call then shows the next id in turn and hands all four lines to
 * displayStrings, which clears the screen and writes each line to its own row.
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
 * LCD20x4タイプ
 */
public class Lcd2004Device extends LcdDeviceBase {
	public static final String KEY_DISPLAY_COMPONENTS = "DisplayComponents";
	public static final int LINE_CHAR_LEN = 20;

	private List<Long> componentIds = new ArrayList<>();

	private static final Log LOGGER = LogFactory.getLog(Lcd2004Device.class);

	/**
	 * Index into componentIds of the component shown by the next display call.
	 */
	private int currentLine;

	/**
	 * The two spaces between date and time make this exactly 20 characters, one full row.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");

	private static final byte[] ROW_OFFSETS = { 0x00, 0x40, 0x14, 0x54 };

	/**
	 * Creates a new instance.
	 */
	public Lcd2004Device(Long deviceId) {
		super(deviceId);
		// デフォルトアドレス
		var config = getConfig();
		config.setString("I2cAddress", "3f");
		config.setString("DeviceName", "LCD(20x4)");
		config.setInt("SenseInterval", 5);
		config.setString(KEY_DISPLAY_COMPONENTS, "[]");
	}

	@Override
	protected void onInit() throws Exception {
		// In development mode the base onInit is not called and no command is sent.
		if (SysRuntime.isDevelopmentMode()) {
			return;
		}
		super.onInit();
		// 電源立ち上がり後の設定実行
		writeCmd((byte) 0b00111000);
		Thread.sleep(20);
		// CLEAR DISPLAY
		writeCmd((byte) 0b00000001);
		Thread.sleep(20);
		// RETURN HOME
		writeCmd((byte) 0b00000010);
		Thread.sleep(20);
		// ディスプレイON/OFFコントロール
		writeCmd((byte) 0b00001100);
		Thread.sleep(20);
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
		currentLine = 0;
		// Rebuilt on each start; an id that is not a decimal number makes Long.parseLong throw.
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
		// 現在日時を以下フォーマットで表示
		String line1 = dateFormat.format(new Date());
		// ノードのIP
		String line2 = "IP:  " + getNode().getIpAddress().getHostAddress().replace("/", "");
		// コンポーネントの値を表示
		String line3 = "";
		String line4 = "";
		// Unlike the 16x2 device, there is no separate date step in the rotation, so currentLine
		// indexes componentIds directly. Rows three and four stay empty when the list is empty or
		// the id has no component.
		if (!componentIds.isEmpty()) {
			var cmp = getNode().getComponent(componentIds.get(currentLine));
			if (cmp != null) {
				if (cmp instanceof SensorComponent) {
					// センサの場合、情報をセット
					var sensor = (SensorComponent) cmp;
					var ntype = sensor.getConfig().getString("CcmNodeType", "");
					line3 = sensor.getConfig().getString("CcmInfoName")
							+ (ntype.isEmpty() ? "" : "." + ntype);
					if (sensor instanceof ISwitcher) {
						// スイッチの場合はON/OFFを表示
						line4 = ((ISwitcher) cmp).isOn() ? "ON" : "OFF";
					} else if (sensor.getValue() != null) {
						if (sensor instanceof DirectionSensor) {
							line4 = ((DirectionSensor) cmp).getDirection().toString();
						} else {
							line4 = sensor.getCcmService().getCcm().getStringValue();
						}
					} else {
						line4 = "--";
					}
					// 単位をつける
					var unit = sensor.getConfig().getString("CcmUnit", "");
					if (!unit.isEmpty()) {
						line4 += unit;
					}
				} else if (cmp instanceof ActuatorComponent) {
					// アクチュエータの場合
					var actuator = (ActuatorComponent) cmp;
					var line = actuator.getConfig().getString("CcmLine", "");
					line3 = actuator.getConfig().getString("CcmInfoName")
							+ (line.isEmpty() ? "" : "." + line);
					if (cmp instanceof ISwitcher) {
						// スイッチの場合はON/OFFを表示
						line4 = ((ISwitcher) cmp).isOn() ? "ON" : "OFF";
					} else {
						// パーセントで表示
						line4 = actuator.getValue() != null ? cmp.getValue() + "%" : "--%";
					}
				}

				// 右寄せで部屋、区画、順序を付与
				String div = cmp.getConfig().getString("CcmRoom")
						+ "-" + cmp.getConfig().getString("CcmRegion")
						+ "-" + cmp.getConfig().getString("CcmOrder")
						+ " ";
				var space = new StringBuilder();
				// Right-aligns the value at column 20 after div; for example, div "1-2-3 " and
				// "ON" leave 12 spaces. A combined length over 20 adds no padding, and nothing is
				// cut.
				for (int i = 0; i < LINE_CHAR_LEN - (div.length() + line4.length()); i++) {
					space.append(' ');
				}
				line4 = div + space.toString() + line4;

			}
		}
		displayStrings(line1, line2, line3, line4);

		currentLine += 1;
		// The wrap uses >= because index 0 is already a component; with three ids the order is 0,
		// 1, 2, 0.
		if (currentLine >= componentIds.size()) {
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
		if (SysRuntime.isDevelopmentMode() || lines.length == 0) {
			return;
		}
		try {
			clearDisplay();
			// Each entry goes to the row of its index, and setCursor clamps entries past the
			// fourth onto the last row.
			for (int i = 0; i < lines.length; i++) {
				setCursor(i, 0);
				Thread.sleep(10);
				writeString(lines[i]);
			}
		} catch (Exception e) {
			// Failures are logged with the device id and name and are not rethrown.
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
		// 行が3を超える場合は最終行にする
		if (row > 3) {
			row = 3;
		}
		// For example, row 2 starts at 0x14, so row 2 and col 0 give 0x80 | 0x14 = 0x94.
		writeCmd((byte) (0x80 | (col + ROW_OFFSETS[row])));
	}

	protected void writeString(String line) throws Exception {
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
		// Every character uses the same control byte, since this panel has no model detection.
		i2c.write(new byte[] { (byte) 0b01000000, dat });
	}

}
