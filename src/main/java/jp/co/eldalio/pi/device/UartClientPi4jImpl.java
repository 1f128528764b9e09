/*
 * Opens a serial port through the Pi4J library and turns incoming bytes into data-available events
 * for the listeners of UartClientBase. init reads the port settings from the configuration and
 * builds a Pi4J context and a Serial instance. open must follow init: it opens that instance and
 * starts a background thread that polls for buffered bytes and hands each batch to dataReceived.
 * close stops that loop, closes the port if it is open and shuts the context down, while sendData
 * writes bytes straight to the port.
 */
package jp.co.eldalio.pi.device;

import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.serial.FlowControl;
import com.pi4j.io.serial.Parity;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.StopBits;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.plugin.pigpio.provider.serial.PiGpioSerialProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.io.IOException;
import java.io.InputStream;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UartClientPi4jImpl extends UartClientBase {
	private static final Log LOGGER = LogFactory.getLog(UartClientPi4jImpl.class);
	private Serial serial;
	private String portId;
	private int speed;
	private int dataBits;
	private int stopBits;
	private Parity parity;
	private FlowControl flowControl;
	private Thread serialReaderThread;
	private SerialReader serialReader;
	private Context pi4jContext;

	public UartClientPi4jImpl() {
	}

	/**
	 * Runs on its own thread; continueReading is volatile so that a stopReading call made from
	 * another thread is seen by the loop.
	 */
	private class SerialReader implements Runnable {
		private final Serial serial;
		private volatile boolean continueReading = true;

		public SerialReader(Serial serial) {
			this.serial = serial;
		}

		public void stopReading() {
			this.continueReading = false;
		}

		@Override
		public void run() {
	    	final InputStream in = serial.getInputStream();
			try {
				;
				String line = "";
				while (this.continueReading == true) {
					// read all data
					int available = serial.available();
					// When nothing is buffered it sleeps 10 ms instead of spinning; otherwise it
					// reads exactly the reported count, so if 5 bytes are waiting, one event
					// carries those 5 bytes.
					if (available > 0) {
						byte[] buffer = new byte[available];
						for (int i = 0; i < available; i++) {
							buffer[i] = (byte) in.read();
						}
						// Called on the reader thread, so every listener is notified from that
						// thread.
						dataReceived(buffer);
					} else {
						Thread.sleep(10);
					}
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during the sleep, is logged and ends the
				// thread; no more data is delivered until open starts a new reader.
				LOGGER.error("Error reading data from serial: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * 初期化処理
	 * @throws Exception
	 */
	@Override
	public void init(MapParams conf) throws Exception {
		// The port id has no default, while speed, data bits and stop bits fall back to 9600, 8
		// and 1.
		portId = conf.getString(UartDeviceBase.KEY_SERIAL_PORT_ID);
		speed = conf.getInt(UartDeviceBase.KEY_SERIAL_PORT_SPEED, 9600);
		dataBits = conf.getInt(UartDeviceBase.KEY_SERIAL_DATABITS, 8);
		stopBits = conf.getInt(UartDeviceBase.KEY_SERIAL_STOPBITS, 1);
		// Compared case-insensitively; any other text, e.g. "even " with a trailing space, gives
		// no parity.
		switch (conf.getString(UartDeviceBase.KEY_SERIAL_PARITY, "none").toLowerCase()) {
		case "even":
			parity = Parity.EVEN;
			break;
		case "odd":
			parity = Parity.ODD;
			break;
		case "mark":
			parity = Parity.MARK;
			break;
		case "space":
			parity = Parity.SPACE;
			break;
		default:
			parity = Parity.NONE;
			break;
		}
		// Only "xon/xoff" and "rts/cts", in any case, select a flow control; anything else means
		// none.
		switch (conf.getString(UartDeviceBase.KEY_SERIAL_FLOWCONTROL, "none").toLowerCase()) {
		case "xon/xoff":
			flowControl = FlowControl.SOFTWARE;
			break;
		case "rts/cts":
			flowControl = FlowControl.HARDWARE;
			break;
		default:
			flowControl = FlowControl.NONE;
			break;
		}
		// Development mode lets Pi4J detect its providers; otherwise the context holds only the
		// pigpio serial provider, built on the native pigpio library.
		if (SysRuntime.isDevelopmentMode()) {
			// create Pi4J auto context
			pi4jContext = Pi4J.newAutoContext();
		} else {
			// init pigpio native library
			PiGpio piGpio = PiGpio.newNativeInstance();

			// init Pi4j instance with only PiGpio serial provider
			pi4jContext = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new RaspberryPiPlatform() {
						  @Override
						  protected String[] getProviders() {
						    // The empty list keeps the platform from adding providers of its own,
						    // leaving the explicitly added pigpio serial provider.
						    return new String[]{};
						  }
						})
					.add(PiGpioSerialProvider.newInstance(piGpio))
					.build();
		}
		// Any stop-bit value other than 2, such as 0 or 3, maps to one stop bit, and the
		// "pigpio-serial" provider is requested in both modes.
		serial = pi4jContext.create(Serial.newConfigBuilder(pi4jContext)
				.baud(speed)
				.dataBits(dataBits)
				.parity(parity)
				.stopBits(stopBits == 2 ? StopBits._2 : StopBits._1)
				.flowControl(flowControl)
				.id(getClass().getSimpleName())
				.device(portId)
				.provider("pigpio-serial")
				.build());
	}

    /**
     * 接続処理
     * @throws Exception
     */
    @Override
	public void open() throws Exception {
    	LOGGER.info("open port=" + portId);
		// open port with current config
		serial.open();

		// create and start the serial reader thread
		serialReader = new SerialReader(serial);
		serialReaderThread = new Thread(serialReader, "SerialReader");
		serialReaderThread.start();
	}

	/**
	 * 切断処理
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		LOGGER.info("close port=" + portId);
		// close needs open to have run, since serialReader is set only there; the thread is not
		// joined, so it may still be inside its last sleep or read while the port closes.
		serialReader.stopReading();
		if (serial.isOpen()) {
			serial.close();
		}
		pi4jContext.shutdown();
	}

	/**
	 * データ送信処理
	 * @param data 送信データ
	 * @throws Exception
	 */
	@Override
	public void sendData(byte[] data) throws Exception {
		// The hex text is built only when debug logging is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("write data : "+BytesUtils.toHexString(data));
		}
		serial.write(data);
	}

	@Override
	public void sendBreak(int msec) throws IOException {
	}

	/**
	 * データ受信時イベント処理
	 * @param data 受信データ
	 */
	public void dataReceived(byte[] data) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("read size : "+data.length+"bytes");
			LOGGER.debug("read data : " + BytesUtils.toHexString(data));
		}
		// The same array is passed on to the base class, which notifies the registered listeners.
		fireDataAvailableEvent(data);
	}
}
