/*
 * Holds one sensor end device at a fixed address that is reached through a coordinator, and keeps
 * its latest EC, pH, temperature and humidity readings. init() must run first: it builds the four
 * data ports that measure() and resetValues() write to, and it clears the active flag. measure()
 * sends a mode-change command while the device is not active, then a read command through the
 * coordinator. It copies the result both into this object's fields and into the ports, and stamps
 * the time. The coordinator and the port list are transient and JSON-ignored, so after
 * deserialization they stay null until setCoordinator() and init() set them again.
 */
package jp.co.eldalio.pi.device.yieryi;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Yr3178EndDevice implements Serializable {
	
	
	/**
	 * Excluded from both Java serialization and Jackson output, so a restored device has no
	 * coordinator until setCoordinator() is called.
	 */
	@JsonIgnore
	private transient Yr3178CoordinatorDevice coordinator;
	@JsonIgnore
	private transient List<IDataPort> dataPorts;
	
	// ポート参照
	private transient IDataPort tempPort; 
	private transient IDataPort humidPort; 
	private transient IDataPort ecPort; 
	private transient IDataPort phPort; 
	
	/**
	 * アドレス
	 */
	private int address;

	/**
	 * Boxed so that null can mean "no reading": they start null and resetValues() sets them back
	 * to null.
	 */
	private Float temperature;
	private Short humidity;
	private Float ec;
	private Float ph;
	
	private Date updatedTime;
	
	/**
	 * init() sets this to false, and in this class only setActive() sets it to true; while it is
	 * false, each measure() first sends a ChangePhModeCommand.
	 */
	private boolean active;
	
	private final static Log LOGGER = LogFactory.getLog(Yr3178EndDevice.class);
	
	public Yr3178EndDevice(Yr3178CoordinatorDevice coordinator, int address) {
		this.coordinator = coordinator;
		this.address = address;
	}

	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * 初期化
	 * @throws DeviceException 
	 */
	protected void init() throws DeviceException {
		// Calling init() again drops the old list and port objects and builds four new ones, in
		// the order EC, PH, TEMP, HUMID.
		this.dataPorts = new ArrayList<IDataPort>();
		
		this.ecPort = this.createDataPort(this.getAddress(), "EC", "dS/m");
		this.dataPorts.add(this.ecPort);
		this.phPort = this.createDataPort(this.getAddress(), "PH", "pH");
		this.dataPorts.add(this.phPort);
		this.tempPort = this.createDataPort(this.getAddress(), "TEMP", "℃");
		this.dataPorts.add(this.tempPort);
		this.humidPort = this.createDataPort(this.getAddress(), "HUMID", "%");
		this.dataPorts.add(this.humidPort);
		
		LOGGER.debug("change mode PH.");
		this.active = false;
	}
	
	/**
	 * The port id is built from getAddress(), so address 3 with name "EC" gives "[3]-EC".
	 */
	private IDataPort createDataPort(int address, String name, String unit) {
		DataPortImpl dataPort = new DataPortImpl(
				String.format("[%d]-%s", this.getAddress(), name),
				16388,
				unit);
		return dataPort;
	}
	
	protected void measure() throws DeviceException {
		// モード切り替え
		if (!this.isActive()) {
			this.coordinator.executeYr3178Command(new ChangePhModeCommand(this.address));
		}
		
		// The command object carries its own result: getData() is read only after
		// executeYr3178Command has run it.
		ReadDataCommand command = new ReadDataCommand(this.getAddress());
		this.coordinator.executeYr3178Command(command);
		Yr3178Data data = command.getData();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("values=" + data);
		}
		this.temperature = data.getTemperature();
		this.humidity = data.getHumidity();
		this.ec = data.getEc();
		this.ph = data.getPh();
		// These assignments are reached only after both commands return; if either throws
		// DeviceException, the fields, the ports and updatedTime keep their previous values.
		this.updatedTime = new Date();

		
		this.ecPort.setValue(data.getEc());
		this.phPort.setValue(data.getPh());
		this.tempPort.setValue(data.getTemperature());
		this.humidPort.setValue(data.getHumidity());
	}
	
	/**
	 * Clears the readings and every port value but leaves updatedTime alone; getDataPorts() is
	 * null until init() has run.
	 */
	void resetValues() {
		this.temperature = null;
		this.humidity = null;
		this.ec = null;
		this.ph = null;
		
		for (IDataPort dp : getDataPorts()) {
			dp.setValue(null);
		}
	}
	public Yr3178CoordinatorDevice getCoordinator() {
		return coordinator;
	}
	public void setCoordinator(Yr3178CoordinatorDevice coordinator) {
		this.coordinator = coordinator;
	}
	public List<IDataPort> getDataPorts() {
		return dataPorts;
	}
	public void setDataPorts(List<IDataPort> dataPorts) {
		this.dataPorts = dataPorts;
	}
	public int getAddress() {
		return address;
	}
	public void setAddress(int address) {
		this.address = address;
	}
	public Float getTemperature() {
		return temperature;
	}
	public void setTemperature(Float temperature) {
		this.temperature = temperature;
	}
	public Short getHumidity() {
		return humidity;
	}
	public void setHumidity(Short humidity) {
		this.humidity = humidity;
	}
	public Float getEc() {
		return ec;
	}
	public void setEc(Float ec) {
		this.ec = ec;
	}
	public Float getPh() {
		return ph;
	}
	public void setPh(Float ph) {
		this.ph = ph;
	}
	public Date getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}

}
