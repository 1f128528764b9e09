/*
 * Static helpers that store devices as a device row plus key/value config rows keyed by dev_id,
 * and rebuild device objects from them. init must run before nextDeviceId: it reads the device-log
 * number stored under SEQ_DEVICE_LOG and seeds the id counter with the largest stored device id.
 * Loading resolves the stored type name to a device class, builds it through its Long constructor
 * and copies each config row into its config as strings. Saving writes the device row and then
 * replaces all of its config rows, while deleting removes the config rows before the device row.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.DeviceConfigEntity;
import jp.co.eldalio.pi.db.entity.DeviceEntity;
import jp.co.eldalio.pi.device.DeviceType;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * デバイス情報の永続化を行うデータアクセスオブジェクト。
 */
public class DeviceDao extends AbstractDao {

    private static final Log LOGGER = LogFactory.getLog(DeviceDao.class);

    private static final String SEQ_DEVICE_LOG = "SEQ_DEVICE_LOG";

    /**
     * Device-log sequence number, read by init from the value saved under SEQ_DEVICE_LOG.
     */
    private static long deviceLogNo;

    /**
     * Highest device id found in the table or issued since; init sets it and nextDeviceId advances
     * it under the class lock.
     */
    private static long idNo;

    /**
     * Every member is static, so the class is not meant to be instantiated.
     */
    private DeviceDao() {
        //disable
    }

    /**
     * init.
     *
     * @throws SQLException error
     */
    public static void init() throws SQLException {
        deviceLogNo = getSeqNo(SEQ_DEVICE_LOG);

        // Reset before the scan so that a repeated init recomputes the counter from the table; an
        // empty table leaves 0, so the first id issued is 1.
        idNo = 0;
        Dao<DeviceEntity, String> deviceDao = DatabaseManager.createDao(DeviceEntity.class);
        // Keeps the maximum id. For example, stored ids 3, 7 and 5 leave idNo at 7, so
        // nextDeviceId returns 8.
        deviceDao.queryForAll().forEach(dev -> {
            if (idNo < dev.getDeviceId()) {
                idNo = dev.getDeviceId();
            }
        });
    }

    /**
     * デバイスIDに該当するデバイスを取得する。
     *
     * @param deviceId id
     * @return デバイス
     */
    public static IDevice loadDevice(String deviceId) {

        try {
            Dao<DeviceEntity, String> deviceDao = DatabaseManager.createDao(DeviceEntity.class);
            Dao<DeviceConfigEntity, String> confDao = DatabaseManager
                    .createDao(DeviceConfigEntity.class);
            List<DeviceEntity> list = deviceDao.queryBuilder().where()
                    .eq("dev_id", deviceId).query();
            // A missing row yields null, which is also the result of any database or reflection
            // failure caught below.
            if (list.size() <= 0) {
                return null;
            }
            // Only the first matching row is used.
            DeviceEntity entity = list.get(0);
            // A type name that cannot be resolved, or a class without a public Long constructor,
            // throws here and is caught below, so the method returns null.
            Class<?> clazz = DeviceType.valueOf(entity.getDeviceType()).getDeviceClass();
            IDevice device = (IDevice) clazz.getConstructor(Long.class).newInstance(
                    entity.getDeviceId());

            // Values come back as the strings saveDeviceConfig stored, which are the toString
            // forms of the original values.
            for (DeviceConfigEntity cnf : confDao.queryForEq("dev_id",
                    entity.getDeviceId())) {
                device.getConfig().setString(cnf.getKey(), cnf.getValue());
            }
            return device;
        } catch (Exception e) {
            LOGGER.error("db error.", e);
            return null;
        }

    }

    /**
     * DBにあるデバイスをすべて取得する。
     *
     * @return デバイスリスト
     */
    public static List<IDevice> loadDevices() {
        try {
            Dao<DeviceEntity, String> deviceDao = DatabaseManager.createDao(DeviceEntity.class);
            Dao<DeviceConfigEntity, String> confDao = DatabaseManager
                    .createDao(DeviceConfigEntity.class);
            // Ascending dev_id order fixes the order of the returned list.
            List<DeviceEntity> list = deviceDao.queryBuilder()
                    .orderBy("dev_id", true).query();
            List<IDevice> deviceList = new ArrayList<>();
            for (DeviceEntity entity : list) {
                Class<?> clazz = DeviceType.valueOf(entity.getDeviceType()).getDeviceClass();
                IDevice device = (IDevice) clazz.getConstructor(Long.class).newInstance(
                        entity.getDeviceId());

                for (DeviceConfigEntity cnf : confDao.queryForEq("dev_id",
                        entity.getDeviceId())) {
                    device.getConfig().setString(cnf.getKey(), cnf.getValue());
                }
                deviceList.add(device);
            }
            return deviceList;
        } catch (Exception e) {
            LOGGER.error("db error.", e);
            return Collections.emptyList();
        }
    }

    /**
     * デバイスを保存する。
     *
     * @param device デバイス
     * @throws SQLException error
     */
    public static void saveDevice(IDevice device) throws SQLException {
        Dao<DeviceEntity, String> devDao = DatabaseManager.createDao(DeviceEntity.class);
        DeviceEntity devEnt = new DeviceEntity();
        // The type name written here is what loadDevice later reads back with valueOf, so
        // DeviceType.get and valueOf must map the same names.
        devEnt.setDeviceType(DeviceType.get(device.getClass()).toString());
        devEnt.setDeviceId(device.getId());
        // createOrUpdate updates the row when its id already exists and inserts it otherwise, so
        // saving a known device overwrites its type.
        devDao.createOrUpdate(devEnt);

        // Runs as a separate step after the device row is stored; if it throws, the exception
        // reaches the caller and the device row stays written.
        saveDeviceConfig(device.getId(), device.getConfig());
    }

    /**
     * デバイスIDに対応するEntityの設定情報を保存する。
     *
     * @param deviceId DeviceId
     * @param conf 保存する設定
     * @throws SQLException error
     */
    public static void saveDeviceConfig(Long deviceId, MapParams conf) throws SQLException {
        Dao<DeviceConfigEntity, String> confDao = DatabaseManager
                .createDao(DeviceConfigEntity.class);

        // Deleting every row for the device first means keys missing from conf disappear, so the
        // stored set matches conf exactly.
        DeleteBuilder<DeviceConfigEntity, String> del = confDao.deleteBuilder();
        del.where().eq("dev_id", deviceId);
        confDao.delete(del.prepare());

        for (Map.Entry<Object, Object> entry : conf.entrySet()) {
            DeviceConfigEntity confEnt = new DeviceConfigEntity();
            confEnt.setDeviceId(deviceId);
            confEnt.setKey(entry.getKey().toString());
            // A null value leaves the entity's value unset rather than storing the text "null".
            if (entry.getValue() != null) {
                confEnt.setValue(entry.getValue().toString());
            }
            confDao.createOrUpdate(confEnt);
        }
    }

    /**
     * デバイスIDに対応するEntityの設定情報を保存する。
     *
     * @param deviceId DeviceId
     * @param key key
     * @param param param
     * @throws SQLException error
     */
    public static void saveDeviceConfig(Long deviceId, String key, String param)
            throws SQLException {
        Dao<DeviceConfigEntity, String> confDao = DatabaseManager
                .createDao(DeviceConfigEntity.class);

        // Only this one key is removed, so the device's other config rows are kept.
        DeleteBuilder<DeviceConfigEntity, String> del = confDao.deleteBuilder();
        del.where().eq("dev_id", deviceId).and()
                .eq("key", key);
        confDao.delete(del.prepare());

        DeviceConfigEntity confEnt = new DeviceConfigEntity();
        confEnt.setDeviceId(deviceId);
        confEnt.setKey(key);
        confEnt.setValue(param);
        confDao.createOrUpdate(confEnt);

    }

    /**
     * デバイスIDに対応するデバイスを削除する。
     *
     * @param deviceId DeviceId
     * @throws SQLException error
     */
    public static void deleteDevice(Long deviceId) throws SQLException {

        Dao<DeviceEntity, Long> devDao = DatabaseManager.createDao(DeviceEntity.class);
        List<DeviceEntity> devList = devDao.queryForEq("dev_id", deviceId);
        // An unknown id returns without touching the config table.
        if (devList.size() == 0) {
            return;
        }

        Dao<DeviceConfigEntity, String> dconfDao = DatabaseManager
                .createDao(DeviceConfigEntity.class);
        // Config rows are deleted before the device row.
        DeleteBuilder<DeviceConfigEntity, String> del = dconfDao.deleteBuilder();
        del.where().eq("dev_id", deviceId);
        dconfDao.delete(del.prepare());
        devDao.deleteById(deviceId);

    }

    /**
     * デバイスIDの採番。
     *
     * @return seq
     */
    public static synchronized Long nextDeviceId() {
        // At Long.MAX_VALUE the counter wraps to 0, so the next id returned is 1.
        if (idNo == Long.MAX_VALUE) {
            idNo = 0;
        }
        return ++idNo;
    }

}
