/*
 * Represents one sensor at a bus address, reached through the coordinator's executeSDI12Command.
 * init identifies the sensor, copies its identification into this object, asks a measurement once
 * to learn how many values it reports and creates one data port per value; it must run before
 * measure. measure then repeats the measurement, reads the values group by group and writes them
 * into the ports in order. The active flag set by init decides whether measure runs at all.
 */
package jp.co.eldalio.pi.device.sdi12;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

/**
 * センサーデバイス
 */
public class SDI12EndDevice implements Serializable {
	/**
	 * The coordinator and ports are runtime links, kept out of both Java serialization and JSON.
	 */
	@JsonIgnore
	private transient SDI12CoordinatorDevice coordinator;
	@JsonIgnore
	private transient List<IDataPort> dataPorts;

	/** アドレス */
	private String address;
	// 以下センサー情報
	private String vendor;
	private String sensorModel;
	private String sdi12Version;
	private String sensorVersion;
	private String serialNo;
	/** 稼働中か */
	private boolean active;
	/**
	 * Starts from the coordinator's CRC setting and may be switched off by init for older sensors;
	 * used to choose M or MC and to check D replies.
	 */
	private boolean crc;

	private static final Log LOGGER = LogFactory.getLog(SDI12EndDevice.class);

	public SDI12EndDevice(SDI12CoordinatorDevice coordinator, String address, boolean crcMode) {
		this.coordinator = coordinator;
		this.address = address;
		this.crc = crcMode;
	}

	/**
	 * @return address
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * @return coordinator
	 */
	public SDI12CoordinatorDevice getCoordinator() {
		return coordinator;
	}

	/**
	 * @return vendor
	 */
	public String getVendor() {
		return vendor;
	}
	/**
	 * @param vendor セットする vendor
	 */
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	/**
	 * @return sensorModel
	 */
	public String getSensorModel() {
		return sensorModel;
	}
	/**
	 * @return sdi12Version
	 */
	public String getSdi12Version() {
		return sdi12Version;
	}
	/**
	 * @return sensorVersion
	 */
	public String getSensorVersion() {
		return sensorVersion;
	}
	/**
	 * @return serialNo
	 */
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * @param address セットする address
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @param sensorModel セットする sensorModel
	 */
	public void setSensorModel(String sensorModel) {
		this.sensorModel = sensorModel;
	}

	/**
	 * @param sdi12Version セットする sdi12Version
	 */
	public void setSdi12Version(String sdi12Version) {
		this.sdi12Version = sdi12Version;
	}

	/**
	 * @param sensorVersion セットする sensorVersion
	 */
	public void setSensorVersion(String sensorVersion) {
		this.sensorVersion = sensorVersion;
	}

	/**
	 * @param serialNo セットする serialNo
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	
	/**
	 * @return dataPorts
	 */
	public List<IDataPort> getDataPorts() {
		return dataPorts;
	}
	
	/**
	 * 稼働中か
	 * @return 稼働中ならtrue
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * デバイス初期化
	 */
	protected void init() {
		// Reset first, so a failed init leaves an empty list and the coordinator registers no
		// ports for this device.
		dataPorts = new ArrayList<>();
		try {
			// デバイス接続チェック
			SendIdentificationCommand idtCmd = new SendIdentificationCommand(getAddress());
			coordinator.executeSDI12Command(idtCmd);
			// Copies vendor, model, SDI-12 version, sensor version and serial number, whose getter
			// names match this class's setters.
			BeanUtils.copyProperties(idtCmd, this);
			if (getSdi12Version() != null) {
				float sdiVer = Float.parseFloat(getSdi12Version());
				// The version is built as "1.3" from the reply digits "13"; anything below 1.3,
				// such as "1.2", turns CRC requests off.
				if (sdiVer < 1.3f) {
					crc = false;
				}
			}

			// 測定開始コマンド
			StartMeasurementCommand measureCmd = new StartMeasurementCommand(getAddress(), crc);
			coordinator.executeSDI12Command(measureCmd);
			// Only the value count is used here; the values of this first measurement are not
			// read.
			int dataNum = measureCmd.getDataNum();

			for (int i = 0; i < dataNum; i++) {
				// Port names combine address, model and index, so address "1", model "ABC123" and
				// 2 values give "[1]ABC123-0" and "[1]ABC123-1".
				DataPortImpl dataPort = new DataPortImpl(String.format("[%s]%s-%d", getAddress(),
						getSensorModel(), i), 16388);
				dataPorts.add(dataPort);
			}

			active = true;
		} catch (SDI12Exception e) {
			// 初期化エラー
			this.active = false;
			// A sensor that fails identification or measurement stays inactive and measure skips
			// it on every cycle.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * デバイス測定
	 */
	protected void measure() {
		if (!isActive()) {
			return;
		}

		try {
			// 測定開始コマンド
			StartMeasurementCommand measureCmd = new StartMeasurementCommand(getAddress(), crc);
			coordinator.executeSDI12Command(measureCmd);
			// Waits the seconds the sensor reported before asking for data; a readySec of 0 skips
			// the wait.
			Thread.sleep(measureCmd.getReadySec() * 1000L);

			// 測定値送信コマンド
			int dataNum = 0;
			// Data groups D0 to D9 are read in turn until every port has a value; values are
			// assigned in arrival order across groups.
			for(int i = 0; i <= 9; i++) {
				SendDataCommand dataCmd = new SendDataCommand(getAddress(), i , crc);
				coordinator.executeSDI12Command(dataCmd);
				// A group with no parsed values, including one rejected for a header or CRC
				// mismatch, fails the whole cycle.
				if (dataCmd.getDataList().isEmpty() && !dataPorts.isEmpty()) {
					throw new SDI12Exception("No data in reply to D" + i + " from " + getAddress());
				}
				for (int j = 0; j < dataCmd.getDataList().size(); j++) {
					// Values beyond the number of ports are ignored; with 5 ports, D0 giving 3
					// values and D1 giving 2 fill ports 0 to 4 and stop.
					if (dataNum < dataPorts.size()) {
						IDataPort dp = dataPorts.get(dataNum);
						dp.setValue(dataCmd.getDataList().get(j));
						dataNum++;
					}
				}
				
				// 全データを取得できたら終了
				if (dataNum >= dataPorts.size()) {
					// With no ports this exits right after D0.
					break;
				}
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// On any failure every port is set to null so no value from an earlier cycle remains.
			for (IDataPort port : dataPorts) {
				port.setValue(null);
			}
		}
	}
}
