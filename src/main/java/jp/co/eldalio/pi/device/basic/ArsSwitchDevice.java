package jp.co.eldalio.pi.device.basic;

import com.pi4j.io.i2c.I2C;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.I2cDeviceBase;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exposes up to 8 switches read from a 16-pin I2C port expander, each switch using two pins. Pin
 * changes are signalled through a port on another device, set by KEY_INTERRUPT_PORT.
 */
public class ArsSwitchDevice extends I2cDeviceBase implements IDataPortListener {
	public static final String KEY_SWITCH_TYPE = "SwitchType-";
	public static final String KEY_INTERRUPT_PORT = "InterruptPort";

	/**
	 * Register Address: Direction Register Contains the direction settings for
	 * the IO pins.
	 */
	public static final int REGISTER_IODIR = 0x00;

	/**
	 * Register Address: Interrupt-Onchange Pin.
	 */
	private static final int REGISTER_GPINTEN = 0x04;

	/**
	 * Register Address: Interrupt Compare Value Register contains the
	 * comparison values for the interrupt-on-change feature.
	 */
	private static final int REGISTER_DEFVAL = 0x06;

	/**
	 * Register Address: Interrupt Control Register controls how the associated
	 * pin value is compared for the interrupt-on-change feature.
	 */
	private static final int REGISTER_INTCON = 0x08;

	/**
	 * Register Address: Configuration Register has the same format as IOCON.
	 */
	private static final int REGISTER_IOCON = 0x0a;

	/**
	 * Register Address: Pull-up Resistor Register configures the internal
	 * Pull-up resistors for the IO pins.
	 */
	private static final int REGISTER_GPPU = 0x0c;

	/**
	 * Register Address: Interrupt Register reflects the interrupt condition on
	 * the port pins of any pin that is enabled for interrupts via the GPINTEN
	 * register.
	 */
	private static final int REGISTER_INTCAP = 0x10;

	/**
	 * Register Address: Port Register reflects the value on the port pins.
	 */
	private static final int REGISTER_GPIO = 0x12;

	/**
	 * すべてHIGH
	 */
	private static final int ALL_HIGH = 0xffff;

	/**
	 * すべてLOW
	 */
	private static final int ALL_LOW = 0x0;

	/**
	 * スイッチ数
	 */
	private static final int SWITCH_NUM = 8;

	/**
	 * 電灯タイプ
	 */
	private static final String TYPE_ON_OFF = "ON_OFF";

	/**
	 * 開閉タイプ
	 */
	private static final String TYPE_OPEN_CLOSE = "OPEN_CLOSE";

	/**
	 * ４区画タイプ
	 */
	private static final String TYPE_INTERLOCK = "INTERLOCK";

	private static final Log LOGGER = LogFactory.getLog(ArsSwitchDevice.class);

	/**
	 * 直列型、INTA/INTBバンク入替あり
	 */
	public static final byte IOCON_SETTING = 0b01000010;

	private IDataPort interruptPort;

	private Map<String, Collection<IDataPortListener>> portListeners = new HashMap<String, Collection<IDataPortListener>>();

	/**
	 * Creates a new instance.
	 */
	public ArsSwitchDevice(Long deviceId) {
		super(deviceId);
		// Default I2C address; a value already stored in the config may replace it.
		getConfig().setString("I2cAddress", "27");
		getConfig().setInt("SenseInterval", 0);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		// In development mode no registers are written, but the switch ports below are still
		// created.
		if (!SysRuntime.isDevelopmentMode()) {
			var i2cDevice = getI2CDevice();
			// configの設定
			i2cDevice.writeRegister(REGISTER_IOCON, IOCON_SETTING);
			// I/Oピンを入力に
			i2cDevice.writeRegisterWord(REGISTER_IODIR, ALL_HIGH);
			// 全てプルアップ
			i2cDevice.writeRegisterWord(REGISTER_GPPU, ALL_HIGH);
			// 全てのピンで変化割込を有効化
			i2cDevice.writeRegisterWord(REGISTER_GPINTEN, ALL_HIGH);
			// INTCONは全てLOW
			i2cDevice.writeRegisterWord(REGISTER_INTCON, ALL_LOW);
		}
		var config = getConfig();
		for (int i = 1; i <= SWITCH_NUM; i++) {
			// An unset type counts as ON_OFF. A blank type gives the switch no ports, and an
			// unknown type likewise creates none.
			var stype = config.getString(KEY_SWITCH_TYPE + i, TYPE_ON_OFF);
			if (!stype.isBlank()) {
				switch (stype) {
				case TYPE_OPEN_CLOSE:
					setPort(i, "OPEN");
					setPort(i, "CLOSE");
					break;
				case TYPE_INTERLOCK:
					setPort(i, "INTERLOCK");
					break;
				case TYPE_ON_OFF:
					// ON_OFFの場合、インターロックを含む
					setPort(i, "INTERLOCK");
					// ON_OFF creates the INTERLOCK port as well, which updateSwitchState drives
					// from either pin.
					setPort(i, "ON_OFF");
					break;
				default:
					break;
				}
			}
		}
		// The listeners saved in onStop are reattached only once, by setPort above, and are then
		// dropped.
		portListeners.clear();
	}

	/**
	 * スイッチ用のポートを初期化
	 * 
	 * @param no
	 * @param portName
	 */
	private void setPort(int no, String portName) {
		portName = "SW" + no + "-" + portName;
		// An existing port with the same name is kept as it is, so a repeated name is not added
		// twice.
		if (getPort(portName) == null) {
			// This is the same type value that onStart requires, by any shared bit, on the
			// interrupt port.
			var port = new DataPortImpl(portName, 0x4001);
			addPort(port);
			// ポート登録待ちのリスナも付与
			var listeners = portListeners.get(portName);
			if (listeners != null && !listeners.isEmpty()) {
				port.addListener(listeners.toArray(new IDataPortListener[0]));
			}
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();
		// 割込ピンを決定
		var intPort = getConfig().getString(KEY_INTERRUPT_PORT);
		// The expected format is "<deviceId>.<portName>". A missing or leading '.' is ignored, and
		// a non-numeric ID throws NumberFormatException out of onStart.
		if (intPort != null) {
			int split = intPort.indexOf('.');
			if (split > 0) {
				var dev = ((EldalioPiNode) getNode()).getDevice(Long.parseLong(intPort.substring(0, split)));
				if (dev != null) {
					var port = dev.getPort(intPort.substring(split + 1));
					if (port != null && (port.getType() & 0x4001) != 0) {
						interruptPort = port;
						port.addListener(this);
						LOGGER.debug("interrupt_port=" + port.getPortId());
					}
				}
			}
		}
		// 初期状態を取得
		var buffer = new byte[2];
		// Reads the current pin levels so the ports are set before the first interrupt; buffer[0]
		// is the low byte.
		if (getI2CDevice().readRegister(REGISTER_GPIO, buffer) > 0) {
			updateSwitchState(buffer[0], buffer[1]);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (interruptPort != null) {
			interruptPort.removeListener(this);
		}
		// リスナの復帰のため退避
		for (var port : getDataPorts()) {
			// Saves each port's listeners under its port ID before clearPorts, so the next onInit
			// can reattach them.
			portListeners.put(port.getPortId(), port.getListeners());
		}
		clearPorts();
		super.onStop();
	}

	@Override
	public void onReadProcess(I2C i2cDevice) throws Exception {
		if (SysRuntime.isDevelopmentMode()) {
			return;
		}
	}

	@Override
	public void portDataUpdated(IDataPort port) {
		// 割込発生
		// INTCAPからポートの状態取得
		Number v = port.getValue();
		LOGGER.debug("interrupt=" + v);
		// Only an interrupt value of exactly 1 triggers a read of the captured pin state.
		if (v != null && v.intValue() == 1) {
			var buffer = new byte[2];
			if (getI2CDevice().readRegister(REGISTER_INTCAP, buffer) > 0) {
				updateSwitchState(buffer[0], buffer[1]);
			}
		}
	}

	/**
	 * Pins are active-low, so a 0 bit means ON. Switch i uses bits 2(i-1) and 2(i-1)+1; for
	 * example, switch 3 uses masks 0x10 and 0x20. With high=0x01 and low=0x80 the state is 0x0180.
	 */
	private void updateSwitchState(byte low, byte high) {
		// 0がON、1がOFFとなる
		int state = (high & 0xff) << 8 | (low & 0xff);
		LOGGER.debug("state=" + Integer.toBinaryString(state));
		// スイッチ状態を格納
		for (int i = 1; i <= SWITCH_NUM; i++) {
			// スイッチごとに偶数ビットと奇数ビットの2ビットを使用
			int mask1 = 0x1 << ((i - 1) * 2);
			int mask2 = 0x1 << ((i - 1) * 2 + 1);
			boolean isOn1 = ((state & mask1) == 0);
			boolean isOn2 = ((state & mask2) == 0);
			// スイッチタイプ別にポートを更新
			var stype = getConfig().getString(KEY_SWITCH_TYPE + i, TYPE_ON_OFF);
			// The type is read again on each update. If it no longer matches the ports made in
			// onInit, getPort returns null and updatePortValue skips that port.
			switch (stype) {
			case TYPE_OPEN_CLOSE:
				var portOpen = getPort("SW" + i + "-OPEN");
				updatePortValue(portOpen, isOn1);
				var portClose = getPort("SW" + i + "-CLOSE");
				updatePortValue(portClose, isOn2);
				break;
			case TYPE_INTERLOCK:
				var port = getPort("SW" + i + "-INTERLOCK");
				// INTERLOCK follows only the second pin of the pair.
				updatePortValue(port, isOn2);
				break;
			case TYPE_ON_OFF:
				var portItl = getPort("SW" + i + "-INTERLOCK");
				// The interlock reads ON if either pin is low, while ON_OFF follows only the first
				// pin.
				updatePortValue(portItl, isOn1 || isOn2);
				port = getPort("SW" + i + "-ON_OFF");
				updatePortValue(port, isOn1);
				break;
			default:
				break;
			}
		}
	}

	private static void updatePortValue(IDataPort port, boolean isOn) {
		if (port != null) {
			// The value is written only when it is unset or differs, so repeated reads of the same
			// state cause no update.
			if (port.getValue() == null || port.getValue().intValue() != (isOn ? 1 : 0)) {
				port.setValue(isOn ? 1 : 0);
			}
		}
	}
}
