/*
 * Sets up the single SQLite database that the rest of the program uses through ORMLite, then hands
 * out DAOs and transactions over one shared connection source. init must run first: it builds the
 * source, creates tables (all of them for a new file, or only the four that may be missing for an
 * existing one), switches the journal to WAL and then initialises the DAO classes.
 * callInTransaction and createDao both depend on the source that init stores. isInstalled reports
 * whether the system config table holds any row.
 */
package jp.co.eldalio.pi.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.CrawlerLogConfDao;
import jp.co.eldalio.pi.db.dao.DashboardDao;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.ComponentConfigEntity;
import jp.co.eldalio.pi.db.entity.ComponentEntity;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.pi.db.entity.CrawlerLogConfEntity;
import jp.co.eldalio.pi.db.entity.DashboardEntity;
import jp.co.eldalio.pi.db.entity.DeviceConfigEntity;
import jp.co.eldalio.pi.db.entity.DeviceEntity;
import jp.co.eldalio.pi.db.entity.LogicConfigEntity;
import jp.co.eldalio.pi.db.entity.LogicEntity;
import jp.co.eldalio.pi.db.entity.LogicLogEntity;
import jp.co.eldalio.pi.db.entity.NodeConfigEntity;
import jp.co.eldalio.pi.db.entity.SequenceNumEntity;
import jp.co.eldalio.pi.db.entity.SysConfigEntity;
import jp.co.eldalio.pi.db.entity.SysLogEntity;
import jp.co.eldalio.pi.db.entity.WorkDailyEntity;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.db.entity.WorkLogEntity;
import jp.co.eldalio.pi.db.entity.WorkTempEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseManager {

    private static final Log LOGGER = LogFactory
            .getLog(DatabaseManager.class);

    private static String dataBaseURL = null;

    /**
     * Single shared ORMLite connection source for every DAO and transaction; it stays null until
     * init runs.
     */
    private static JdbcConnectionSource source = null;


    /**
     * <p> データーベースを初期化する。.
     *
     * @throws SQLException SQL Error
     */
    public static void init(String dbPath) throws SQLException {

        // 接続文字列を保持するオブジェクトを構築する。
        if (source == null) {
            dataBaseURL = "jdbc:sqlite:" + dbPath;
            source = new JdbcConnectionSource(dataBaseURL);
        }

        // 新規に作成された場合テーブルを構築する。
        File dbFile = new File(dbPath);
        // Existence is checked on the path itself: a missing file means a fresh database, so every
        // table is created; an existing file only gets the four tables below, each created just
        // when absent.
        if (!dbFile.exists()) {
            File parentDir = dbFile.getParentFile();
            if (parentDir != null) {
                // Missing parent directories are created so SQLite can create the database file
                // there; a bare file name has no parent and skips this.
                parentDir.mkdirs();
            }
            // createTable does no existence check, so this relies on the file being new; any
            // SQLException stops init before the DAOs are initialised.
            createTables(
                    SequenceNumEntity.class
                    , SysConfigEntity.class
                    , WorkDataEntity.class
                    , SysLogEntity.class
                    , NodeConfigEntity.class
                    , ComponentEntity.class
                    , ComponentConfigEntity.class
                    , ComponentLogEntity.class
                    , DashboardEntity.class
                    , DeviceEntity.class
                    , DeviceConfigEntity.class
                    , LogicEntity.class
                    , LogicConfigEntity.class
                    , LogicLogEntity.class
                    ,CrawlerLogConfEntity.class
                    ,WorkTempEntity.class
                    ,WorkLogEntity.class
                    ,WorkDailyEntity.class);
        } else {
            TableUtils.createTableIfNotExists(source,WorkTempEntity.class);
            TableUtils.createTableIfNotExists(source,WorkLogEntity.class);
            TableUtils.createTableIfNotExists(source,WorkDailyEntity.class);
            TableUtils.createTableIfNotExists(source,CrawlerLogConfEntity.class);
        }

        // Enable Write Ahead Logging.
        if (dataBaseURL != null && source != null) {
            try {
                // The driver is loaded through ORMLite's database type so DriverManager can
                // resolve the sqlite URL for this separate plain JDBC connection.
                DatabaseType databaseType = source.getDatabaseType();
                databaseType.loadDriver();
                try (Connection con = DriverManager.getConnection(dataBaseURL);
                     Statement st = con.createStatement()) {
                    // WAL mode is stored in the database file, so setting it once here also
                    // applies to connections the source opens later.
                    st.execute("PRAGMA journal_mode=WAL");
                    st.execute("PRAGMA journal_mode");
                    try (ResultSet rs = st.getResultSet()) {
                        if (rs.next()) {
                            String journalMode = rs.getString(1);
                            LOGGER.info("journal_mode=" + journalMode);
                        }
                    }
                    st.execute("PRAGMA synchronous=NORMAL");
                    st.execute("PRAGMA synchronous");
                    try (ResultSet rs = st.getResultSet()) {
                        if (rs.next()) {
                            String synchronous = rs.getString(1);
                            LOGGER.info("synchronous=" + synchronous);
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.warn("DB error.", e);
            }
        }

        // The DAO classes are initialised last, after the source and every table exist.
        SystemDao.init();
        WorkDao.init();
        NodeDao.init();
        ComponentDao.init();
        DashboardDao.init();
        DeviceDao.init();
        LogicDao.init();
        CrawlerLogConfDao.init();
    }

    /**
     * Returns the connection source of the datastore.
     */
    private static ConnectionSource getConnectionSource() {
        return source;
    }

    /**
     * <p> トランザクション内で処理を行う。.
     *
     * @param callable 処理
     * @param <T>      処理結果
     * @return 処理結果
     * @throws SQLException SQL error
     */
    public static synchronized <T> T callInTransaction(Callable<T> callable)
            throws SQLException {
        // Runs the callable on one connection, committing on normal return and rolling back when
        // it throws; the class-level lock is shared with createDao, so only one of the two runs at
        // a time.
        return TransactionManager.callInTransaction(getConnectionSource(),
                callable);
    }

    /**
     * <p> Daoを取得する。.
     *
     * @param clazz 取得対象のDaoのクラス
     * @param <T>   取得対象のDaoのモデルクラス
     * @param <ID>  idのクラス
     * @return Dao
     * @throws SQLException SQL error
     */
    public static synchronized <T, ID> Dao<T, ID> createDao(
            Class<T> clazz)
            throws SQLException {
        // Needs init to have set the source first; DaoManager caches DAOs per source and class, so
        // repeated calls for one class can return the same DAO.
        Dao<T, ID> dao = DaoManager.createDao(source, clazz);

        return dao;
    }


    /**
     * <p> テーブルを作成する。.
     *
     * @param classes モデルクラス
     * @throws SQLException SQL error
     */
    public static void createTables(Class<?>... classes) throws SQLException {
            for(Class<?> clazz:classes) {
                // Tables are created in argument order and the loop stops at the first failure,
                // leaving the earlier tables in place.
                TableUtils.createTable(source,clazz);
            }
    }

    public static boolean isInstalled() throws SQLException {
        Dao<SysConfigEntity, String> appConfDao = createDao(SysConfigEntity.class);
        // The application counts as installed once the SysConfigEntity table holds at least one
        // row; an empty table gives false.
        if (appConfDao.countOf() == 0) {
            return false;
        } else {
            return true;
        }
    }

}
