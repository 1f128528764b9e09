/*
 * Maps a device's data ports onto Raspberry Pi GPIO pins through a Pi4J context, while subclasses
 * supply the pin lookup and provisioning. onInit builds the context, with real pigpio/linuxfs
 * providers or mock providers in development mode, and reads each port's type, debounce and count
 * interval from configuration. onStart provisions a GPIO for each port by type and wires
 * listeners, and relies on the executor and settings from onInit; onStop tears all of it down.
 * Input changes arrive through Pi4J callbacks and are written into ports, output-port changes come
 * back through portDataUpdated to drive pins, and pulse-counter ports get a periodic DiffCounter
 * on one scheduler thread per device.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.IO;
import com.pi4j.io.gpio.Gpio;
import com.pi4j.io.gpio.analog.AnalogInput;
import com.pi4j.io.gpio.analog.AnalogOutput;
import com.pi4j.io.gpio.analog.AnalogValueChangeEvent;
import com.pi4j.io.gpio.analog.AnalogValueChangeListener;
import com.pi4j.io.gpio.digital.DigitalInput;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.io.gpio.digital.DigitalStateChangeEvent;
import com.pi4j.io.gpio.digital.DigitalStateChangeListener;
import com.pi4j.io.gpio.digital.PullResistance;
import com.pi4j.io.pwm.Pwm;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.platform.Platform;
import com.pi4j.plugin.linuxfs.provider.i2c.LinuxFsI2CProvider;
import com.pi4j.plugin.mock.platform.MockPlatform;
import com.pi4j.plugin.mock.provider.gpio.analog.MockAnalogInputProvider;
import com.pi4j.plugin.mock.provider.gpio.analog.MockAnalogOutputProvider;
import com.pi4j.plugin.mock.provider.gpio.digital.MockDigitalInputProvider;
import com.pi4j.plugin.mock.provider.gpio.digital.MockDigitalOutputProvider;
import com.pi4j.plugin.mock.provider.i2c.MockI2CProvider;
import com.pi4j.plugin.mock.provider.pwm.MockPwmProvider;
import com.pi4j.plugin.mock.provider.serial.MockSerialProvider;
import com.pi4j.plugin.mock.provider.spi.MockSpiProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalInputProvider;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalOutputProvider;
import com.pi4j.plugin.pigpio.provider.pwm.PiGpioPwmProvider;
import com.pi4j.plugin.pigpio.provider.serial.PiGpioSerialProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;
import com.pi4j.provider.Provider;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GPIOを使ったデバイスの基底クラス。
 * 
 */
public abstract class GpioDeviceBase extends AbstractDevice 
									implements	IDataPortListener , DigitalStateChangeListener, AnalogValueChangeListener {

	/**
	 * ポートタイプの設定値キー
	 */
	public static final String KEY_PORT_TYPE = "PortType-";
	
	/**
	 * チャタリング対策の時間 (ミリ秒) のパラメータキー
	 */
	public static final String KEY_DEBOUNCE = "Debounce-";
	
	/**
	 * 差分カウンターを参照するインターバル
	 */
	public static final String KEY_COUNT_INTERVAL = "CountInterval-";
	
	/**
	 * ポートの差分カウンターを処理するクラス。
	 *
	 */
	private class DiffCounter implements Runnable {
		
		/** カウンター最大値 */
		private static final long MAX_COUNT = -1L;
		
		/** 対象のポート */
		private IDataPort port;
		
		/** 前回値 */
		private long preCount = -1;
		
		/**
		 * コンストラクタ
		 * @param prt カウントの対象となるポート
		 */
		DiffCounter(final IDataPort prt) {
			port = prt;
			// Taking the baseline here means the first run, which fires immediately, reports only
			// pulses counted since scheduling.
			preCount = port.getCount();	//		- 前回値を取得しておく
		}
		
		/**
		 * ポートのカウント値から差分を求めインターバル間のカウント値を更新
		 */
		@Override
		public void run() {
			// Reads the port's cumulative count; the difference from the previous run becomes the
			// port value, so the value is the number of pulses within one interval.
			long cnt =  port.getCount();
			LOGGER.debug("counter=" + cnt);
			// A negative count on either side skips the update for this interval, but that count
			// still becomes the new baseline below.
			if (preCount >= 0 && cnt >= 0) {
				if (cnt < preCount) {
					port.setValue((cnt + (MAX_COUNT - preCount)));
				} else {
					// Normal case: a baseline of 120 and a count of 135 give a value of 15 pulses
					// for the interval.
					port.setValue(cnt - preCount);
				}
			}
			// The count read above becomes the baseline for the next interval.
			preCount = cnt;
		}
	}
	
	/** ログ出力用 */
	private static final Log LOGGER = LogFactory.getLog(GpioDeviceBase.class);
	
	//	計算用の時限タスク
	private ScheduledExecutorService diffCountExecutor;
	
	/**
	 * Created in onInit and shut down in onStop; exposed through getPi4jContext.
	 */
	private Context pi4jContext;
	
	/**
	 * Returns null until onInit has run.
	 */
	public Context getPi4jContext() { 
		return this.pi4jContext;
	}
	
	/**
	 * コンストラクタ
	 * @param deviceId デバイスのID。
	 */
	public GpioDeviceBase(final Long deviceId) {
		super(deviceId);
	}

	/* (非 Javadoc)
	 * @see jp.co.eldalio.pi.device.AbstractDevice#onInit()
	 */
	@Override
	protected void onInit() throws Exception {
		
		// The context is built before the ports are read, so it exists by the time onStart
		// provisions pins.
		this.pi4jContext = createPi4JContext();
		
		MapParams config = getConfig();
		for(IDataPort iPort : getDataPorts()){
			// The cast requires every data port to be a DataPortImpl; any other implementation
			// throws ClassCastException here.
			DataPortImpl port = (DataPortImpl)iPort;
			// Keys are the prefix plus the port id, e.g. port id 3 reads PortType-3; a missing
			// type defaults to 0, which matches no case in onStart, so such a port gets no GPIO.
			port.setType(config.getInt(KEY_PORT_TYPE + port.getPortId(), 0));
			port.setDebounce(config.getInt(KEY_DEBOUNCE + port.getPortId(), 10));
			// Debounce defaults to 10 and is passed to digital input provisioning; the count
			// interval defaults to 10 and is later used as seconds by addDiffCounter.
			port.setCountInterval(config.getInt(KEY_COUNT_INTERVAL + port.getPortId(), 10));
		}
		//	差分計算用のタスク開始
		diffCountExecutor = Executors.newSingleThreadScheduledExecutor();
	}
	
	
	/**
	 * IO制御用のコンテキストを生成します。
	 * 
	 * @return IO制御用のコンテキスト。
	 */
	protected Context createPi4JContext() {
		
		Context context = null;
		
		//	IO制御用コンテキスト作成
		if (!SysRuntime.isDevelopmentMode()) {
			// One native pigpio instance is shared by the digital input, digital output, PWM and
			// serial providers; the I2C provider works through the Linux filesystem instead.
			PiGpio piGpio = PiGpio.newNativeInstance();
			// noAutoDetect stops Pi4J from loading providers by itself, so only the platform and
			// providers added here are available.
			context = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new RaspberryPiPlatform() {
						public int priority() {
						    return 1;
						}
						@Override
						protected String[] getProviders() {
							// The platform is limited to these provider ids; unlike the mock
							// context below, this context registers no analog or SPI providers.
							return new String[] { 
									"pigpio-digital-input",
									"pigpio-digital-output",
									"pigpio-pwm", 
									"linuxfs-i2c",
									"pigpio-serial"
							};
						}
					})
					.add(
							PiGpioDigitalInputProvider.newInstance(piGpio),
							PiGpioDigitalOutputProvider.newInstance(piGpio),
							PiGpioPwmProvider.newInstance(piGpio),
							LinuxFsI2CProvider.newInstance(),
							PiGpioSerialProvider.newInstance(piGpio)
					)
					.build();
		} else {
			// Development mode uses the mock platform with its mock providers.
			context = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new MockPlatform())
					.add(
							MockDigitalInputProvider.newInstance(),
							MockDigitalOutputProvider.newInstance(),
							MockPwmProvider.newInstance(),
							MockAnalogInputProvider.newInstance(),
							MockAnalogOutputProvider.newInstance(),
							MockSpiProvider.newInstance(),
							MockI2CProvider.newInstance(),
							MockSerialProvider.newInstance()
					)
					.build();
		}
		return context;
	}
	
	/**
	 * ポートのタイプに応じたGPIOの初期化／割当をおこないます。
	 * @throws Exception 初期化失敗。
	 */
	@Override
	protected void onStart() throws Exception {

		// Ports are provisioned one at a time; an exception from a provisioning call leaves this
		// method and leaves earlier ports provisioned.
		for(IDataPort port : getDataPorts()){

			Pin	pin = getPin(port.getPortId());
			// Ports that the subclass maps to no pin are skipped entirely and get no listener.
			if (pin == null)
				continue;
			
			LOGGER.debug(String.format("port=%s, type=%d", port.getPortId(), port.getType()));
			// Type codes are the ones named by the case comments; a type that matches no case,
			// including the default 0, gets no GPIO.
			switch(port.getType()) {
			
				//	アナログ入力
				case	0x00004002:
				case	0x00004004:
				case	0x00004010:
				case	0x00004040:
				case	0x00004100:
				{
					// Analog inputs take their current reading as the initial value, then report
					// changes through onAnalogValueChange.
					AnalogInput ai =  provisionAnalogInputPin(pin);
					port.setValue(ai.getValue());
					ai.addListener(this);
					break;
				}
				
				//	入力でも始動時にLowのポートは有効数値とはしない
				case	0x00004001:		// デジタル入力
				{
					// The port value is 1 while the pin is high; later edges arrive in
					// onDigitalStateChange.
					DigitalInput di = provisionDigitalInputPin(pin, PullResistance.OFF, port.getDebounce());
					port.setValue(di.isHigh()? 1: 0);
					di.addListener(this);
					break;
				}
				//	入力でも始動時にLowのポートは有効数値とはしない
				case	0x00005001:		// プルアップのデジタル入力
				{
					// With a pull-up the idle pin reads high, so the value is inverted: a low pin
					// gives 1.
					DigitalInput diu = provisionDigitalInputPin(pin, PullResistance.PULL_UP, port.getDebounce());
					//	プルアップポートなのでLowのときに値とする
					port.setValue(diu.isLow()? 1: 0);
					diu.addListener(this);
					break;
				}
				
				case	0x00004020:		// パルスカウンター入力
				{
					// Counter ports start at value 0; onDigitalStateChange adds 1 to the count for
					// each rising edge, and the DiffCounter turns the count into per-interval
					// values.
					port.setValue(0);
					DigitalInput pin0 = provisionDigitalInputPin(pin, PullResistance.OFF, port.getDebounce());
					pin0.addListener(this);
					addDiffCounter(port); break;
				}

				case	0x00005020:		// プルアップのパルスカウンター入力
				{
					// Works like the plain counter but with a pull-up; onDigitalStateChange counts
					// falling edges for this type.
					port.setValue(0);
					DigitalInput pinu = provisionDigitalInputPin(pin, PullResistance.PULL_UP, port.getDebounce());
					pinu.addListener(this);
					addDiffCounter(port); 
					break;
				}
				
				case	0x00006020:		// プルダウンのパルスカウンター入力
				{
					// Pull-down counter, counted on rising edges like the plain counter.
					port.setValue(0);
					DigitalInput pind = provisionDigitalInputPin(pin, PullResistance.PULL_DOWN, port.getDebounce());
					pind.addListener(this);
					addDiffCounter(port);
					break;
				}
				
				case	0x00006001:		// プルダウンのデジタル入力
				{
					// Pull-down input: the value is 1 while the pin is high, as for the plain
					// digital input.
					DigitalInput dind = provisionDigitalInputPin(pin, PullResistance.PULL_DOWN, port.getDebounce());
					port.setValue(dind.isHigh()? 1: 0);
					dind.addListener(this);
					break;
				}
				
				case	0x00008002:		// アナログ出力
				{
					// Each output first applies any value the port already holds, then registers
					// this object as a port listener so later changes go through portDataUpdated.
					AnalogOutput ao = provisionAnalogOutputPin(pin);
					if (port.getValue() != null)
						ao.setValue(port.getValue().intValue());
					port.addListener(this);
					break;
				}
				
				case	0x00008008:		// PWM出力
				{
					// The port value is used directly as the PWM duty cycle when the pin is
					// switched on.
					Pwm pout = provisionPwmOutputPin(pin);
					if (port.getValue() != null)
						pout.on(port.getValue().intValue());
					port.addListener(this);
					break;
				}
				case	0x00008808:		// 反転PWM出力
				{
					Pwm poui = provisionPwmOutputPin(pin);
					// Inverted PWM uses 100 minus the value, e.g. a value of 30 starts the pin at
					// duty 70.
					if (port.getValue() != null)
						poui.on(100 - port.getValue().intValue());
					port.addListener(this);
					break;
				}
				case	0x00008001:		// デジタル出力
				{
					// Provisioned low, then set high only for a non-null, non-zero value.
					DigitalOutput dout = provisionDigitalOutputPin(pin, DigitalState.LOW);
					
					dout.setState((port.getValue() != null) && (port.getValue().intValue() != 0));
					
					port.addListener(this);
					break;
				}
				case	0x00008801:		// 反転デジタル出力
				{
					// The inverted output is provisioned high; a null or 0 value keeps it high and
					// any other value drives it low.
					DigitalOutput diout = provisionDigitalOutputPin(pin, DigitalState.HIGH);

					diout.setState((port.getValue() == null) || (port.getValue().intValue() == 0));
					
					port.addListener(this);
					break;
				}
			}
		}
	}
	
	/**
	 * Runs a DiffCounter immediately and then every countInterval seconds, e.g. an interval of 10
	 * makes the value the pulse count of the last 10 seconds. An interval of 0 or less schedules
	 * nothing, and onDigitalStateChange then writes the cumulative count straight into the value.
	 * The executor exists only between onInit and onStop.
	 */
	protected void addDiffCounter(final IDataPort port) {
		//	差分計算用のタスク登録
		if (port.getCountInterval() > 0) {
			diffCountExecutor.scheduleAtFixedRate(new DiffCounter(port), 0, 
					port.getCountInterval(), TimeUnit.SECONDS);
		}
	}

	/**
	 * ポートのリスナー登録をクリアし、GPIOの制御を解放します。
	 * @throws Exception 処理失敗。
	 */
	@Override
	protected void onStop() throws Exception {
		
		if (diffCountExecutor != null) {
			// shutdown stops further periodic DiffCounter runs without interrupting one that is in
			// progress.
			diffCountExecutor.shutdown();
			diffCountExecutor = null;
		}
		
		for(IDataPort port : getDataPorts()){
			// Removing the listeners first stops port changes from reaching pins that are about to
			// be released.
			port.removeListener(this);
		}
		// Pins are released before the context they belong to is shut down.
		unprovisionAllPins();
		
		// A missing or already shut-down context is skipped, so a repeated stop does not shut it
		// down twice.
		if (pi4jContext != null && !pi4jContext.isShutdown()) {
			pi4jContext.shutdown();
		}
	}

	/**
	 * ポートの値に応じたGPIOの状態を設定します。<br/>
	 * 入出力／状態ともに現在のポートタイプの設定に従います。
	 * 
	 * @param port 値が変更されたポート。
	 */
	@Override
	public synchronized void portDataUpdated(final IDataPort port) {
		// synchronized makes updates for this device run one at a time, so writes from different
		// threads do not interleave.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("port=%s, value=%d", port.getPortId(), port.getValue()));
		
		Number val = port.getValue();
		Pin pin = getPin(port.getPortId());
		IO out = getProvisionedGpio(pin);
		
		// A null value or no provisioned IO leaves the pin unchanged.
		if(val != null && out != null){

			if (LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("pinName=%s", out.getName()));
			
			// Dispatch depends on the kind of provisioned IO, so input pins fall through every
			// branch and are not touched.
			if(out instanceof DigitalOutput){
				// The 0x800 bit is set in the inverted types 0x8801 and 0x8808. For an inverted
				// digital output, 1 drives the pin low and 0 drives it high, while a non-inverted
				// one goes high for any non-zero value. For PWM a value of 30 becomes duty 70, and
				// on() is called after every update.
				if((port.getType() & 0x800) != 0){
					((DigitalOutput)out).setState(val.intValue() != 1);
				}else{
					((DigitalOutput)out).setState(val.intValue() != 0);
				}
			} else if(out instanceof AnalogOutput) {
				((AnalogOutput)out).setValue(val.intValue());
			} else if(out instanceof Pwm) { 
				//	極性が反転しているときはdutyサイクルを反転する
				if ((port.getType() & 0x800) != 0) {
					((Pwm)out).setDutyCycle(100 - val.intValue());
				} else {
					((Pwm)out).setDutyCycle(val.intValue());
				}
				((Pwm)out).on();
			}
			
		}
	}


	/**
	 * デジタルイベントを受け取ります。
	 * @param event デジタルイベント。
	 */
	@Override
	public void onDigitalStateChange(final DigitalStateChangeEvent event) {

		// The event's pin name is mapped back to a port id, so the subclass mapping must cover
		// every pin that carries this listener.
		IDataPort	port = getPort(getPortId(event.source().name()));
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("port=%s, value=%d", port.getPortId(), event.state().getValue()));
		
		// Plain and pull-down inputs store 1 for high; the pull-up input stores 1 for low.
		switch (port.getType()) {
		
		// HIGH数値を設定値とする
		case	0x00004001:
		case	0x00006001:
			port.setValue(event.state().isHigh()? 1: 0);
			break;
		
			//	LOW数値を設定値とする
		case	0x00005001:
			port.setValue(event.state().isLow()? 1: 0);
			break;
			
			// HIGHになったときに差分をカウントする（インターバルで差分を加算）
		case	0x00004020:
		case	0x00006020:
			// Counters add 1 for each rising edge; with a count interval of 0 or less no
			// DiffCounter runs, so the cumulative count is written as the value directly.
			if (event.state().isHigh()) {
				port.addCount(1);
				if (port.getCountInterval() <= 0)
					port.setValue(port.getCount());
			}
			break;
			
			//	LOWになったときに差分をカウントする（インターバルで差分を加算）
		case	0x00005020:
			// The pull-up counter counts falling edges instead, since its idle level is high.
			if (event.state().isLow()) {
				port.addCount(1);
				if (port.getCountInterval() <= 0)
					port.setValue(port.getCount());
			}
			break;
			
		}
	}

	/**
	 * アナログイベントを受け取います。
	 * @param event アナログイベント。
	 */
	@Override
	public void onAnalogValueChange(final AnalogValueChangeEvent event) {
		
		// The same pin-name-to-port mapping as for digital events is used.
		IDataPort	port = getPort(getPortId(event.source().name()));
		
		// Types 0x4020, 0x5020 and 0x6020 all pass this mask and take the reading as the count;
		// every other type, including the analog input types provisioned in onStart, stores it as
		// the value.
		if((port.getType() & 0x4020) == 0x4020){
			port.setCount(event.value().intValue());
		} else {
			port.setValue(event.value());
		}
	}
	
	/**
	 * ポートに対するPin定義を取得します。
	 * @param portId ポートID。
	 * @return Pin情報。
	 */
	public abstract Pin getPin(String portId);

	/**
	 * Pin名からポートIDを取得します。
	 * 
	 * @param pinName Pin名。
	 * @return ポートID。
	 */
	public abstract String getPortId(String pinName);
	/**
	 * Pinの準備をチェックします。
	 * 
	 * @param pin Pin定義。
	 * @return true = 準備済、false = 未準備。
	 */
	public abstract boolean isProvisioned(Pin pin);
	
	/**
	 * Pin定義からGPIOを取り出します。
	 * @param pin Pin定義。
	 * @return 制御用Pin。
	 */
	public abstract IO getProvisionedGpio(Pin pin);
	
	/**
	 * Pinをデジタル入力に設定します。<br/>
	 * すでに割当済の場合は何もせずに既存のコントロールを返します。
	 * 
	 * @param pin Pin定義。
	 * @param pull 内部プルアップ抵抗定義。
	 * @param debounce チャタリング除去時間（ミリ秒単位）。
	 * @return GPIO制御。
	 * @throws Exception 初期化失敗。
	 */
	public abstract DigitalInput provisionDigitalInputPin(Pin pin, PullResistance pull, long debounce);
	
	/**
	 * Pinをデジタル出力に設定します。<br/>
	 * すでに割当済の場合は何もせずに既存のコントロールを返します。
	 * 
	 * @param pin Pin定義。
	 * @param defaultState 初期化時の出力ステータス。
	 * @return GPIO制御。
	 * @throws Exception 初期化失敗。
	 */
	public abstract DigitalOutput provisionDigitalOutputPin(Pin pin, DigitalState defaultState);
	
	/**
	 * Pinにアナログ入力を設定します。<br/>
	 * すでに割当済の場合は何もせずに既存のコントロールを返します。
	 * 
	 * @param pin Pin定義。
	 * @return GPIO制御。
	 * @throws Exception 初期化失敗。
	 */
	public abstract AnalogInput provisionAnalogInputPin(Pin pin);
	
	/**
	 * Pinにアナログ出力を設定します。<br/>
	 * すでに割当済の場合は何もせずに既存のコントロールを返します。
	 * 
	 * @param pin Pin定義。
	 * @return GPIO制御。
	 * @throws Exception 初期化失敗。
	 */
	public abstract AnalogOutput provisionAnalogOutputPin(Pin pin);
	
	/**
	 * PinにPWM出力を設定します。<br/>
	 * すでに割当済の場合は何もせずに既存のコントロールを返します。
	 * 
	 * @param pin Pin定義。
	 * @return GPIO制御。
	 * @throws Exception 初期化失敗。
	 */
	public abstract Pwm provisionPwmOutputPin(Pin pin);
	
	/**
	 * 指定されたPinの制御を解放します。
	 * @param pins GPIO制御の一覧。
	 */
	public abstract void unprovisionPin(Gpio...pins);
	
	/**
	 * すべてのPinの制御を解放します。
	 */
	public abstract void unprovisionAllPins();
	
}
