package jp.co.eldalio.pi.device.sensiphia;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * エンドデバイス<br>
 * 
 */
public class Ros2EndDevice implements Serializable {

	@JsonIgnore
	private transient Ros2CoordinatorDevice coordinator;

	/** 端子データ */
	@JsonIgnore
	private transient List<IDataPort> dataPorts;

	/** ノードアドレス */
	private int address;

	/** 終端抵抗 */
	private int terminator;

	/** 利用可能 */
	private boolean active;

	/** メジャーバージョン */
	private int majorVersion;

	/** マイナーバージョン */
	private int minorVersion;

	/** パッチ */
	private int patch;

	/** シリアルNo */
	private int serialNo;

	private transient IDataPort tempPort;
	private transient IDataPort vwc0Port;
	private transient IDataPort vwc1Port;

	private static final Log LOGGER = LogFactory.getLog(Ros2EndDevice.class);

	/**
	 * @param coordinator
	 * @param address
	 */
	public Ros2EndDevice(Ros2CoordinatorDevice coordinator, int address) {
		this.coordinator = coordinator;
		this.address = address;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the majorVersion
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * @param majorVersion
	 *            the majorVersion to set
	 */
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	/**
	 * @return the minorVersion
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @param minorVersion
	 *            the minorVersion to set
	 */
	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * @return the patch
	 */
	public int getPatch() {
		return patch;
	}

	/**
	 * @param patch
	 *            the patch to set
	 */
	public void setPatch(int patch) {
		this.patch = patch;
	}

	/**
	 * @return the serialNo
	 */
	public int getSerialNo() {
		return serialNo;
	}

	/**
	 * @param serialNo
	 *            the serialNo to set
	 */
	public void setSerialNo(int serialNo) {
		this.serialNo = serialNo;
	}

	/**
	 * 終端抵抗を取得
	 * 
	 * @throws Ros2Exception
	 */
	public void readTerminator() throws Ros2Exception {
		ReadTerminatorCommand command = new ReadTerminatorCommand(getAddress());
		coordinator.executeRos2Command(command);
		this.terminator = command.getTerminator();
	}

	/**
	 * 初期化
	 */
	protected void init() throws Ros2Exception {
		// Ports exist before any device command, so resetValues works even when the ID read fails.
		// active is true only if both the ID and terminator reads succeed.
		dataPorts = new ArrayList<>();
		tempPort = createDataPort(getAddress(), "TEMP", "℃");
		dataPorts.add(tempPort);

		vwc0Port = createDataPort(getAddress(), "VWC0", "%");
		dataPorts.add(vwc0Port);

		vwc1Port = createDataPort(getAddress(), "VWC1", "%");
		dataPorts.add(vwc1Port);

		// データ取得
		try {
			ReadIdentificationCommand command = new ReadIdentificationCommand(getAddress());
			coordinator.executeRos2Command(command);
			majorVersion = command.getMajorVersion();
			minorVersion = command.getMinorVersion();
			patch = command.getPatch();
			serialNo = command.getSerialNo();
			this.active = true;
		} catch (Ros2Exception e) {
			this.active = false;
			throw e;
		}

		// 終端抵抗を取得
		try {
			readTerminator();
		} catch (Ros2Exception e) {
			this.active = false;
			throw e;
		}
	}

	/**
	 * データポートを作成
	 * 
	 * @param address
	 * @param name
	 * @param unit
	 * @return データポート
	 */
	private IDataPort createDataPort(int address, String name, String unit) {
		// The name uses getAddress(), not the parameter, giving for example "[1]-TEMP".
		DataPortImpl dataPort = new DataPortImpl(String.format("[%d]-%s", getAddress(), name), 16388, unit);
		return dataPort;
	}

	/**
	 * 測定処理
	 * 
	 * @throws Ros2Exception
	 */
	protected void measure() throws Ros2Exception {
		// Polls up to 5 times at 1 s intervals. If the status never reaches 0 without an error,
		// the ports keep their previous values and nothing is thrown.
		Ros2Exception ex = null;
		StartMeasureCommand startMeasureCommand = new StartMeasureCommand(getAddress());
		// 計測開始コマンドを送信
		coordinator.executeRos2Command(startMeasureCommand);
		// 測定完了まで待つ(1秒間隔で最大5回)
		for (int i = 0; i < 5; i++) {
			try {
				if (this.isActive()) {
					Thread.sleep(1000);
					ReadStatusCommand stateCommand = new ReadStatusCommand(getAddress());
					coordinator.executeRos2Command(stateCommand);
					int status = stateCommand.getStatus();
					if (status == 0) {
						// データ取得
						ReadDataCommand dataCommand = new ReadDataCommand(getAddress());
						coordinator.executeRos2Command(dataCommand);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("values=" + dataCommand.getValues());
						}
						if (dataCommand.getValue(ReadDataCommand.RESULT) == 0) {
							// Raw registers are scaled by 0.1. TEMP 235 becomes 23.5 ℃.
							tempPort.setValue(dataCommand.getValue(ReadDataCommand.TEMP) * 0.1D);
							vwc0Port.setValue(dataCommand.getValue(ReadDataCommand.VWC_0) * 0.1D);
							vwc1Port.setValue(dataCommand.getValue(ReadDataCommand.VWC_1) * 0.1D);
						} else {
							LOGGER.error("result error.");
							resetValues();
						}
						// Clears an error from an earlier poll so that a later success does not
						// throw.
						ex = null;
						break;
					}
				} else {
					// An inactive device still gets the start command, but its ports are cleared
					// on each pass.
					resetValues();
				}
			} catch (Ros2Exception e) {
				ex = e;
			} catch (InterruptedException e) {
				throw new Ros2Exception(e);
			}
		}
		if (ex != null) {
			resetValues();
			throw ex;
		}
	}

	/**
	 * 端子値をクリア
	 */
	private void resetValues() {
		// This requires init to have created dataPorts.
		for (IDataPort dp : getDataPorts()) {
			dp.setValue(null);
		}
	}

	/**
	 * @return the coordinator
	 */
	public Ros2CoordinatorDevice getCoordinator() {
		return coordinator;
	}

	/**
	 * @param coordinator
	 *            the coordinator to set
	 */
	public void setCoordinator(Ros2CoordinatorDevice coordinator) {
		this.coordinator = coordinator;
	}

	/**
	 * @return the dataPorts
	 */
	public List<IDataPort> getDataPorts() {
		return dataPorts;
	}

	/**
	 * @param dataPorts
	 *            the dataPorts to set
	 */
	public void setDataPorts(List<IDataPort> dataPorts) {
		this.dataPorts = dataPorts;
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(int address) {
		this.address = address;
	}

	/**
	 * @return the terminator
	 */
	public int getTerminator() {
		return terminator;
	}

	/**
	 * @param terminator
	 *            the terminator to set
	 */
	public void setTerminator(int terminator) {
		this.terminator = terminator;
	}

}
