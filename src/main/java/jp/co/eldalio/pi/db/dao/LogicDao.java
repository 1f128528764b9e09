/*
 * Static helpers that store control logics as a logic row plus key/value config rows keyed by
 * logic_id, together with a per-logic processing log. init must run first: it reads the log number
 * saved under SEQ_LOGIC_LOG and seeds the id counter with the largest stored logic id. Loading
 * resolves the stored type to a logic class, builds it through its Long constructor and fills its
 * config. Saves, deletes and log writes run their database steps inside
 * DatabaseManager.callInTransaction. Each log entry takes a number from a counter that wraps after
 * 50000, and that number is saved back under SEQ_LOGIC_LOG so a later init resumes from it.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.LogicConfigEntity;
import jp.co.eldalio.pi.db.entity.LogicEntity;
import jp.co.eldalio.pi.db.entity.LogicLogEntity;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.logic.LogicType;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ロジック情報の永続化を行うデータアクセスオブジェクト。
 */
public class LogicDao extends AbstractDao {

    private static final Log logger = LogFactory.getLog(LogicDao.class);

    private static final String SEQ_LOGIC_LOG = "SEQ_LOGIC_LOG";

    /**
     * Highest logic id found in the table or issued since; init sets it and nextLogicId advances
     * it under the class lock.
     */
    private static long idNo;

    /**
     * Last log number issued; init restores it and nextLogNo keeps it in the range 1 to 50000.
     */
    private static long logNo;

    private LogicDao() {
        // disable
    }

    /**
     * init.
     *
     * @throws SQLException exception
     */
    public static void init() throws SQLException {
        logNo = getSeqNo(SEQ_LOGIC_LOG);

        // Reset before the scan so that a repeated init recomputes the counter; with no logic rows
        // the first id issued is 1.
        idNo = 0L;
        Dao<LogicEntity, String> strategyDao = DatabaseManager.createDao(LogicEntity.class);
        strategyDao.queryForAll().forEach(st -> {
            // Keeps the maximum. For example, stored ids 2 and 9 leave idNo at 9, so nextLogicId
            // returns 10.
            if (idNo < st.getLogicId()) {
                idNo = st.getLogicId();
            }
        });
    }

    /**
     * ロジックIDに該当するロジックを取得する。
     *
     * @param strategyId id
     * @return strategy
     */
    public static ControlLogic loadLogic(String strategyId) {
        try {
            Dao<LogicEntity, String> strategyDao = DatabaseManager.createDao(LogicEntity.class);
            Dao<LogicConfigEntity, String> confDao = DatabaseManager
                    .createDao(LogicConfigEntity.class);
            List<LogicEntity> list = strategyDao.queryBuilder().where()
                    .eq("logic_id", strategyId).query();
            // A missing row yields null, the same result as a database or reflection failure
            // caught below.
            if (list.size() <= 0) {
                return null;
            }
            LogicEntity entity = list.get(0);
            // An unresolvable type name or a class without a public Long constructor throws here
            // and ends in the logged null below.
            Class<?> clazz = LogicType.valueOf(entity.getLogicType()).getLogicClass();
            ControlLogic strategy = (ControlLogic) clazz.getConstructor(Long.class).newInstance(
                    entity.getLogicId());

            for (LogicConfigEntity cnf : confDao.queryForEq("logic_id",
                    entity.getLogicId())) {
                // Values are the strings written by saveLogicConfig, which are the toString forms
                // of the original values.
                strategy.getConfig().setString(cnf.getKey(), cnf.getValue());
            }
            return strategy;

        } catch (Exception e) {
            logger.error("db error.", e);
            return null;
        }

    }

    /**
     * DBにあるロジックをすべて取得する。
     *
     * @return list
     */
    public static List<ControlLogic> loadLogics() {
        try {
            Dao<LogicEntity, String> strategyDao = DatabaseManager.createDao(LogicEntity.class);
            Dao<LogicConfigEntity, String> confDao = DatabaseManager
                    .createDao(LogicConfigEntity.class);
            // Ascending logic_id order fixes the order of the returned list.
            List<LogicEntity> list = strategyDao.queryBuilder()
                    .orderBy("logic_id", true).query();
            List<ControlLogic> strategyList = new ArrayList<>();
            for (LogicEntity entity : list) {
                Class<?> clazz = LogicType.valueOf(entity.getLogicType()).getLogicClass();
                ControlLogic strategy = (ControlLogic) clazz.getConstructor(Long.class)
                        .newInstance(entity.getLogicId());

                for (LogicConfigEntity cnf : confDao.queryForEq("logic_id",
                        entity.getLogicId())) {
                    strategy.getConfig().setString(cnf.getKey(), cnf.getValue());
                }
                strategyList.add(strategy);
            }
            return strategyList;
        } catch (Exception e) {
            // A failure on any logic discards the whole list: the caller gets an empty list, not
            // the logics built before the failure.
            logger.error("db error.", e);
            return Collections.emptyList();
        }
    }

    /**
     * ロジックを保存する。
     *
     * @param strategy strategy
     * @throws SQLException sql
     */
    public static void saveLogic(ControlLogic strategy) throws SQLException {
        // The logic row and its config are written in one callInTransaction body; saveLogicConfig
        // makes its own callInTransaction call from inside it.
        DatabaseManager.callInTransaction(() -> {
            Dao<LogicEntity, String> devDao = DatabaseManager.createDao(LogicEntity.class);
            LogicEntity devEnt = new LogicEntity();
            // The stored type name must be one that loadLogic can read back with
            // LogicType.valueOf.
            devEnt.setLogicType(LogicType.get(strategy.getClass()).toString());
            devEnt.setLogicId(strategy.getId());
            devDao.createOrUpdate(devEnt);
            saveLogicConfig(strategy.getId(), strategy.getConfig());
            return null;
        });

    }

    /**
     * ロジックIDに対応するEntityの設定情報を保存する。
     *
     * @param strategyId id
     * @param conf conf
     * @throws SQLException sql
     */
    public static void saveLogicConfig(Long strategyId, MapParams conf) throws SQLException {
        DatabaseManager.callInTransaction(() -> {
            Dao<LogicConfigEntity, String> confDao = DatabaseManager
                    .createDao(LogicConfigEntity.class);

            // Every existing row for the logic is deleted before the inserts, so keys removed from
            // conf are dropped and the table matches conf exactly.
            DeleteBuilder<LogicConfigEntity, String> del = confDao.deleteBuilder();
            del.where().eq("logic_id", strategyId);
            confDao.delete(del.prepare());

            for (Map.Entry<Object, Object> entry : conf.entrySet()) {
                LogicConfigEntity confEnt = new LogicConfigEntity();
                confEnt.setLogicId(strategyId);
                confEnt.setKey(entry.getKey().toString());
                // A null value leaves the entity's value unset rather than storing the text
                // "null".
                if (entry.getValue() != null) {
                    confEnt.setValue(entry.getValue().toString());
                }
                confDao.createOrUpdate(confEnt);
            }
            return null;
        });
    }

    /**
     * ロジックIDに対応するロジックを削除する。
     *
     * @param strategyId strategyId
     * @throws SQLException error
     */
    public static void deleteLogic(Long strategyId) throws SQLException {
        DatabaseManager.callInTransaction(() -> {
            Dao<LogicEntity, Long> strategyDao = DatabaseManager.createDao(LogicEntity.class);
            List<LogicEntity> strategyList = strategyDao.queryForEq("logic_id",
                    strategyId);
            // An unknown id returns without deleting anything.
            if (strategyList.size() == 0) {
                return null;
            }

            Dao<LogicConfigEntity, String> dconfDao = DatabaseManager
                    .createDao(LogicConfigEntity.class);
            DeleteBuilder<LogicConfigEntity, String> del = dconfDao.deleteBuilder();
            del.where().eq("logic_id", strategyId);
            // Config rows go first, then the logic row, then its log entries, all in the same
            // transaction body.
            dconfDao.delete(del.prepare());

            strategyDao.deleteById(strategyId);
            clearLogicLogs(strategyId);
            return null;
        });
    }

    /**
     * ロジック処理ログを保存する。
     *
     * @param logicId id
     * @param time timestamp
     * @param contents contents
     * @throws Exception exception
     */
    public static void saveLogicLog(Long logicId, long time, MapParams contents) throws Exception {
        // A null id or null contents is ignored: nothing is written and the log number does not
        // advance.
        if (logicId == null || contents == null) {
            return;
        }

        DatabaseManager.callInTransaction(() -> {
            Dao<LogicLogEntity, Integer> dataDao = DatabaseManager.createDao(LogicLogEntity.class);
            LogicLogEntity entity = new LogicLogEntity();
            // Numbers restart at 1 after 50000, so a log number repeats once that many entries
            // have been written.
            entity.setLogNo(nextLogNo());
            entity.setLogicId(logicId);
            entity.setTimestamp(time);
            entity.setContents(contents.exportJSON());
            dataDao.createOrUpdate(entity);
            // Saving the number just used lets init continue the sequence after a restart instead
            // of starting again at 1.
            saveSeqNo(SEQ_LOGIC_LOG, entity.getLogNo());
            return null;
        });
    }

    /**
     * ログを取得する。
     *
     * @param key key
     * @param start start
     * @param end end
     * @param limit limit
     * @param asc asc
     * @return list
     * @throws SQLException exception
     */
    public static List<LogicLogEntity> getLogicLogs(Long key, Date start, Date end, int limit,
            boolean asc) throws SQLException {

        Dao<LogicLogEntity, Integer> dataDao = DatabaseManager.createDao(LogicLogEntity.class);
        QueryBuilder<LogicLogEntity, Integer> query = dataDao.queryBuilder();

        // A limit of 0 or less means no limit.
        if (limit > 0) {
            query.limit((long) limit);
        }
        // Ordering is applied before the limit, so asc false with limit 10 returns the 10 newest
        // entries.
        query.orderBy("timestamp", asc);
        // Stays null until the first filter is added; each later filter is joined with and(), and
        // if every filter is null the query has no where clause.
        Where<LogicLogEntity, Integer> where = null;
        if (key != null) {
            where = query.where().eq("logic_id", key);
        }
        if (start != null) {
            // The start bound is inclusive and is compared in epoch milliseconds.
            if (where != null) {
                where = where.and().ge("timestamp", start.getTime());
            } else {
                where = query.where().ge("timestamp", start.getTime());
            }
        }
        if (end != null) {
            // The end bound is also inclusive, so a time equal to end.getTime() is returned.
            if (where != null) {
                where = where.and().le("timestamp", end.getTime());
            } else {
                where = query.where().le("timestamp", end.getTime());
            }
        }
        return query.query();
    }

    /**
     * logic log clear.
     *
     * @param logicId logicId
     * @throws SQLException sql
     */
    public static void clearLogicLogs(Long logicId) throws SQLException {
        Dao<LogicLogEntity, Long> logDao = DatabaseManager.createDao(LogicLogEntity.class);
        DeleteBuilder<LogicLogEntity, Long> builder = logDao.deleteBuilder();
        // Removes every log entry of the logic; the shared log number is not reset.
        builder.where().eq("logic_id", logicId);
        builder.delete();
    }

    /**
     * ロジックIDの採番。
     *
     * @return seq
     */
    public static synchronized Long nextLogicId() {
        // At Long.MAX_VALUE the counter wraps to 0, so the next id returned is 1.
        if (idNo == Long.MAX_VALUE) {
            idNo = 0L;
        }
        return ++idNo;
    }

    /**
     * 次のログNoを取得する。
     *
     * @return 次のログNo
     */
    private static synchronized long nextLogNo() {
        // Also catches a value above 50000 restored by init. For example, logNo 50000 becomes 0
        // and the call returns 1, so results stay within 1 to 50000.
        if (logNo >= 50000) {
            logNo = 0;
        }
        return ++logNo;
    }

}
