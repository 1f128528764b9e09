/*
 * UART client built on jSerialComm. init reads the port id, speed, data bits, stop bits, parity
 * and flow control from MapParams, with defaults 9600, 8, 1, none and none. open applies these
 * settings, opens the port and starts a background reader thread that passes each received chunk
 * to listeners. close ends the reader loop and closes and releases the port. sendData and
 * sendBreak use the port that open() set.
 */
package jp.co.eldalio.pi.device;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSerialCommを使用したUART通信用Implです。<br/>
 *
 */
public class UartClientJscImpl extends UartClientBase {

	private String portId;
	private int speed;
	private int dataBits;
	private int stopBits;
	private int parity;
	private int flowControl;
	private SerialPort comPort;
	
	/**
	 * Reused by every read on the reader thread; each chunk is copied into its own array, so
	 * listeners never see later reads overwrite it.
	 */
	private byte[] readBuffer = new byte[1024];
	private static final Log LOGGER = LogFactory.getLog(UartClientJscImpl.class);

	private Thread serialReaderThread;
	private SerialReader serialReader;
	
	private class SerialReader implements Runnable  {
		/**
		 * Cleared by close(); the loop checks it only between reads.
		 */
		public boolean active = true;
		
		@Override
		public void run() {
			while (active) {
				try {
					int numRead = comPort.readBytes(readBuffer, readBuffer.length);
					// readBytes returns 0 when the 200 ms timeout passes with no data and -1 on
					// error, and both are skipped; a read of 5 bytes copies only readBuffer[0..4].
					if(numRead > 0) {
						byte[] data = new byte[numRead];
						System.arraycopy(readBuffer, 0, data, 0, numRead);
						fireDataAvailableEvent(data);
					}
				}  catch (Exception e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}
	}
	
	@Override
	public void init(MapParams conf) throws Exception {
		this.portId = conf.getString("SerialPortId");
		this.speed = conf.getInt("SerialPortSpeed", 9600);
		this.dataBits = conf.getInt("SerialDataBits", 8);
		this.stopBits = conf.getInt("SerialStopBits", 1);

		String parityStr=conf.getString("SerialParity", "none");
		// Matching ignores case; an unrecognised value falls to default and means no parity.
		switch(parityStr.toLowerCase()) {
			case "none":
			default:
				this.parity = SerialPort.NO_PARITY;
				break;
			case "even":
				this.parity = SerialPort.EVEN_PARITY;
				break;
			case "odd":
				this.parity = SerialPort.ODD_PARITY;
				break;
			case "mark":
				this.parity = SerialPort.MARK_PARITY;
				break;
			case "space":
				this.parity = SerialPort.SPACE_PARITY;
				break;
		}
		
		String flowControlStr=conf.getString("SerialFlowControl", "none");
		switch(flowControlStr.toLowerCase()) {
			case "none":
			default:
				this.flowControl = SerialPort.FLOW_CONTROL_DISABLED;
				break;
			case "xon/xoff":
				this.flowControl = SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
				break;
			case "rts/cts":
				this.flowControl = SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
				break;
		}
	}
	

	@Override
	public void open() throws Exception {
		// A second open() while a port is held returns at once, so no second reader thread starts.
		if(comPort != null) return;
		comPort = SerialPort.getCommPort(this.portId);
		comPort.setComPortParameters(this.speed, this.dataBits, (this.stopBits == 2) ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, this.parity);

		// read回数を少なくするため、最低でも200ms空く事、読み込みしない限り応答を返さない設定にする（第2引数：ReadTimeout、第3引数：WriteTimeout）
		comPort.setFlowControl(flowControl);
		comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 200, 0);
		if (comPort.openPort())
		{
			serialReader = new SerialReader();
			serialReaderThread = new Thread(serialReader, "JscSerialReader");
			serialReaderThread.start();
		}else{
			// comPort stays set after this failure, so close() must run before open() can try
			// again.
			throw new DeviceException("failed. port_id=" + this.portId);
		}
	}
	
	@Override
	public void close() throws Exception {
		if(serialReader != null) {
			serialReader.active = false;
			//TODO:serialReaderThreadのjoinとか要る？
		}
		if(comPort != null) {
			if(comPort.isOpen()) {
				comPort.closePort();
			}
			// a port that failed to open must also be released so open() can retry
			comPort=null;
		}
	}

	@Override
	public void sendData(byte[] sendData) throws Exception {
		comPort.writeBytes(sendData, sendData.length);
	}
	
	@Override
	public void sendBreak(int msec) throws IOException {
		// Sleeps msec milliseconds between setBreak and clearBreak; an interruption is rethrown as
		// IOException before clearBreak runs.
		comPort.setBreak();
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		comPort.clearBreak();
	}

}
