/*
 * Represents one sensor at a Modbus address behind the coordinator: init creates its seven data
 * ports and reads its identification, and measure, called each round by the coordinator, polls the
 * measurement-done register and, when ready, reads raw values and publishes them scaled. The
 * active flag set by init decides whether measure queries the sensor or just clears its ports.
 * Identification fields are also filled by bean copying and written as JSON for the search and
 * list commands, with the transient links left out.
 */
package jp.co.eldalio.pi.device.murata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Slt5009EndDevice implements Serializable {
    @JsonIgnore
    private transient Slt5009CoordinatorDevice coordinator;
    @JsonIgnore
    private transient List<IDataPort> dataPorts;
    private int address;
    private boolean active;
    private int majorVersion; // ソフトウェアメジャーバージョン
    private int minorVersion; // ソフトウェアマイナーバージョン
    private int revision; // ソフトウェア改定版
    private int serialNo; // シリアルNo

    private transient IDataPort tempPort;
    private transient IDataPort vwcSoilPort;
    private transient IDataPort vwcRWPort;
    private transient IDataPort vwcCPPort;
    private transient IDataPort ecBulkPort;
    private transient IDataPort ecPorePort;
    private transient IDataPort ecPoreCocoPort;

    private static final Log LOGGER = LogFactory.getLog(Slt5009EndDevice.class);

    /**
     * コンストラクタ
     * @param address アドレス
     * @param coordinator コーディネータ
     */
    public Slt5009EndDevice(Slt5009CoordinatorDevice coordinator, int address) {
        this.coordinator = coordinator;
        this.address = address;
    }

    /**
     * 接続確認
     * @return 接続確認
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * ソフトウェアメジャーバージョン
     * @return ソフトウェアメジャーバージョン
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    /**
     * ソフトウェアマイナーバージョン
     * @return ソフトウェアマイナーバージョン
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    /**
     * ソフトウェア改定版
     * @return ソフトウェア改定版
     */
    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * シリアルNo
     * @return シリアルNo
     */
    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Must run before measure or resetValues, which use these ports; address 2, for instance,
     * gives names such as "[2]-TEMP".
     */
    protected void init() throws Slt5009Exception {
        dataPorts = new ArrayList<>();
        tempPort = createDataPort(getAddress(), "TEMP", "℃");
        dataPorts.add(tempPort);
        vwcSoilPort = createDataPort(getAddress(), "VWC_SOIL", "%");
        dataPorts.add(vwcSoilPort);
        vwcRWPort = createDataPort(getAddress(), "VWC_ROCK_WOOL", "%");
        dataPorts.add(vwcRWPort);
        vwcCPPort = createDataPort(getAddress(), "VWC_COCO_PEAT", "%");
        dataPorts.add(vwcCPPort);
        ecBulkPort = createDataPort(getAddress(), "EC_BULK", "dS/m");
        dataPorts.add(ecBulkPort);
        ecPorePort = createDataPort(getAddress(), "EC_PORE", "dS/m");
        dataPorts.add(ecPorePort);
        ecPoreCocoPort = createDataPort(getAddress(), "EC_PORE_COCO", "dS/m");
        dataPorts.add(ecPoreCocoPort);

        // Ports are created first, so they exist even when this read fails; a failure marks the
        // device inactive and is rethrown.
        try {
            ReadIdentificationCommand command = new ReadIdentificationCommand(getAddress());
            coordinator.executeSlt5009Command(command);
            majorVersion = command.getMajorVersion();
            minorVersion = command.getMinorVersion();
            revision = command.getRevision();
            serialNo = command.getSerialNo();
            active = true;
        } catch (Slt5009Exception e) {
            active = false;
            throw e;
        }
    }

    private IDataPort createDataPort(int address, String name, String unit) {
        // The name is the device address in brackets followed by the reading name.
        DataPortImpl dataPort = new DataPortImpl(
                String.format("[%d]-%s", getAddress(), name),
                16388,
                unit
        );

        return dataPort;
    }

    protected void measure() throws Slt5009Exception {
        Slt5009Exception ex = null;
        // Up to two attempts. An attempt that reads state 1 publishes values and stops; any other
        // state moves straight to the next attempt, and if both see it, no exception is raised and
        // the ports keep their previous values.
        for (int i = 0; i < 2; i++) {
            try {
                // An inactive device has its ports cleared instead of being queried.
                if (isActive()) {
                    ReadStateCommand stateCommand = new ReadStateCommand(getAddress());
                    coordinator.executeSlt5009Command(stateCommand);
                    int state = stateCommand.getState();
                    if (state == 1) {
                        ReadDataCommand dataCommand = new ReadDataCommand(getAddress());
                        coordinator.executeSlt5009Command(dataCommand);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("values=" + dataCommand.getValues());
                        }

                        // Scaling: TEMP 0.0625 per count, so raw 400 gives 25.0 ℃ and the
                        // sign-extended -16 gives -1.0 ℃; VWC 0.1 per count, 253 giving about 25.3
                        // %; EC 0.001 per count, 1500 giving 1.5 dS/m.
                        tempPort.setValue(dataCommand.getValue(ReadDataCommand.TEMP) * 0.0625);
                        vwcSoilPort.setValue(dataCommand.getValue(ReadDataCommand.VWC_SOIL) * 0.1);
                        vwcRWPort.setValue(dataCommand.getValue(ReadDataCommand.VWC_ROCK_WOOL) * 0.1);
                        vwcCPPort.setValue(dataCommand.getValue(ReadDataCommand.VWC_COCO_PEAT) * 0.1);
                        ecBulkPort.setValue(dataCommand.getValue(ReadDataCommand.EC_BULK) * 0.001);
                        ecPorePort.setValue(dataCommand.getValue(ReadDataCommand.EC_PORE) * 0.001);
                        ecPoreCocoPort.setValue(dataCommand.getValue(ReadDataCommand.EC_PORE_COCO) * 0.001);
                        // A success clears any error kept from the first attempt.
                        ex = null;
                        break;
                    }
                } else {
                    resetValues();
                }
            } catch (Slt5009Exception e) {
                // The error is kept and thrown only if no later attempt succeeds, e.g. a failure
                // followed by a not-ready state still throws.
                ex = e;
            }
        }

        // On failure all ports are nulled so they hold no stale readings, then the error reaches
        // the coordinator's scheduled task.
        if (ex != null) {
            resetValues();
            throw ex;
        }
    }

    private void resetValues() {
        // Needs dataPorts, so init must have run first.
        for (IDataPort dp : getDataPorts()) {
            dp.setValue(null);
        }
    }

    public Slt5009CoordinatorDevice getCoordinator() {
        return coordinator;
    }

    public void setCoordinator(Slt5009CoordinatorDevice coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Returns the live list, whose entries the coordinator registers as its own ports.
     */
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
}
