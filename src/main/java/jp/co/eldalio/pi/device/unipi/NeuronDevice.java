/*
 * Drives a Modbus-connected Neuron I/O unit through data ports. onInit must run before onStart: it
 * picks the register provider for the configured model and creates or reuses one port per
 * register. Each port's type, debounce and count interval come from per-port config keys, and its
 * unit from the type bits. onStart opens a TCP or RTU provider and configures each register by its
 * port type; it also schedules interval counters for pulse inputs and registers this object as
 * listener on output ports. portDataUpdated then forwards later output changes, and onStop tears
 * everything down.
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "neuron")
public class NeuronDevice extends AbstractDevice implements IDataPortListener, ILicensee {

	/**
	 * Per-port config key prefixes; the port ID is appended, e.g. "Debounce-" followed by the ID.
	 */
	public static final String KEY_PORT_TYPE = "PortType-";
	public static final String KEY_DEBOUNCE = "Debounce-";
	public static final String KEY_COUNT_INTERVAL = "CountInterval-";

	public static final int TCP = 0;
	public static final int RTU = 1;

	public static final String KEY_NEURON_MODEL = "NeuronModel";
	public static final String KEY_MODBUS_IP_ADDRESS = "ModbusIpAddress";
	public static final String KEY_MODBUS_IP_PORT = "ModbusIpPort";
	public static final String KEY_MODBUS_RTU_DEVICE = "ModbusRtuDevice";
	public static final String KEY_MODBUS_RTU_ADDRESS = "ModbusRtuAddress";
	public static final String KEY_MODBUS_RTU_BAUD_RATE = "ModbusRtuBaudRate";

	private static final Log LOGGER = LogFactory.getLog(NeuronDevice.class);

	/**
	 * Turns a pulse port's running counter into a per-interval count written as the port value. A
	 * preCount of -1 means no baseline yet.
	 */
	private class DiffCounter implements Runnable {
		static final long MAX_COUNT = 0xFFFFFFFFL;

		private IDataPort port;
		private long preCount = -1L;

		DiffCounter(IDataPort port) {
			this.port = port;
			preCount = this.port.getCount();
		}

		@Override
		public void run() {
			long cnt = port.getCount();
			LOGGER.debug("counter=" + cnt);

			// Both counts must be non-negative; a negative current count is still stored as
			// preCount, so the following run writes nothing either.
			if( preCount >= 0 && cnt >= 0 ){
				// Example: preCount 0xFFFFFFF0 and cnt 5 give 5 + (0xFFFFFFFF - 0xFFFFFFF0) = 20.
				if( cnt < preCount ){
					// マックスに到達して0から再加算される場合
					port.setValue(cnt + (MAX_COUNT - preCount));
				}
				else {
					port.setValue(cnt - preCount);
				}
			}

			// Updated on every run, even when nothing was written, so each interval is measured
			// from the last sample.
			preCount = cnt;
		}
	}

	private NeuronModbusProviderBase neuronModbusProvider;
	private NeuronDeviceModel neuronDeviceModel;
	private NeuronRegisterProvider neuronRegisterProvider;

	/**
	 * One thread shared by all pulse counters. It is created in onInit, and onStop shuts it down
	 * and nulls it, so a restart needs onInit again before pulse ports can be scheduled.
	 */
	private ScheduledExecutorService diffCountExecutor;

	/**
	 * Defaults select the S103 model over Modbus TCP at localhost port 502; the RTU keys only take
	 * effect for models whose connection type is RTU.
	 */
	public NeuronDevice(Long deviceId) {
		super(deviceId);

		MapParams config = getConfig();
		config.setString(KEY_NEURON_MODEL, NeuronDeviceModel.S103.toString());
		config.setString(KEY_MODBUS_IP_ADDRESS, "localhost");
		config.setInt(KEY_MODBUS_IP_PORT, 502);
		config.setString(KEY_MODBUS_RTU_DEVICE, "/dev/ttyNS0");
		config.setInt(KEY_MODBUS_RTU_ADDRESS, 15);
		config.setInt(KEY_MODBUS_RTU_BAUD_RATE, 19200);
	}

	@Override
	protected void onInit() throws Exception {
		MapParams nconf = getConfig();
		// valueOf needs the exact enum name and throws IllegalArgumentException for any other
		// string, which aborts init.
		neuronDeviceModel = NeuronDeviceModel.valueOf(nconf.getString(KEY_NEURON_MODEL));

		switch( neuronDeviceModel ){
		case S103:
			neuronRegisterProvider = new NeuronRegisterProviderS103();
			break;
		case M103:
			neuronRegisterProvider = new NeuronRegisterProviderM103();
			break;
		case M203:
			neuronRegisterProvider = new NeuronRegisterProviderM203();
			break;
		case M303:
			neuronRegisterProvider = new NeuronRegisterProviderM303();
			break;
		case M403:
			neuronRegisterProvider = new NeuronRegisterProviderM403();
			break;
		case M503:
			neuronRegisterProvider = new NeuronRegisterProviderM503();
			break;
		case M523:
			neuronRegisterProvider = new NeuronRegisterProviderM523();
			break;
		case L203:
			neuronRegisterProvider = new NeuronRegisterProviderL203();
			break;
		case L303:
			neuronRegisterProvider = new NeuronRegisterProviderL303();
			break;
		case L403:
			neuronRegisterProvider = new NeuronRegisterProviderL403();
			break;
		case L503:
			neuronRegisterProvider = new NeuronRegisterProviderL503();
			break;
		case L513:
			neuronRegisterProvider = new NeuronRegisterProviderL513();
			break;
		case L523:
			neuronRegisterProvider = new NeuronRegisterProviderL523();
			break;
		case L533:
			neuronRegisterProvider = new NeuronRegisterProviderL533();
			break;
		case xS11:
			neuronRegisterProvider = new NeuronRegisterProviderXS11();
			break;
		case xS51:
			neuronRegisterProvider = new NeuronRegisterProviderXS51();
			break;
		}

		diffCountExecutor = Executors.newSingleThreadScheduledExecutor();

		MapParams config = getConfig();
		for( NeuronRegister reg : neuronRegisterProvider.getAllRegisters() ) {
			// A port already registered under the register's name is reused and must be a
			// DataPortImpl for the cast to succeed. Its type, debounce and interval are still
			// overwritten from config below.
			DataPortImpl dataPort = (DataPortImpl) getPort(reg.getName());
			if( dataPort == null ) {
				dataPort = new DataPortImpl(reg.getName(), 0);
				addPort(dataPort);
			}

			// デフォルトタイプ
			dataPort.setType(config.getInt(KEY_PORT_TYPE + dataPort.getPortId(), 0));

			// デフォルトのデバウンス時間(10msec)
			dataPort.setDebounce(config.getInt(KEY_DEBOUNCE + dataPort.getPortId(), 10));

			// デフォルトの差分カウント時間(10sec)
			dataPort.setCountInterval(config.getInt(KEY_COUNT_INTERVAL + dataPort.getPortId(), 10));
		}

		// Runs over every data port, not only those just created. The bits are tested in the order
		// V, mA, Ω, count, so type 16448 (0x4040) gets V, 16416 (0x4020) gets count and 16385
		// (0x4001) gets no unit.
		for( IDataPort port : getDataPorts() ){
			int portType = port.getType();

			if( (portType & 0x40) == 0x40 ) {
				port.setUnit("V");
			}
			else if( (portType & 0x80) == 0x80 ) {
				port.setUnit("mA");
			}
			else if( (portType & 0x100) == 0x100 ) {
				port.setUnit("\u03a9");
			}
			else if( (portType & 0x20) == 0x20 ) {
				port.setUnit("count");
			}
			else {
				port.setUnit(null);
			}
		}
	}

	@Override
	protected void onStart() throws Exception {
		MapParams conf = getConfig();

		// A provider left from an earlier start is reused; onStop clears it, so a stop and start
		// builds a fresh one from the current config.
		if( neuronModbusProvider == null ){
			switch (neuronDeviceModel.getConnectionType()) {
			case TCP:
				neuronModbusProvider = new NeuronModbusTcpProviderBase(this, neuronRegisterProvider,
						conf.getString(KEY_MODBUS_IP_ADDRESS),
						conf.getInt(KEY_MODBUS_IP_PORT));
				break;
			case RTU:
				neuronModbusProvider = new NeuronModbusRtuProviderBase(this, neuronRegisterProvider,
						conf.getString(KEY_MODBUS_RTU_DEVICE),
						conf.getInt(KEY_MODBUS_RTU_ADDRESS),
						conf.getInt(KEY_MODBUS_RTU_BAUD_RATE));
				break;
			}
		}

		neuronModbusProvider.start();

		for (IDataPort port : getDataPorts()) {
			NeuronRegister register = neuronRegisterProvider.getRegister(port.getPortId());
			LOGGER.debug("port=" + port.getPortId() + ", type=" + port.getType() + ", register=" + register);

			// Ports with no register in this model's provider get no Modbus setup and no listener.
			if ( register == null ){
				continue;
			}

			switch (port.getType()) {
			case 16385: // デジタル入力
				neuronModbusProvider.monitor(register); // 状態監視
				neuronModbusProvider.setDebounce(register, port.getDebounce()); // デバウンス
				break;
			case 16386:
			case 16388:
				neuronModbusProvider.monitor(register); // 状態監視
				break;
			case 16416: // パルスカウント入力
				neuronModbusProvider.monitor(register); // 状態監視
				neuronModbusProvider.setDebounce(register, port.getDebounce()); // デバウンス
				// Resetting the count before the DiffCounter is built makes its baseline -1, so
				// the first sample only records a baseline.
				port.setCount(-1);
				addDiffCounter(port);
				break;
			case 16448: // 10V入力
				neuronModbusProvider.monitor(register); // 状態監視
				neuronModbusProvider.setAnalogMode(register, NeuronAnalogMode.Voltage_10);
				break;
			case 16512: // 20mA入力
				neuronModbusProvider.monitor(register); // 状態監視
				neuronModbusProvider.setAnalogMode(register, NeuronAnalogMode.Current_20);
				break;
			case 16640: // 100kΩ入力入力
				neuronModbusProvider.monitor(register); // 状態監視
				neuronModbusProvider.setAnalogMode(register, NeuronAnalogMode.Registance_100k);
				break;
			case 32769:
				// Type 32769 sets the state true for a non-zero value and false for null or zero.
				if( port.getValue() != null && port.getValue().intValue() != 0 ){
					neuronModbusProvider.setState(register, true);
				}
				else {
					neuronModbusProvider.setState(register, false);
				}
				port.addListener(this); // 制御用にリスナー登録
				break;
			case 34817:
				// Type 34817 is the inverse: null or zero sets the state true.
				if( port.getValue() == null || port.getValue().intValue() == 0 ){
					neuronModbusProvider.setState(register, true);
				}
				else {
					neuronModbusProvider.setState(register, false);
				}
				port.addListener(this); // 制御用にリスナー登録
				break;
			case 32770:
				// A null value leaves the register unwritten at start.
				if( port.getValue() != null ) {
					neuronModbusProvider.setValue(register, port.getValue().intValue());
				}

				port.addListener(this); // 制御用にリスナー登録
				break;
			default:
				break;
			}
		}

	}

	protected void addDiffCounter(IDataPort port) {
		// Intervals of 0 or less schedule nothing; scheduleAtFixedRate would reject a non-positive
		// period. The first run is immediate, then one every getCountInterval() seconds.
		if( port.getCountInterval() > 0 ){
			diffCountExecutor.scheduleAtFixedRate(
					new DiffCounter(port), 0, port.getCountInterval(), TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if( diffCountExecutor != null ){
			diffCountExecutor.shutdown();
			diffCountExecutor = null;
		}

		for( IDataPort port : getDataPorts() ){
			port.removeListener(this);
		}

		// Relies on onStart having created the provider; nulling it makes the next onStart build a
		// new one.
		neuronModbusProvider.stop();
		neuronModbusProvider = null;
	}

	@Override
	public int getFunctionCode() {
		return 16;
	}

	@Override
	public void portDataUpdated(IDataPort port) {
		if( LOGGER.isDebugEnabled() ){
			LOGGER.debug(String.format("port=%s, value=%d", port.getPortId(), port.getValue()));
		}

		// Only ports with a register get this listener in onStart, so the lookup is expected to
		// succeed. The three types follow the same value rules as at start.
		NeuronRegister register = neuronRegisterProvider.getRegister(port.getPortId());

		switch (port.getType()) {
		case 32769:
			neuronModbusProvider.setState(register, port.getValue() != null && port.getValue().intValue() != 0);
			break;
		case 34817:
			neuronModbusProvider.setState(register, port.getValue() == null || port.getValue().intValue() == 0);
			break;
		case 32770:
			if( port.getValue() != null ) {
				neuronModbusProvider.setValue(register, port.getValue().intValue());
			}
			break;
		default:
			break;
		}
	}

}
