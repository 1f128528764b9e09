/*
 * Static helpers for system settings, stored as key/value rows, and for the system log. init
 * restores the log number saved under SEQ_SYS_LOG. saveSysLog takes the next number from a counter
 * that wraps after 50000, writes the entry with its contents as JSON inside a transaction, and
 * saves the number. clearSysLogs deletes every entry and resets and saves the counter, so
 * numbering restarts at 1. getSysLogs combines optional category, key and time-range filters.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.SysConfigEntity;
import jp.co.eldalio.pi.db.entity.SysLogEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * システム関連の永続化を行うデータアクセスオブジェクト。
 */
public class SystemDao extends AbstractDao {

    private static final Log LOGGER = LogFactory.getLog(SystemDao.class);

    /**
     * Last system log number issued; init restores it and nextSysLogNo keeps it in the range 1 to
     * 50000.
     */
    private static long logNo;

    private static final String SEQ_SYS_LOG = "SEQ_SYS_LOG";

    private SystemDao() {
        // disable
    }

    /**
     * init.
     *
     * @throws SQLException error
     */
    public static void init() throws SQLException {
        logNo = getSeqNo(SEQ_SYS_LOG);
    }

    /**
     * 設定を取得する。
     *
     * @return 設定
     */
    public static MapParams loadConfig() {
        try {
            Dao<SysConfigEntity, String> nodeDao = DatabaseManager.createDao(SysConfigEntity.class);
            // An empty table gives an empty map, while a database error gives null.
            MapParams nodeConf = new MapParams();
            for (SysConfigEntity entity : nodeDao.queryForAll()) {
                nodeConf.setString(entity.getKey(), entity.getValue());
            }
            return nodeConf;
        } catch (SQLException e) {
            LOGGER.error("db error.", e);
            return null;
        }
    }

    /**
     * 設定を保存する。
     *
     * @param conf conf
     * @throws SQLException error
     */
    public static void saveConfig(MapParams conf) throws SQLException {
        Dao<SysConfigEntity, String> dao = DatabaseManager.createDao(SysConfigEntity.class);
        // Deletes every row first, so the stored settings match conf exactly and omitted keys are
        // removed.
        dao.deleteBuilder().delete();
        for (Map.Entry<Object, Object> entry : conf.entrySet()) {
            SysConfigEntity entity = new SysConfigEntity();
            entity.setKey(entry.getKey().toString());
            // A null value leaves the entity's value unset rather than storing the text "null".
            if (entry.getValue() != null) {
                entity.setValue(entry.getValue().toString());
            }
            dao.createOrUpdate(entity);
        }
    }

    /**
     * 設定を保存する。
     *
     * @param key key
     * @param param param
     * @throws SQLException error
     */
    public static void saveConfig(String key, String param) throws SQLException {
        Dao<SysConfigEntity, String> dao = DatabaseManager.createDao(SysConfigEntity.class);
        SysConfigEntity entity = new SysConfigEntity();
        entity.setKey(key);
        entity.setValue(param);
        // Writes or overwrites one key and leaves all other rows in place.
        dao.createOrUpdate(entity);
    }

    /**
     * log get.
     *
     * @param category category
     * @param key key
     * @param start start
     * @param end end
     * @param limit limit
     * @param asc asc
     * @return list
     * @throws SQLException error
     */
    public static List<SysLogEntity> getSysLogs(SysLogger.Category category, String key,
            Date start, Date end, int limit, boolean asc) throws SQLException {

        Dao<SysLogEntity, Integer> dataDao = DatabaseManager.createDao(SysLogEntity.class);
        QueryBuilder<SysLogEntity, Integer> query = dataDao.queryBuilder();

        // A limit of 0 or less means no limit; ordering by timestamp applies before the limit, so
        // descending order returns the newest entries.
        if (limit > 0) {
            query.limit((long) limit);
        }
        query.orderBy("timestamp", asc);
        // Stays null until the first filter is added, and later filters are joined with and(). For
        // example, a category and a start give category = category.toString() AND timestamp >=
        // start in milliseconds.
        Where<SysLogEntity, Integer> where = null;
        if (category != null) {
            where = query.where().eq("category", category.toString());
        }
        if (key != null) {
            if (where != null) {
                where = where.and().eq("key", key);
            } else {
                where = query.where().eq("key", key);
            }
        }
        // Both time bounds are inclusive and are compared in epoch milliseconds.
        if (start != null) {
            if (where != null) {
                where = where.and().ge("timestamp", start.getTime());
            } else {
                where = query.where().ge("timestamp", start.getTime());
            }
        }
        if (end != null) {
            if (where != null) {
                where = where.and().le("timestamp", end.getTime());
            } else {
                where = query.where().le("timestamp", end.getTime());
            }
        }
        return query.query();
    }

    /**
     * syslog save.
     *
     * @param category category
     * @param key key
     * @param time time
     * @param contents contents
     * @throws Exception error
     */
    public static void saveSysLog(SysLogger.Category category, String key, long time,
            MapParams contents) throws Exception {
        DatabaseManager.callInTransaction(() -> {
            Dao<SysLogEntity, Integer> dataDao = DatabaseManager.createDao(SysLogEntity.class);
            SysLogEntity entity = new SysLogEntity();
            entity.setLogNo(nextSysLogNo());
            // category and contents must be non-null, because both are dereferenced inside the
            // transaction body.
            entity.setCategory(category.toString());
            entity.setKey(key);
            entity.setTimestamp(time);
            entity.setMessage(contents.exportJSON());
            dataDao.createOrUpdate(entity);
            // Saving the number just used lets init resume the sequence after a restart.
            saveSeqNo(SEQ_SYS_LOG, entity.getLogNo());
            return null;
        });
    }

    /**
     * sys_log clear.
     *
     * @return num
     * @throws SQLException error
     */
    public static int clearSysLogs() throws SQLException {
        Dao<SysLogEntity, Long> logDao = DatabaseManager.createDao(SysLogEntity.class);
        DeleteBuilder<SysLogEntity, Long> builder = logDao.deleteBuilder();
        Where<SysLogEntity, Integer> where = null;
        // With no where clause the builder deletes every row, and the deleted count is returned.
        int num = builder.delete();

        // Resetting the counter and saving 0 makes the next entry, including one written after a
        // restart, number 1.
        logNo = 0;
        saveSeqNo(SEQ_SYS_LOG, logNo);
        return num;
    }

    /**
     * 次のシスログNoを取得する。
     *
     * @return 次のシスログNo
     */
    private static synchronized long nextSysLogNo() {
        // Also catches a value above 50000 restored by init. For example, logNo 50000 becomes 0
        // and the call returns 1.
        if (logNo >= 50000) {
            logNo = 0;
        }
        return ++logNo;
    }

}
