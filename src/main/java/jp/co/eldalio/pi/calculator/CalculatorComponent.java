/*
 * Common base for calculators. onInit checks the license and skips setup when it fails; sense()
 * returns the result of the subclass's calculate(). In previous-value mode the component reports
 * yesterday's result instead. Each sense() keeps today's result in memory and, when saving is
 * enabled, in work data. The first tick after midnight promotes it to the previous value and saves
 * it under a separate ID. onStart restores the previous value only from data saved during the
 * previous day.
 */
package jp.co.eldalio.pi.calculator;

import java.util.Date;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.LicenseManager;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.core.ScheduledSensor;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.util.DateTimeUtils;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 計算モジュール共通処理
 * 
 */
public abstract class CalculatorComponent extends ScheduledSensor {

    /** 前回値使用モード */
    public static final String KEY_PREVIOUS_MODE = "PreviousMode";

    /** ワークデータID領域(当日値) */
    public static final String WORK_TODAY = "-TODAY";

    /** ワークデータID領域(前日値) */
    public static final String WORK_YESTERDAY = "-PREV";

    /**
     * One day in milliseconds, used for the previous-day window.
     */
    private static final long TIME_24H = 60L * 60 * 24 * 1000;

    //////////////////////////////////////////////////
    // データメンバ

    /** 当日値のワークデータID */
    private String lastDataId;
    /** 最新の計算値 */
    private Number lastValue;
    /** 前日値のワークデータID */
    private String prevDataId;
    /** 前日値または渡り値 */
    private Number prevValue;
    /** 前回値使用モード */
    private boolean prevMode;
    /** 最終tick時刻 */
    private Date prevTime;
    /** 機能使用可否(ライセンスチェック) */
    private boolean enabled;

    private static final Log LOGGER = LogFactory.getLog(CalculatorComponent.class);

    //////////////////////////////////////////////////
    // コンストラクタ

    public CalculatorComponent(Long id) {
        super(id);
        // デフォルト値
        MapParams config = getConfig();
        config.setInt("CcmCast", 1);
        config.setString("CcmSide", "S");
        config.setBoolean(KEY_PREVIOUS_MODE, false);
    }

    //////////////////////////////////////////////////
    // ゲッタ/セッタ

    /**
     * 機能が使用可能か(ライセンス認証ができていて利用可能な状態か)を判定する。
     * 
     * @return 機能が使用可能の場合true。
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * 機能が使用可能か(ライセンス認証ができていて利用可能な状態か)の判定結果を設定する。
     * 
     * @param enabled 機能が使用可能の場合true
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    //////////////////////////////////////////////////
    // イベントリスナ

    @Override
    protected void onInit() throws Exception {

        // 機能チェックを行う場合は、その結果に従う
        if (this instanceof ILicensee) {
            int code = ((ILicensee) this).getFunctionCode();
            if (!LicenseManager.isValidFunction(code)) {
                setEnabled(false);
                SysLogger.log(SysLogger.Category.COMPONENT, this.getId(), MessageCode.LICENSE_ERROR, getConfig().getString("ComponentName"));
                LOGGER.warn("Invalid license code.");
                // Returning here skips the base onInit and leaves the work IDs unset; onStart then
                // returns at once because enabled is false.
                return;
            }
        }
        setEnabled(true);

        super.onInit();
        // 各種設定
        prevMode = getConfig().getBoolean(KEY_PREVIOUS_MODE, false);
        lastDataId = getId() + WORK_TODAY;
        prevDataId = getId() + WORK_YESTERDAY;
    }

    @Override
    protected void onStart() throws Exception {
        if (!isEnabled()) {
            return;
        }
        // 前回値モードの場合、保存データが前日のものであれば前日値として引き継ぐ
        if (prevMode) {
            // The saved previous value is used when it dates from yesterday; otherwise today's
            // saved value is tried, since it may date from yesterday when the restart follows
            // midnight before any tick could promote it.
            WorkDataEntity wd = WorkDao.getWorkData(prevDataId);
            Date start = DateTimeUtils.getMidnight(new Date());
            if (wd == null || !isPreviousDay(wd, start)) {
                wd = WorkDao.getWorkData(lastDataId);
            }
            if (wd != null) {
                // 当日0時を経過して再起動した場合の対策
                Date lastTime = new Date(wd.getTime());
                // Example: stopped at 23:50 and restarted at 00:05. The previous-value record from
                // an earlier day fails the test, but the today record stamped 23:50 passes and
                // becomes the previous value.
                if (isPreviousDay(wd, start)) {
                    prevValue = wd.getValue();
                }
            }
        }
        super.onStart();
    }

    @Override
    protected Number getDefaultValue() {
        return null;
    }

    /**
     * 保存データが前日（当日0時の24時間前から当日0時まで）のものかを返す
     */
    private static boolean isPreviousDay(WorkDataEntity wd, Date midnight) {
        // The window is [midnight minus 24 h, midnight); a time exactly at today's midnight is not
        // inside it.
        return wd.getTime() < midnight.getTime() && wd.getTime() >= midnight.getTime() - TIME_24H;
    }

    @Override
    protected Number getResetValue() {
        return null;
    }

    @Override
    protected Number sense() throws Exception {
        Number val = calculate();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("ID=%d, name=%s, prev=%s, value=%s", getId(), getConfig().getString("ComponentName"), prevValue, val));
        }

        if (prevMode) {
            // Today's result is only recorded here; the returned value stays the previous one
            // until tick promotes today's result.
            lastValue = val;
            // ワークテーブルに保存(当日値)
            if (isSaveEnabled()) {
                WorkDao.saveWorkData(lastDataId, System.currentTimeMillis(), val);
            }
            return prevValue;
        }
        return val;
    }

    @Override
    protected void tick() throws Exception {
        super.tick();
        if (prevMode) {
            Date current = new Date();
            Date start = DateTimeUtils.getMidnight(current);
            // A last tick before today's midnight means a day has passed since then. The saved
            // record is stamped with that last tick time, so after a restart isPreviousDay accepts
            // it as yesterday's value.
            if (prevTime != null && prevTime.before(start)) {
                // 0時をまたいで値を保存＋セット
                prevValue = lastValue;
                WorkDao.saveWorkData(prevDataId, prevTime.getTime(), lastValue);
            }
            // Runs on every tick after the base tick, so in this mode the value always shows the
            // previous value.
            setValue(prevValue);
            prevTime = current;
        }
    }

    /**
     * Unlike reset, clear also deletes the saved previous value and sets it back to the default,
     * which is null.
     */
    public void clear() throws Exception {
        // リセットに加えて前日値も消去する
        reset();
        WorkDao.deleteWorkData(prevDataId);
        prevValue = getDefaultValue();
    }

    //////////////////////////////////////////////////
    // 振る舞い

    /**
     * 演算処理を行う。
     *
     * @return 計算結果。
     */
    protected abstract Number calculate() throws Exception;

}
