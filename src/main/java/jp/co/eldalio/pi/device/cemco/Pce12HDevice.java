/*
 * Drives an EC/pH control unit over a serial line. It exposes sensor, input-switch and pump ports,
 * polls the unit on a fixed schedule, and sends pump and mode writes. Every exchange goes through
 * executeCommand(PceCommandBase). That method sends a command's bytes and waits on receiveLock
 * until dataReceived has fed a full frame to activeCommand, with up to three attempts. onStart
 * first copies the unit's settings into the config and then schedules polling; saveConfig writes
 * edited settings back and asks the unit to store them. The static accessLock keeps polling, the
 * startup read and saveConfig from interleaving their exchanges.
 */
package jp.co.eldalio.pi.device.cemco;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.DeviceException;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.UartDeviceBase;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Cemco EC/pH 制御ユニット 12H に関するデバイスクラス。
 *
 */
public class Pce12HDevice extends UartDeviceBase implements IDataPortListener, ILicensee {

    /** 設定項目リスト */
    private static final PceMetadata[] CONF_METADATA = {
            new PceMetadata(1, 0, "EcTempCorrType", null, 0),
            new PceMetadata(2, 0, "EcTempCorrVal", null, 1),
            new PceMetadata(4, 0, "EcExtInterlock", null, 0),
            new PceMetadata(5, 0, "EcL1Interlock", null, 0), 
            new PceMetadata(7, 0, "EcSet", "mS/cm", 2), 
            new PceMetadata(8, 0, "EcDiff", "mS/cm", 2), 
            new PceMetadata(9, 0, "EcOffTime", "sec", 0),
            new PceMetadata(10, 0, "PhTempCorrType", null, 0),
            new PceMetadata(11, 0, "PhExtInterlock", null, 0),
            new PceMetadata(12, 0, "PhL1Interlock", null, 0),
            new PceMetadata(13, 0, "PhAcidSet", "pH", 2),
            new PceMetadata(14, 0, "PhAlkaliSet", "pH", 2),
            new PceMetadata(15, 0, "PhDiff", "pH", 2), 
            new PceMetadata(17, 0, "PhOffTime", "sec", 0),
            new PceMetadata(19, 0, "EcOnTime", "sec", 0),
            new PceMetadata(20, 0, "PhOnTime", "sec", 0),
            new PceMetadata(22, 0, "EcProtect", null, 0),
            new PceMetadata(23, 0, "EcProtectTimer", "sec", 0),
            new PceMetadata(24, 0, "PhProtect", null, 0),
            new PceMetadata(25, 0, "PhProtectTimer", "sec", 0),
            new PceMetadata(26, 0, "EcStartTimer", null, 0),
            new PceMetadata(27, 0, "PhStartTimer", null, 0),
            new PceMetadata(109, 1, "SoftwareVersion", null, 0) };
    
    /** EC値（0.01mS/cm単位） */
    private static final PceMetadata EC_VALUE_METADATA = new PceMetadata(PceDataNumber.EC_VALUE, 1,
            "EC", "mS/cm", 2);

    /** EC測定時の溶液温度（0.1℃単位） */
    private static final PceMetadata EC_TEMP_METADATA = new PceMetadata(PceDataNumber.EC_TEMP, 1,
            "TEMP_EC", "℃", 1);
    
    /** pH値 */
    private static final PceMetadata PH_VALUE_METADATA = new PceMetadata(PceDataNumber.PH_VALUE, 1,
            "PH", "pH", 2);

    /** pH測定時の溶液温度（0.1℃単位） */
    private static final PceMetadata PH_TEMP_METADATA = new PceMetadata(PceDataNumber.PH_TEMP, 1,
            "TEMP_PH", "℃", 1);

    /** 外部入力信号の読み取り（PortId EXT_IN/L1_IN） */
    private static final PceMetadata CTRL_IN_METADATA = new PceMetadata(PceDataNumber.CONTROL_INPUT, 1,
            "CTRL_IN", null, 0);
    
    /** 動作ポンプの状態（PortId EC_PUMP_IN/ACID_PUMP_IN/ALKALI_PUMP_IN） */
    private static final PceMetadata CTRL_OUT_METADATA = new PceMetadata(PceDataNumber.CONTROL_OUTPUT, 1,
            "CTRL_OUT", null, 0);
    
    /** システムエラー状態 */
    private static final PceMetadata SYSERR_METADATA = new PceMetadata(PceDataNumber.SYSTEM_ERROR_FLAGS, 1,
            "SYS_ERR", null, 0);
    
    /** EC/PHシステム設定の保存。0を書き込むとEEPROMへの保存動作。 */
    private static final PceMetadata EEPROM_METADATA = new PceMetadata(PceDataNumber.EEPROM_WRITE, 2,
            "EEPROM", null, 0);
    
    /** 制御モード。0はEC/PHどちらも自動制御、1は手動制御。 */
    private static final PceMetadata CTRL_MODE_METADATA = new PceMetadata(PceDataNumber.CONTROL_MODE, 2,
            "CTRL_MODE", null, 0);

    /** 酸ポンプを動作させるための時間。 */
    private static final PceMetadata PUMP_ACID_METADATA = new PceMetadata(PceDataNumber.ACID_PUMP, 2,
            "ACID_PUMP_OUT", null, 0);

    /** アルカリポンプを動作させるための時間。 */
    private static final PceMetadata PUMP_ALKALI_METADATA = new PceMetadata(PceDataNumber.ALKALI_PUMP, 2,
            "ALKALI_PUMP_OUT", null, 0);

    /** 栄養ポンプを動作させるための時間。 */
    private static final PceMetadata PUMP_EC_METADATA = new PceMetadata(PceDataNumber.NUTRIENT_PUMP, 2,
            "EC_PUMP_OUT", null, 0);

    /** センサから読み取る対象のデータリスト */
    private static final PceMetadata[] READ_METADATA = { EC_VALUE_METADATA, EC_TEMP_METADATA, PH_VALUE_METADATA,
            PH_TEMP_METADATA, SYSERR_METADATA };

    /** ポンプ制御用コマンドリスト */
    private static final HashMap<String, PceMetadata> COMMAND_METADATA = new HashMap<String, PceMetadata>();
    static {
        // Keys are the metadata names, so the same strings serve as the command names accepted by
        // executeCommand(MapParams) and as the output port ids that portDataUpdated looks up.
        // CTRL_MODE is reachable only as a command, because no port carries that id.
        COMMAND_METADATA.put(PUMP_EC_METADATA.getName(), PUMP_EC_METADATA);
        COMMAND_METADATA.put(PUMP_ACID_METADATA.getName(), PUMP_ACID_METADATA);
        COMMAND_METADATA.put(PUMP_ALKALI_METADATA.getName(), PUMP_ALKALI_METADATA);
        COMMAND_METADATA.put(CTRL_MODE_METADATA.getName(), CTRL_MODE_METADATA);
    }

    /** AD変換エラー */
    private static final int ERROR_ADC = 0x01;

    /** EC値算出エラー */
    private static final int ERROR_EC_CALC = 0x02;

    /** pH値算出エラー */
    private static final int ERROR_PH_CALC = 0x04;

    /** EC 温度計エラー */
    private static final int ERROR_EC_TEMP = 0x08;
    
    /** pH 温度計エラー */
    private static final int ERROR_PH_TEMP = 0x10;
    
    /** EC値オーバレンジ */
    private static final int ERROR_EC_EXP = 0x0100;
    
    /** 栄養ポンプエラー */
    private static final int ERROR_EC_PUMP = 0x0200;
    
    /** pHポンプエラー */
    private static final int ERROR_PH_PUMP = 0x0400;
    
    /** 外部センサ入力ONを表すフラグ（CTRL_IN） */
    private static final int CTRL_EXT = 0x04;

    /** L1入力ONを表すフラグ（CTRL_IN） */
    private static final int CTRL_L1 = 0x08;
    
    /** 栄養ポンプ動作中を表すフラグ（CTRL_OUT） */
    private static final int CTRL_NR_PUMP = 0x02;
    
    /** 酸ポンプ動作中を表すフラグ（CTRL_OUT） */
    private static final int CTRL_ACID_PUMP = 0x08;
    
    /** アルカリポンプ動作中を表すフラグ（CTRL_OUT） */
    private static final int CTRL_ALKALI_PUMP = 0x10;

    /** プロダクトID */
    public static final String KEY_PID = "PID";
    
    /** 外部センサーの読込先ポート ID */
    private static final String PORT_IN_EXT = "EXT_IN";

    /** L1センサーの読込先ポート ID */
    private static final String PORT_IN_L1 = "L1_IN";

    /** 栄養ポンプ動作中ポート ID */
    private static final String PORT_IN_EC_PUMP = "EC_PUMP_IN";

    /** 酸ポンプ動作中ポート ID */
    private static final String PORT_IN_ACID_PUMP = "ACID_PUMP_IN";

    /** アルカリポンプ動作中ポート ID */
    private static final String PORT_IN_ALKALI_PUMP = "ALKALI_PUMP_IN";

    /** 自動制御モード */
    private static final int CONTROL_AUTO = 0;

    /** 手動制御モード */
    private static final int CONTROL_MANUAL = 1;

    /** ロガー */
    private static final Log LOGGER = LogFactory.getLog(Pce12HDevice.class);

    /** デバイスアクセスの排他用ロック */
    private static final Lock accessLock = new ReentrantLock();
    
    /** 応答受信の待ち合わせ用オブジェクト */
    private static final Object receiveLock = new Object();

    /** コンフィグで指定された取得周期を実現する為に */
    private ScheduledExecutorService executorService;

    /** 実行しているコマンド */
    private PceCommandBase activeCommand;

    /** プロダクトID */
    private int pid;

    /** ホストID */
    private int hid;

    /** 再起動中かどうかを表す */
    private boolean rebooting;

    /** 最後に読み取ったエラー状態 */
    private int sysErrorCode;

    /** 制御モード */
    private int controlMode;
    
    /** 
     * コンストラクタ。
     *
     * @param deviceId
     */
    public Pce12HDevice(Long deviceId) {
        super(deviceId);
        // These defaults are what onInit and onStart read unless the config is changed first.
        // SenseInterval is the poll period in seconds, and PID is the unit number that each
        // response frame must match.
        getConfig().setString("SerialPortId", "/dev/ttyUSB_CP210X"); // デフォルトのポート名。
        getConfig().setInt("SerialPortSpeed", 38400);
        getConfig().setInt("SenseInterval", 10);
        getConfig().setInt(KEY_PID, 1);

        // 入力定義の追加
        for (PceMetadata meta : READ_METADATA) {
            // One port per polled value, named after its metadata so that readSensor and the
            // polling task can find it with getName(); SYS_ERR is among them.
            DataPortImpl dport = new DataPortImpl(meta.getName(), 16388, meta.getUnit());
            addPort(dport);
        }
        addPort(new DataPortImpl(PORT_IN_EXT, 16385, null), 
                new DataPortImpl(PORT_IN_L1, 16385, null));
        // Each pump gets a pair of ports. The input port mirrors the unit's running flag, and the
        // output port's updates reach portDataUpdated through this listener, which sends the value
        // to the unit.
        IDataPort outPort = new DataPortImpl(PUMP_EC_METADATA.getName(), 32769, null);
        outPort.addListener(this);
        addPort(new DataPortImpl(PORT_IN_EC_PUMP, 16385, null), outPort);
        outPort = new DataPortImpl(PUMP_ACID_METADATA.getName(), 32769, null);
        outPort.addListener(this);
        addPort(new DataPortImpl(PORT_IN_ACID_PUMP, 16385, null), outPort);
        outPort = new DataPortImpl(PUMP_ALKALI_METADATA.getName(), 32769, null);
        outPort.addListener(this);
        addPort(new DataPortImpl(PORT_IN_ALKALI_PUMP, 16385, null), outPort);
    }

    @Override
    public int getFunctionCode() {
        return 32;
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();

        // State is reset on each init, so a restart does not carry an old error code or manual
        // mode into the first poll. pid is read from the config only here, so a PID changed later
        // takes effect at the next init.
        sysErrorCode = 0;
        controlMode = CONTROL_AUTO;
        rebooting = false;
        MapParams config = getConfig();
        this.pid = config.getInt(KEY_PID);
    }

    @Override
    protected void onStart() throws Exception {
        super.onStart();

        Number data = null;
        MapParams conf = getConfig();

        // accessLock is static, so this startup read also waits for any other instance of this
        // class that is polling or saving.
        accessLock.lock();
        LOGGER.debug("start pid=" + pid);
        try {
            // 設定項目の読み取り
            for (PceMetadata meta : CONF_METADATA) {
                // Each setting is stored with the type its precision implies. EcSet, scaled by
                // receive at precision 2, arrives here as a double such as 2.5, while EcOffTime at
                // precision 0 is stored as an int. A failed read throws out of onStart before
                // polling is scheduled; the finally block still releases the lock.
                data = doRead(meta);
                if (data != null) {
                    if (meta.getPrecision() > 0) {
                        conf.setDouble(meta.getName(), data.doubleValue());
                    }
                    else {
                        conf.setInt(meta.getName(), data.intValue());
                    }
                }
            }

        }
        finally {
            accessLock.unlock();
        }

        // onStop sets the executor to null, so a start after a stop builds a fresh one here.
        if (this.executorService == null) {
            this.executorService = Executors.newSingleThreadScheduledExecutor();
        }

        // センサー情報の収集スレッドを開始
        int period = conf.getInt("SenseInterval", 0);
        // A period of zero or less, which includes a missing SenseInterval, disables polling.
        // Otherwise the first poll runs 5 seconds after start.
        if (period > 0) {
            this.executorService.scheduleAtFixedRate(() -> {
                // While saveConfig has the unit storing settings, the tick returns at once instead
                // of reading.
                if (rebooting) {
                    // 再起動待ち
                    return;
                }
                accessLock.lock();
                LOGGER.debug("read pid=" + pid);
                try {
                    // The error flags are read first because readSensor decides from sysErrorCode,
                    // which is updated below, which sensors may be read this tick.
                    IDataPort errCodePort = getPort(SYSERR_METADATA.getName());
                    errCodePort.setValue(doRead(SYSERR_METADATA));
                    // With no error value, the rest of the tick is skipped and the device state is
                    // left as it was.
                    if (errCodePort.getValue() == null) {
                        return;
                    }
                    int err = errCodePort.getValue().intValue();
                    // A nonzero code sets state 1 on every tick, but the error text is logged only
                    // when the code differs from the previous tick's. For example, 0x08 followed
                    // by 0x08 logs once, and 0x08 followed by 0x18 logs again.
                    if (err != 0) {
                        setState(1);
                        if (sysErrorCode != err) {
                            StringBuilder sb = new StringBuilder();
                            PceError.getErrors(err).forEach(error -> sb.append(" ").append(error.toString()));
                            logDeviceError(this, "ERROR : " + sb.toString());
                        }
                    }
                    sysErrorCode = err;
                    
                    // The mode is read each tick, so a switch to manual made at the unit is
                    // noticed and the stored pump outputs are pushed to it.
                    Number mode = doRead(CTRL_MODE_METADATA);
                    if (mode != null) {
                        updateControlMode(mode.intValue());
                    }
                    
                    readSensor();
                    readExtInput();
                    readPump();

                    // State 0 is restored only after every read in the tick succeeded. An
                    // exception skips this and is passed to notifyException instead.
                    if (err == 0) {
                        setState(0);
                    }
                }
                catch (Exception e) {
                    notifyException(e);
                    return;
                }
                finally {
                    accessLock.unlock();
                }
            }, 5, period, TimeUnit.SECONDS);
        }
    }
    
    /** センサー情報を読み込みポートのステータスを更新する。 */
    private void readSensor() throws Exception {
        // Each value is read only when none of its error bits are set; otherwise its port is set
        // to null without a request. For example, sysErrorCode 0x08 nulls TEMP_EC (mask 0x09) but
        // still reads EC (mask 0x103), TEMP_PH (0x11) and PH (0x05), while 0x01 nulls all four.
        setSensorPort(EC_TEMP_METADATA, sysErrorCode, ERROR_ADC | ERROR_EC_TEMP);
        setSensorPort(EC_VALUE_METADATA, sysErrorCode, ERROR_ADC | ERROR_EC_CALC | ERROR_EC_EXP);
        setSensorPort(PH_TEMP_METADATA, sysErrorCode, ERROR_ADC | ERROR_PH_TEMP);
        setSensorPort(PH_VALUE_METADATA, sysErrorCode, ERROR_ADC | ERROR_PH_CALC);
    }

    /** 外部入力の値を読み取りポートのステータスを更新する。 */
    private void readExtInput() throws Exception {
        // Bit 0x04 of the flags drives EXT_IN and bit 0x08 drives L1_IN; each port is set to 1 or
        // 0.
        Number code = doRead(CTRL_IN_METADATA);
        if (code != null) {
            int flags = code.intValue();
            setSwitchPort(PORT_IN_EXT, flags, CTRL_EXT);
            setSwitchPort(PORT_IN_L1, flags, CTRL_L1);
        }
    }

    /** ポンプの状態を読み取りポートのステータスを更新する。 */
    private void readPump() throws Exception {
        // For example, flags 0x0A set EC_PUMP_IN to 1 (bit 0x02) and ACID_PUMP_IN to 1 (bit 0x08),
        // and set ALKALI_PUMP_IN to 0 because bit 0x10 is clear.
        Number code = doRead(CTRL_OUT_METADATA);
        if (code != null) {
            int flags = code.intValue();
            setSwitchPort(PORT_IN_EC_PUMP, flags, CTRL_NR_PUMP);
            setSwitchPort(PORT_IN_ACID_PUMP, flags, CTRL_ACID_PUMP);
            setSwitchPort(PORT_IN_ALKALI_PUMP, flags, CTRL_ALKALI_PUMP);
        }
    }
    
    /** 制御モードの更新。 */
    private void updateControlMode(int mode) throws Exception {
        // Only the change into manual mode, not each tick spent in it, sends the output ports'
        // current values, so the pumps follow what the ports hold. Ports with no value are
        // skipped.
        if (mode == CONTROL_MANUAL) {
            if (controlMode != mode) {
                // 手動への切り替え時に出力のポートの値をデバイスに送信
                Number val = getPort(PUMP_EC_METADATA.getName()).getValue();
                if (val != null) {
                    executeCommand(new PceWriteCommand(PUMP_EC_METADATA, pid, hid, Integer.valueOf(val.intValue())));
                }
                val =getPort(PUMP_ACID_METADATA.getName()).getValue();
                if (val != null) {
                    executeCommand(new PceWriteCommand(PUMP_ACID_METADATA, pid, hid, Integer.valueOf(val.intValue())));
                }
                val =getPort(PUMP_ALKALI_METADATA.getName()).getValue();
                if (val != null) {
                    executeCommand(new PceWriteCommand(PUMP_ALKALI_METADATA, pid, hid, Integer.valueOf(val.intValue())));
                }
            }
        }
        
        // The mode is copied into the config under CTRL_MODE on every call, whether or not it
        // changed.
        controlMode = mode;
        getConfig().setInt(CTRL_MODE_METADATA.getName(), controlMode);
    }

    /** 読み取りリクエストを実行 */
    private Number doRead(PceMetadata metadata) throws Exception {
        // The value is returned only when the reply passed its checks and carries status 0. Any
        // other outcome, including a retry-over thrown by executeCommand, ends in a
        // DeviceException.
        PceReadCommand cmd = new PceReadCommand(metadata, pid, 0);
        executeCommand(cmd);
        if (cmd.isOk() && cmd.getStatus() == 0) {
            return cmd.getDataValue();
        }
        throw new DeviceException(String.format("command error. pid=%d, status=%d", pid, cmd.getStatus()));
    }

    /** センサーの種類からエラーコードの内容によって 値、またはnullを設定する */
    private void setSensorPort(PceMetadata meta, int errCode, int mask) throws Exception {
        // The request is sent only when the masked error bits are clear, so a sensor flagged as
        // faulty costs no serial exchange.
        if ((errCode & mask) == 0) {
            getPort(meta.getName()).setValue(doRead(meta));
        }
        else {
            getPort(meta.getName()).setValue(null); // エラーの場合は null に
        }
    }

    /** ポンプやシグナルメータの値によって値を設定する  */
    private void setSwitchPort(String id, int flags, int mask) {
        // Every mask passed here has exactly one bit, so the test reduces to checking that bit.
        if ((flags & mask) == mask) {
            getPort(id).setValue(1);
        }
        else {
            getPort(id).setValue(0);
        }
    }

    @Override
    protected void onStop() throws Exception {
        // awaitTermination gives a running tick up to 3 seconds to finish. The executor is set to
        // null either way, and onStart creates a new one.
        if (this.executorService != null) {
            this.executorService.shutdown();
            this.executorService.awaitTermination(3, TimeUnit.SECONDS);
            this.executorService = null;
        }
        super.onStop();
    }

    @Override
    public void saveConfig() throws DeviceException {
        // The lock is held for the whole write-and-store sequence, including the 10-second wait,
        // so polls and the startup read cannot send frames in between.
        accessLock.lock();
        try {
            MapParams conf = getConfig();
            boolean write = false;
            // Every setting present in the config is taken out of it; when its RW field is 0 it is
            // first written to the unit. The one entry with RW 1 (SoftwareVersion) is removed
            // without writing, and super.saveConfig() later runs on a map without these keys.
            for (PceMetadata meta : CONF_METADATA) {
                if (conf.containsKey(meta.getName())) {
                    if (meta.getRW() == 0) {
                        // Each value is taken with getDouble, whatever its precision.
                        PceWriteCommand cmd = new PceWriteCommand(meta, pid, hid, conf.getDouble(meta.getName()));
                        executeCommand(cmd);
                        write = true;
                    }
                    conf.remove(meta.getName());
                }
            }
            // The store request is sent only when at least one setting was written. rebooting
            // makes polling ticks skip meanwhile, and the fixed 10-second sleep is the only wait
            // for the unit to finish.
            if (write) {
                this.rebooting = true;
                executeCommand(new PceWriteCommand(EEPROM_METADATA, pid, hid, Integer.valueOf(0))); // EEPROMへ保存
                // 保存の完了を待つ
                Thread.sleep(10000);
                this.rebooting = false;
            }
        }
        catch (Exception e) {
            // A failure sets state 2 and is logged, not thrown. The finally block still clears
            // rebooting and releases the lock, and super.saveConfig() runs in either case.
            setState(2);
            LOGGER.error(e.getMessage(), e);
        }
        finally {
            this.rebooting = false;
            accessLock.unlock();
        }
        super.saveConfig();
    }

    @Override
    public synchronized MapParams executeCommand(MapParams params) throws DeviceException {
        // Missing parameters fall back to an empty command, which matches no entry and ends in the
        // unknown-command exception, and to data 0.
        String command = params.getString("command", "");
        int data = params.getInt("data", 0);

        PceMetadata metadata = COMMAND_METADATA.get(command);
        if (metadata != null) {
            // A DeviceException from the write propagates; otherwise the reply carries result
            // "ok".
            executeCommand(new PceWriteCommand(metadata, this.pid, this.hid, data));
            MapParams response = new MapParams();
            response.setString("result", "ok");
            return response;
        }

        throw new DeviceException("unknown command : " + command);
    }

    /**
     * コマンドを送信し、応答を待つ。失敗時は3回まで再送する。
     *
     * @param command コマンド
     */
    public synchronized void executeCommand(PceCommandBase command) throws DeviceException {
        // retry-- runs after the comparison, so the body runs at most three times and retry is 0
        // inside the third attempt (3→2, 2→1, 1→0). A command that is already ok is not sent at
        // all.
        int retry = 3;
        while (!command.isOk() && retry-- > 0) {
            // reset clears the previous attempt's frame and flags before activeCommand points at
            // the command, so dataReceived fills a fresh buffer.
            command.reset();
            this.activeCommand = command;
            try {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("start. %s, pid=%d, status=%d, dno=%d, dataValue=%s[%s], request=%s",
                            command.getClass().getSimpleName(), command.getPid(), command.getStatus(),
                            command.getMetadata().getDno(), command.getDataValue() + "", command.getMetadata().getUnit(),
                            BytesUtils.toHexString(command.getCommandBytes())));
                }

                super.sendData(command.getCommandBytes());
            }
            catch (Exception e) {
                throw new DeviceException(e);
            }
            synchronized (receiveLock) {
                try {
                    // The wait releases receiveLock only, while this object's monitor stays held.
                    // That is why dataReceived must not synchronize on this: it would block until
                    // the timeout. The wait ends on notifyAll from dataReceived or after
                    // getTimeout() milliseconds.
                    receiveLock.wait(command.getTimeout());
                    // Only a missing frame on the last attempt throws. A timeout on an earlier
                    // attempt loops round to resend.
                    if (!command.isCompleted() && retry == 0) {
                        this.activeCommand = null;
                        throw new DeviceException(String.format("retry over. pid=%d, dno=%d", command.getPid(),
                                command.getMetadata().getDno()));
                    }
                }
                catch (InterruptedException e) {
                    throw new DeviceException(e);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(
                            "end. %s, pid=%d, status=%d, dataNo=%d, dataValue=%s[%s], response=%s",
                            command.getClass().getSimpleName(), command.getPid(), command.getStatus(), command
                                    .getMetadata().getDno(), command.getDataValue() + "", command.getMetadata()
                                    .getUnit(), BytesUtils.toHexString(command.getResponse())));
                }
                // A frame that arrived but failed its checks (header, pid, data number or BCC)
                // leaves the command completed but not ok. After a third such frame the loop ends
                // without throwing, so callers must check isOk.
                if (command.isCompleted() && !command.isOk()) {
                    LOGGER.warn(String.format(
                            "incomplete. %s, pid=%d, status=%d, dataNo=%d, dataValue=%s[%s], response=%s",
                            command.getClass().getSimpleName(), command.getPid(), command.getStatus(), command
                                    .getMetadata().getDno(), command.getDataValue() + "", command.getMetadata()
                                    .getUnit(), BytesUtils.toHexString(command.getResponse())));
                }
            }
        }
    }

    /**
     * EC/PH制御装置のレスポンスを受信する
     */
    @Override
    public void dataReceived(byte[] data) {
        try {
            // Bytes that arrive while no command is active are dropped.
            if (activeCommand != null) {
                activeCommand.receive(data);
            }
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        finally {
            // Once a full frame has been read, activeCommand is cleared before the waiter is
            // woken, so later bytes are not fed to a finished command. Exceptions from receive are
            // logged and still reach this check.
            if (activeCommand != null && activeCommand.isCompleted()) {
                this.activeCommand = null;
                synchronized (receiveLock) {
                    receiveLock.notifyAll();
                }
            }
        }
    }

    /**
     * ポートのデータが更新された際に通知される。出力ポートの場合は値をデバイスに送る。
     */
    @Override
    public void portDataUpdated(IDataPort port) {
        try {
            // Only the three pump output ports match a COMMAND_METADATA key, so updates to other
            // ports are ignored. The write runs on the caller's thread and blocks through
            // executeCommand's attempts; failures are only logged.
            PceMetadata metadata = COMMAND_METADATA.get(port.getPortId());
            if (metadata != null) {
                executeCommand(new PceWriteCommand(metadata, this.pid, this.hid, port.getValue()));
            }
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /** 動作テスト */
    public static final void main(String[] args) throws Exception {
        // Manual run: starts the runtime in development mode with the unit on COM3, lets it poll
        // for 30 seconds, then stops.
        System.out.println("start.");
        SysRuntime.setDevelopmentMode(true);
        SysRuntime.init();
        Pce12HDevice device = new Pce12HDevice(1l);
        device.getConfig().setString("SerialPortId", "COM3");
        SysRuntime.getNode().addDevice(device);
        SysRuntime.start();

        Thread.sleep(30 * 1000);
        SysRuntime.stop();
        System.out.println("end.");
    }

}
