/*
 * Runs a radio coordinator attached over a serial port and tracks the remote nodes that report
 * through it. Outgoing commands go through executeCommand one at a time. The caller sets
 * activeCommand under commandLock, sends the bytes, and waits until dataReceived hands the reply
 * to that command and wakes it. Bytes that arrive with no active command are assembled into
 * length-prefixed frames and routed to an AirNodeDevice found or created by its id. The known
 * nodes are saved as JSON in the config. onStop parks port listeners in listenerMap so that the
 * next onInit can reattach them.
 */
package jp.co.eldalio.pi.device.air;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pi4j.Pi4J;
import com.pi4j.context.Context;
import com.pi4j.io.gpio.digital.DigitalOutput;
import com.pi4j.io.gpio.digital.DigitalState;
import com.pi4j.library.pigpio.PiGpio;
import com.pi4j.plugin.pigpio.provider.gpio.digital.PiGpioDigitalOutputProvider;
import com.pi4j.plugin.raspberrypi.platform.RaspberryPiPlatform;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.Pin;
import jp.co.eldalio.pi.device.RaspiPin;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirGatewayDevice extends UartDeviceBase implements ILicensee {

	/**
	 * Config keys read in onInit and onStart; the ResetPin value must be a key of pinMap for the
	 * reset line to be driven.
	 */
	public static final String KEY_PAN_ID = "PanId";
	public static final String KEY_RF_CHANNEL = "RfChannel";
	public static final String KEY_RESET_PIN = "ResetPin";
	public static final String KEY_COMM_MODE = "CommMode";
	
	/**
	 * Holds the known end devices as a JSON array, written by storeEndDevices and read back by
	 * loadEndDevices.
	 */
	private static final String KEY_END_DEVICES = "EndDevices";

	/**
	 * Maps the pin names accepted in the ResetPin setting to GPIO pins; a name not listed makes
	 * getPin return null, so no reset pin is created.
	 */
	private static Map<String, Pin> pinMap = new LinkedHashMap<>();
	
	static {
		pinMap.put("PIN 11", RaspiPin.BCM_17);
		pinMap.put("PIN 12", RaspiPin.BCM_18);
		pinMap.put("PIN 13", RaspiPin.BCM_27);
		pinMap.put("PIN 15", RaspiPin.BCM_22);
		pinMap.put("PIN 16", RaspiPin.BCM_23);
		pinMap.put("PIN 18", RaspiPin.BCM_24);
		pinMap.put("PIN 22", RaspiPin.BCM_25);
		pinMap.put("PIN 29", RaspiPin.BCM_05);
		pinMap.put("PIN 31", RaspiPin.BCM_06);
		pinMap.put("PIN 32", RaspiPin.BCM_12);
		pinMap.put("PIN 33", RaspiPin.BCM_13);
		pinMap.put("PIN 35", RaspiPin.BCM_19);
		pinMap.put("PIN 36", RaspiPin.BCM_16);
		pinMap.put("PIN 37", RaspiPin.BCM_26);
		pinMap.put("PIN 38", RaspiPin.BCM_20);
		pinMap.put("PIN 40", RaspiPin.BCM_21);
	}
	
	/**
	 * Values of the "command" parameter handled by executeCommand(MapParams); any other value does
	 * nothing but still answers "ok".
	 */
	private static final String CMD_LIST = "list";
	private static final String CMD_CONFIG = "config";
	private static final String CMD_CALIBRATE = "calibrate";
	
	private static final String PARAM_END_DEVICE = "endDevice";
	private static final String PARAM_PAN_ID = "panId";
	private static final String PARAM_RF_CH = "rfCh";
	private static final String PARAM_COMM_MODE = "commMode";
	private static final String PARAM_RESET_PIN = "resetPin";
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AirGatewayDevice.class);
	
	/**
	 * Guards activeCommand and the frame parser fields, and is the monitor that executeCommand
	 * waits on and dataReceived notifies.
	 */
	private Object commandLock = new Object();

	/**
	 * Command awaiting its reply; while it is set, every received chunk goes to it instead of to
	 * the frame parser.
	 */
	private IAirCommand activeCommand;
	
	private String swVersion = "-";
	@SuppressWarnings("unused")
	private boolean mockMode;

	/**
	 * Pan id taken from config, refreshed in onInit and whenever presetEs920Config runs.
	 */
	private String pan_id;
	
	/* =====================================*
	 * For parsing receive data
	 * =====================================*/	
	private static final int MAX_DATA_SIZE = 62;
	/**
	 * Bytes of the frame being assembled; data_size is -1 until a frame's length byte arrives, and
	 * read_index counts the payload bytes stored so far.
	 */
	private byte[] data_buffer = new byte[MAX_DATA_SIZE];
	private int read_index;
	private int data_size;

	private ScheduledExecutorService ttlExecutor;
	private ExecutorService asyncCmdExecutor;
	
	protected Context pi4jContext;
	private DigitalOutput resetPin;
	
	/**
	 * Listeners saved per port id by onStop and reattached by onInit to the ports with the same
	 * id.
	 */
	private Map<String, Collection<IDataPortListener>> listenerMap = new HashMap<>();
	
	/**
	 * Keyed by end device id; the TreeMap keeps listing and stored JSON ordered by id.
	 */
	private Map<String, AirNodeDevice> endDeviceMap = new TreeMap<>();

	/**
	 * Only seeds defaults: 115200 baud, pan id "0001", channel "1", mode 2 and an empty node list.
	 */
	public AirGatewayDevice(Long deviceId) {
		super(deviceId);
		
		MapParams conf = getConfig();
		conf.setString("SerialPortId", "/dev/ttyUSB_CP210X");
		conf.setInt("SerialPortSpeed", 115200);
		conf.setString(KEY_PAN_ID, "0001");
		conf.setString(KEY_RF_CHANNEL, "1");
		conf.setInt(KEY_COMM_MODE, 2);
		conf.setString(KEY_END_DEVICES, "[]");
	}
	
	@Override
	public int getFunctionCode() {
		return 4;
	}
	
	public Pin getPin(String pinName) {
		return pinMap.get(pinName);
	}
	
	public String getPanId() {
		return pan_id;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public AirNodeDevice getEndDevice(String id) {
		return endDeviceMap.get(id);
	}
	
	public List<AirNodeDevice> listEndDevice() {
		return new ArrayList<>(endDeviceMap.values());
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		
		clearPorts();

		// Parser state is reset so that a partial frame from a previous run is not joined to new
		// bytes.
		data_size = -1;
		read_index = 0;
		
		endDeviceMap.clear();
		
		// A bad stored node list or a failing node init is only logged, so the gateway still
		// starts, possibly with fewer nodes.
		try {
			for (AirNodeDevice endDevice : loadEndDevices()) {
				endDeviceMap.put(endDevice.getEndDeviceId(), endDevice);
				endDevice.init(this);
			}
			
			// Listeners are matched by port id because the port objects may be new after
			// re-initialisation.
			for (IDataPort dataPort : getDataPorts()) {
				Collection<IDataPortListener> listeners = listenerMap.get(dataPort.getPortId());
				if (listeners != null && listeners.size() > 0)
					dataPort.addListener(listeners.toArray(new IDataPortListener[0]));
				addPort(dataPort);
			}
		} catch (Exception e) {
			LOGGER.warn(e.getMessage(), e);
		}

		pan_id = getConfig().getString(KEY_PAN_ID);

		/* Pi4J initialization for the reset pin */
		if (!SysRuntime.isDevelopmentMode() && !getConfig().getString(KEY_RESET_PIN, "").isEmpty()) {
			PiGpio piGpio = PiGpio.newNativeInstance();
			pi4jContext = Pi4J.newContextBuilder()
					.noAutoDetect()
					.add(new RaspberryPiPlatform() {
						protected String[] getProviders() {
							return new String[]{"pigpio-digital-output"};
					    }
						public int priority() {
							return 1;
						}
					})
					.add(PiGpioDigitalOutputProvider.newInstance(piGpio))
					.build();
		}
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();

		// The module is reset and reprogrammed at start only when the reset pin name resolves
		// through pinMap; otherwise it keeps whatever settings it already holds.
		if (pi4jContext != null) {
			MapParams config = getConfig();
			String pinName = config.getString(KEY_RESET_PIN, "");
			Pin pin = getPin(pinName);
			if (pin != null) {
				resetPin = pi4jContext.create(DigitalOutput.newConfigBuilder(pi4jContext)
												.id(pin.getName())
												.name(pin.getName())
												.address(pin.getAddress())
												.onState(DigitalState.HIGH)
												.build());
				
				presetEs920Config(config.getString(KEY_PAN_ID), config.getInt(KEY_RF_CHANNEL), config.getInt(KEY_COMM_MODE));
			}
		}
		// Executors are created lazily and nulled in onStop, so a restart gets fresh threads.
		if (asyncCmdExecutor == null)
			asyncCmdExecutor = Executors.newSingleThreadExecutor();
	
		if (ttlExecutor == null)
			ttlExecutor = Executors.newSingleThreadScheduledExecutor();
	
		// Checks each node once a second, starting immediately; only nodes in the map at this
		// point get a task, and nodes first seen later by dataReceived get none.
		for (AirNodeDevice endDevice : endDeviceMap.values()) {
			ttlExecutor.scheduleAtFixedRate(new TtlCheckerTask(endDevice), 0, 1, TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (asyncCmdExecutor != null) {
			try {
				asyncCmdExecutor.shutdownNow();
			} catch (Exception e) {
				LOGGER.warn("async cmd executor thread error.", e);
			}
			asyncCmdExecutor = null;
		}

		if (ttlExecutor != null) {
			try {
				ttlExecutor.shutdownNow();
			} catch (Exception e) {
				LOGGER.warn("TTL checker thread error.", e);
			}
			ttlExecutor = null;
		}

		if (pi4jContext != null && !pi4jContext.isShutdown()) {
			LOGGER.debug("shutdown context. hash=" + pi4jContext.hashCode());
			pi4jContext.shutdown();
		}

		// Listeners are copied out of each port before removal so onInit can restore them;
		// clearing first drops entries left from an earlier stop.
		listenerMap.clear();
		getDataPorts().forEach(port -> {
			listenerMap.put(port.getPortId(), port.getListeners());
			port.removeAllListeners();
		});
		
		super.onStop();
	}

	@Override
	public MapParams executeCommand(MapParams params) throws DeviceException {
		String command = params.getString("command", "");
		
		MapParams response = new MapParams();
		
		try	{
			switch(command) {
			case CMD_LIST:
				// end devices are sent as a JSON string
				response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(endDeviceMap.values()));
				break;
			case CMD_CONFIG:
				// Reprograms the module and saves the values; a timeout or a send failure surfaces
				// as an exception, and the reply then becomes "ng".
				presetEs920Config(params.getString(PARAM_PAN_ID), params.getInt(PARAM_RF_CH), params.getInt(PARAM_COMM_MODE));
				break;
			case CMD_CALIBRATE:
				String edId = params.getString("endDeviceId", "");
				int calibVal = params.getInt("calibrationValue", -1);
				// Needs a non-blank id and a value of 0 or more; otherwise, or for an unknown id,
				// nothing is reserved, yet the reply is still "ok".
				if (!edId.isBlank() && calibVal > -1) {
					AirNodeDevice endDev = getEndDevice(edId);
					if (endDev != null) {
						// Only marks the node; the calibration itself is left to AirNodeDevice.
						endDev.setCo2Calibrating(true);
						endDev.setCo2CalibrationValue(calibVal);
						SysLogger.log(SysLogger.Category.DEVICE, getId(), MessageCode.CALIBRATION_RESERVED,
								getConfig().getString("DeviceName") + "(" + endDev.getEndDeviceId() + ")" + endDev.getName(),
								calibVal);
						LOGGER.info(String.format("%s calibration has been reserved. endDevice=%s, value=%d",
								getConfig().getString("DeviceName"), edId, calibVal));
					}
				}
				break;
			default:
				break;
			}
			
			response.setString("result", "ok");
		} catch (Exception e) {
			response.setString("result", "ng");
			LOGGER.warn(e.getMessage(), e);
		}
		
		return response;
	}

	/**
	 * Saves the settings, pulses the reset pin, then sends a fixed sequence of module commands
	 * that ends with save and start. A command that times out or cannot be sent throws and stops
	 * the sequence. A command that answers with something other than OK is only logged, and the
	 * sequence goes on.
	 */
	private void presetEs920Config(String panId, int rfCh, int commMode) throws AirException {
		try {
			pan_id = panId;
			getConfig().setString(KEY_PAN_ID, panId);
			getConfig().setInt(KEY_RF_CHANNEL, rfCh);
			getConfig().setInt(KEY_COMM_MODE, commMode);
	        
	        DatabaseManager.callInTransaction(() -> {
	        	saveConfig();
	            return null;
	        });

			if (resetPin != null) {
				LOGGER.debug("reset");
				// Holds reset low for 100 ms, then waits 1.5 s after release before any command is
				// sent.
				resetPin.low();
				Thread.sleep(100);
				resetPin.high();
				Thread.sleep(1500);	// add delay
			}
			
			LOGGER.info(String.format("preset coordinator. panId=%s, rfCh=%d, mode=%d", panId, rfCh, commMode));
			
			// communication mode -> bandwidth / spreading factor
			int bw;
			int sf;
			switch(commMode) {
			// default shares case 0, so mode 1 and any unknown value get bw 4 and sf 7; the
			// default mode 2 gives bw 4 and sf 9.
			default:
			case 0:
				// 128 chips
				bw = 4;
				sf = 7;
				break;
			case 2:
				// 512 chips
				bw = 4;
				sf = 9;
				break;
			case 3:
				// 1024 chips
				bw = 3;
				sf = 10;
				break;
			case 4:
				// 2048 chips
				bw = 3;
				sf = 11;
				break;
			}
			
			executeCommand(new AirGatewayCommand("2"));
			
			AirGatewayCommand cmd = new AirGatewayCommand("version");
			executeCommand(cmd);
			if (cmd.isOk()) {
				// swVersion stays "-" unless the version query answers OK.
				swVersion = cmd.getResponse();
			}
			
			executeCommand(new AirGatewayCommand("node", "1"));
			executeCommand(new AirGatewayCommand("channel", "" + rfCh));
			executeCommand(new AirGatewayCommand("panid", panId));
			
			executeCommand(new AirGatewayCommand("ownid", "0000"));
			executeCommand(new AirGatewayCommand("dstid", "0000"));
			executeCommand(new AirGatewayCommand("bw", "" + bw));
			executeCommand(new AirGatewayCommand("sf", "" + sf));
			
			executeCommand(new AirGatewayCommand("ack", "1"));
			executeCommand(new AirGatewayCommand("transmode", "2"));
			executeCommand(new AirGatewayCommand("format", "2"));
			executeCommand(new AirGatewayCommand("rcvid", "1"));
			executeCommand(new AirGatewayCommand("rssi", "1"));
			executeCommand(new AirGatewayCommand("save"));

			executeCommand(new AirGatewayCommand("start"));

		} catch (Exception e) {
			throw new AirException(e);
		}
	}
	
	/**
	 * Commands run one at a time on a single thread, in submit order; a failure is only logged, so
	 * the caller never sees the result.
	 */
	public void executeCommandAsync(IAirCommand command) throws AirException {
		asyncCmdExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					executeCommand(command);
				} catch (AirException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * synchronized keeps one command in flight. wait releases commandLock so dataReceived can
	 * deliver the reply. A wake-up without completion is treated as a timeout.
	 */
	public synchronized void executeCommand(IAirCommand command) throws AirException {
		synchronized (commandLock) {
			activeCommand = command;
			
			try {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(command.getCommandString());
				
				super.sendData(command.getCommandBytes());
			} catch (Exception e) {
				throw new AirException(e);
			}
			
			// With the 10000 ms default, the reply must complete within a single 10 s wait; on
			// success dataReceived clears activeCommand itself.
			while (!command.isCompleted()) {
				try {
					commandLock.wait(command.getTimeout());
					if (!command.isCompleted()) {
						activeCommand = null;
						throw new AirException("time out.");
					}
				} catch (InterruptedException e) {
					throw new AirException(e);
				}
			}
			
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("end. result=" + command.getResponse().trim());
			
			// A non-OK reply is only logged; callers must check isOk themselves, as
			// presetEs920Config does for the version.
			if (!command.isOk()) {
				if (command instanceof AirNodeCommand) {
					AirNodeCommand edCmd = (AirNodeCommand)command;
					LOGGER.warn(String.format("pan_id=%s, address=%s, command=%s, result=%s",
							edCmd.getPanId(), edCmd.getSendAddress(), edCmd.getCommandString(), edCmd.getResponse().trim()));
				} else {
					LOGGER.warn(String.format("command=%s, result=%s",
							command.getCommandString(), command.getResponse().trim()));
				}
			}
		}
	}


	@Override
	public void dataReceived(byte[] data) {
		synchronized (commandLock) {
			try {
				if (activeCommand != null) {
					activeCommand.receive(data);
				} else {
					if (LOGGER.isDebugEnabled())
						LOGGER.debug(BytesUtils.toHexString(data));
					
					// Frame start: the first byte is the payload length, at most 62, and the rest
					// of the chunk is payload; later chunks are appended until read_index reaches
					// that length.
					if (data_size < 0) {
						data_size = data[0] & 0xFF;
						LOGGER.debug("data_size=" + data_size);
						if (data_size > MAX_DATA_SIZE)
							throw new AirException("illegal data size : " + data_size);
						
						System.arraycopy(data, 1, data_buffer, read_index, data.length-1);
						read_index += data.length-1;
					} else if (read_index < data_size) {
						System.arraycopy(data, 0, data_buffer, read_index, data.length);
						read_index += data.length;
					} else if (read_index + data.length > data_size) {
						throw new AirException("data size overflow : expect=" + data_size + ", read=" + (read_index + data.length));
					}
					
					// Example: a chunk of length byte 20 plus 19 bytes, then a chunk of 1 byte,
					// gives read_index 19 and then 20, so the 20-byte payload is handed on and the
					// parser resets.
					if (read_index == data_size) {
						byte[] payload = new byte[data_size];
						System.arraycopy(data_buffer, 0, payload, 0, data_size);
						
						// Payload layout read here: bytes 4–7 hold the pan id and bytes 8–11 the
						// node id, both ASCII, and bytes 12–13 a big-endian dataset id (0x01, 0x02
						// → 258); 14 bytes or fewer is rejected.
						if (data_size > 14) {
							String pid = BytesUtils.toString(payload, 4, 4, "us-ascii");
							String edid = BytesUtils.toString(payload, 8, 4, "us-ascii");
							AirNodeDevice endDevice = getEndDevice(edid);
							
							int datasetId = ((payload[12] & 0xFF) << 8) + (payload[13] & 0xFF);
							// An unknown id creates and persists a new node; a changed dataset id
							// re-initialises the node's ports and persists it as well.
							if (endDevice == null) {
								endDevice = new AirNodeDevice(edid);
								endDevice.setDatasetId(datasetId);
								endDeviceMap.put(edid, endDevice);
								endDevice.init(this);
								storeEndDevices();
							} else {
								// dataset changed: rebuild the ports and store the new setting
								if (endDevice.getDatasetId() != datasetId) {
									endDevice.setDatasetId(datasetId);
									endDevice.init(this);
									storeEndDevices();
								}
							}
							endDevice.setPanId(pid);
	
							endDevice.parseData(this, payload);
						} else {
							LOGGER.warn("illegal data=" + BytesUtils.toHexString(payload));
						}
	
						data_size = -1;
						read_index = 0;
					}
				}
			} catch (Exception e) {
				data_size = -1;
				read_index = 0;
				LOGGER.error(e.getMessage(), e);
			} finally {
				// Wakes executeCommand only once the command reports completion; a partial reply
				// keeps it waiting.
				if (activeCommand != null && activeCommand.isCompleted()) {
					commandLock.notifyAll();
					activeCommand = null;
				}
			}
		}
	}
	
	/**
	 * Blanks a node's RSSI and port values when the node has been silent for longer than its TTL.
	 */
	private class TtlCheckerTask implements Runnable {

		private AirNodeDevice endDevice;
		
		TtlCheckerTask(AirNodeDevice endDevice) {
			this.endDevice = endDevice;
		}
		
		@Override
		public void run() {
			try {
				long currTime = System.currentTimeMillis();
				// Worked TTL: an interval of 60 s gives 60*3*1000+5000 = 185000 ms; an interval of
				// 300 s gives 300*2*1000+5000 = 605000 ms.
				int senseInterval = Math.max(endDevice.getSenseInterval(), endDevice.getConfInterval());
				long ttlMilli = (senseInterval <= 60 ? senseInterval*3 : senseInterval*2) * 1000L + 5000;
				
				// A node with no timestamp counts as updated now, so it cannot expire until it
				// gets a first timestamp.
				long lastUpdatedTime = endDevice.getLastUpdatedTime() != null ? endDevice.getLastUpdatedTime().getTime() : currTime;
				
				if (ttlMilli > 0 && lastUpdatedTime > 0 && (currTime - lastUpdatedTime) > ttlMilli) {
					endDevice.setRssi(null);
					
					// Ports are matched by id prefix, so every port whose id begins with the node
					// id is cleared.
					for (IDataPort sensor : getDataPorts()) {
						if (sensor.getPortId().startsWith(endDevice.getEndDeviceId())) {
							sensor.setValue((Number)null);
						}
					}
					// Resetting the timestamp makes the clearing happen once per TTL window rather
					// than every second.
					endDevice.setLastUpdatedTime(new Date());
				}
			} catch (Exception e) {
				LOGGER.warn("EndDevice checker thread error. EndDeviceId=" + endDevice.getEndDeviceId(), e);
			}
		}
	}
	
	/**
	 * Missing keys fall back to dataset 0, interval 300 and "alkaline"; only the five fields
	 * written by storeEndDevices are read back.
	 */
	private List<AirNodeDevice> loadEndDevices() throws JsonProcessingException {
		MapParams[] edArr = new ObjectMapper().readValue(
				getConfig().getString(KEY_END_DEVICES, "[]"),
				new TypeReference<MapParams[]>() {});
		List<AirNodeDevice> edList = new ArrayList<>();
		for (MapParams params : edArr) {
			AirNodeDevice endDevice = new AirNodeDevice(params.getString("endDeviceId"));
			endDevice.setName(params.getString("name"));
			endDevice.setDatasetId(params.getInt("datasetId", 0));
			endDevice.setConfInterval(params.getInt("confInterval", 300));
			endDevice.setPowerSourceType(params.getString("powerSourceType", "alkaline"));
			edList.add(endDevice);
		}
		return edList;
	}

	/**
	 * Writes the five fields that loadEndDevices reads, then saves the whole config in a
	 * transaction; dataReceived calls it under commandLock when a node is added or its dataset
	 * changes.
	 */
	public void storeEndDevices() throws JsonProcessingException, SQLException {
		List<MapParams> edStoreList = new ArrayList<>();
		for (AirNodeDevice ed : endDeviceMap.values()) {
			MapParams edConf = new AirParams();
			edConf.setString("endDeviceId", ed.getEndDeviceId());
			edConf.setString("name", ed.getName());
			edConf.setInt("datasetId", ed.getDatasetId());
			edConf.setInt("confInterval", ed.getConfInterval());
			edConf.setString("powerSourceType", ed.getPowerSourceType());
			edStoreList.add(edConf);
		}
		ObjectMapper objectMapper = new ObjectMapper();
		String sjson = objectMapper.writeValueAsString(edStoreList);
		getConfig().setString(KEY_END_DEVICES, sjson);

        DatabaseManager.callInTransaction(() -> {
        	saveConfig();
            return null;
        });
	}
}
