/*
 * Drives a chain of sensors over a serial port: configured end-device addresses become
 * Slt5009EndDevice objects whose data ports this device exposes. A scheduled task broadcasts a
 * measurement start, waits, then has each end device poll and read its sensor. Every request goes
 * through executeSlt5009Command, which sends one command at a time and blocks until dataReceived,
 * which receives incoming bytes, completes it or the timeout passes; activeCommand is the hand-off
 * between the two, guarded by commandLock. executeCommand adds search, list and address-change
 * requests.
 */
package jp.co.eldalio.pi.device.murata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

public class Slt5009CoordinatorDevice extends UartDeviceBase {
    /**
     * 端末デバイス設定
     */
    private static final String KEY_END_DEVICES = "EndDevices";

    /**
     * command name: 端末デバイス検索
     */
    private static final String CMD_SEARCH = "search";

    /**
     * command name: 端末デバイス一覧を返す
     */
    private static final String CMD_LIST = "list";

    /**
     * command name: 端末デバイスのアドレスを変更する
     */
    private static final String CMD_CHANGE_ADDRESS = "changeAddress";

    /**
     * command param name: アドレス
     */
    private static final String PARAM_ADDRESS = "address";

    /**
     * command param name: 新しいアドレス
     */
    private static final String PARAM_NEW_ADDRESS = "newAddress";

    /**
     * status name: 検出した端末デバイス
     */
    private static final String PARAM_END_DEVICE = "endDevice";


    private static final Log LOGGER = LogFactory.getLog(Slt5009CoordinatorDevice.class);

    /**
     * コンストラクタ
     *
     * @param deviceId デバイスID
     */
    public Slt5009CoordinatorDevice(Long deviceId) {
        super(deviceId);

        // Defaults: /dev/ttyUSB0 at 9600 baud, 8 data bits, 1 stop bit, no parity or flow control,
        // a 10-second sense interval and no end devices; config written afterwards replaces them,
        // as main does.
        MapParams conf = getConfig();
        conf.setString("SerialPortId", "/dev/ttyUSB0");
        conf.setInt("SerialPortSpeed", 9600);
        conf.setInt("SerialDataBits", 8);
        conf.setInt("SerialStopBits", 1);
        conf.setString("SerialParity", "none");
        conf.setString("SerialFlowControl", "none");
        conf.setInt("SenseInterval", 10);
        conf.setString(KEY_END_DEVICES, "[]");
    }

    private ScheduledExecutorService executorService;
    private List<Slt5009EndDevice> endDevices;
    private Object commandLock = new Object();
    /**
     * Command awaiting reply bytes; set by executeSlt5009Command, fed and cleared by dataReceived.
     */
    private Slt5009Command activeCommand;

    @Override
    protected void onInit() throws Exception {
        super.onInit();

        endDevices = new ArrayList<>();
        // Expects a JSON int array, e.g. "[1,3]" gives end devices at addresses 1 and 3;
        // unparsable text is logged and leaves the list empty.
        String edIds = getConfig().getString(KEY_END_DEVICES, "[]");
        try {
            int[] edList = new ObjectMapper().readValue(edIds, new TypeReference<int[]>(){});
            for (int id : edList) {
                Slt5009EndDevice endDevice = new Slt5009EndDevice(this, id);
                endDevices.add(endDevice);
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage(), e);
        }
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        // Ports are rebuilt from the end devices on each start.
        clearPorts();

        for (Slt5009EndDevice ed : endDevices) {
            // init queries the sensor over the serial link; if it throws, onStart ends there,
            // skipping later devices and the scheduler.
            ed.init();
            if (ed.getDataPorts().size() > 0) {
                addPort(ed.getDataPorts().toArray(new IDataPort[] {}));
            }
        }

        // The null check keeps a repeated start from creating a second executor; with no end
        // devices nothing is scheduled.
        if (executorService == null && endDevices.size() > 0) {
            executorService = Executors.newSingleThreadScheduledExecutor();

            int period = getConfig().getInt("SenseInterval", 0);
            // A SenseInterval of 0 or less leaves the executor created but idle.
            if (period > 0) {
                executorService.scheduleAtFixedRate(() -> {
                    try {
                        // 測定命令を発行
                        StartMeasureCommand startMeasureCommand = new StartMeasureCommand(0);
                        executeSlt5009Command(startMeasureCommand);
                        // Gives the sensors 3 s to measure before they are polled.
                        Thread.sleep(3000);
                        // Devices are polled in order; an exception from one skips the rest of the
                        // round and setState and goes to notifyException. Rounds run at a fixed
                        // rate on one thread, so a slow round delays the next instead of
                        // overlapping it.
                        for (Slt5009EndDevice ed : endDevices) {
                            ed.measure();
                        }
                        setState(0);
                    } catch (Exception e) {
                        notifyException(e);
                    }
                }, 0, period, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    protected void onStop() throws Exception {
        if (executorService != null) {
            executorService.shutdown();
            // Waits up to 3 s for a running round; the field is nulled so a later onStart builds a
            // new executor.
            executorService.awaitTermination(3, TimeUnit.SECONDS);
            executorService = null;
        }

        super.onStop();
    }

    @Override
    public MapParams executeCommand(MapParams params) throws DeviceException {
        String command = params.getString("command", "");
        MapParams response = new MapParams();
        try {
            switch (command) {
                case CMD_SEARCH:
                    // Probes one address (default 1) without adding it to the configured end
                    // devices.
                    int address = params.getInt(PARAM_ADDRESS, 1);
                    ReadIdentificationCommand idCmd = new ReadIdentificationCommand(address);
                    executeSlt5009Command(idCmd);

                    Slt5009EndDevice ed = new Slt5009EndDevice(this, address);
                    // Copies the matching properties (address, version fields, serial number) from
                    // the command; active stays false, and @JsonIgnore keeps the coordinator and
                    // data ports out of the JSON.
                    BeanUtils.copyProperties(idCmd, ed);
                    response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(ed));
                    response.setString("result", "ok");
                    break;

                case CMD_LIST:
                    response.put(PARAM_END_DEVICE, new ObjectMapper().writeValueAsString(endDevices));
                    response.setString("result", "ok");
                    break;

                case CMD_CHANGE_ADDRESS:
                    // Both addresses must be positive, otherwise the result is ng and nothing is
                    // sent. An unknown command returns a response with no result key.
                    address = params.getInt(PARAM_ADDRESS, 0);
                    int newAddress = params.getInt(PARAM_NEW_ADDRESS, 0);
                    if (address > 0 && newAddress > 0) {
                        ChangeAddressCommand chgCmd = new ChangeAddressCommand(address, newAddress);
                        executeSlt5009Command(chgCmd);

                        response.setString("result", "ok");
                    } else {
                        response.setString("result", "ng");
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure, including a sensor timeout, is reported as ng and logged.
            response.setString("result", "ng");
            LOGGER.warn(e.getMessage(), e);
        }

        return response;
    }

    /**
     * Synchronizing on this makes callers such as the scheduler thread and executeCommand take
     * turns, so one command is in flight at a time.
     */
    protected synchronized void executeSlt5009Command(Slt5009Command command) throws Slt5009Exception {
        try {
            // Set before sending so reply bytes arriving at once are routed to this command.
            activeCommand = command;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("command=[" + BytesUtils.toHexString(command.toBytes()) + "]");
            }

            // Sending while holding commandLock means dataReceived cannot handle the reply until
            // wait releases the lock, so its notify cannot be missed.
            synchronized (commandLock) {
                // waiting for ready.
                Thread.sleep(10);

                sendData(command.toBytes());
                // Only one wait is allowed: any wake-up without completion, including dataReceived
                // dropping the command after a read error, surfaces as "time out." while the real
                // cause is only logged there.
                while (!command.isCompleted()) {
                    commandLock.wait(command.getTimeout());
                    if (!command.isCompleted()) {
                        activeCommand = null;
                        throw new Slt5009Exception("time out.");
                    }
                }

                // wait for ready.
                Thread.sleep(10);
            }

            if (LOGGER.isDebugEnabled() && command.getResponse() != null) {
                LOGGER.debug("response=[" + BytesUtils.toHexString(command.getResponse()) + "]");
            }
        } catch (Slt5009Exception e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as interruption, are wrapped so callers handle one exception
            // type.
            throw new Slt5009Exception(e);
        }
    }

    @Override
    public void dataReceived(byte[] data) {
        // Runs under commandLock, so it never touches activeCommand while a sender is between
        // sending and waiting.
        synchronized (commandLock) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("data=[" + BytesUtils.toHexString(data) + "]");
            }

            // Bytes arriving with no pending command are logged and dropped.
            if (activeCommand != null) {
                try {
                    activeCommand.read(data);
                    if (activeCommand.isCompleted()) {
                        activeCommand = null;
                        commandLock.notifyAll();
                    }
                } catch (Slt5009Exception e) {
                    LOGGER.warn("error", e);
                    // On an error the command is dropped and the waiter woken; it then sees no
                    // completion and throws.
                    activeCommand = null;
                    commandLock.notifyAll();
                }
            }
        }
    }

    /**
     * Manual run: one end device at address 1 on COM3, sensing for 30 s, then stopped.
     */
    public static final void main(String[] args) throws Exception {
        System.out.println("start");
        SysRuntime.setDevelopmentMode(true);
        Slt5009CoordinatorDevice device = new Slt5009CoordinatorDevice(0L);
        device.getConfig().setString("SerialPortId", "COM3");
        device.getConfig().setString(KEY_END_DEVICES, "[1]");
        device.init();
        device.onStart();
        Thread.sleep(30_000);

        device.onStop();

        System.out.println("stop");
    }
}
