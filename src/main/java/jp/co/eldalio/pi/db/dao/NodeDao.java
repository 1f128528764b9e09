/*
 * Stores node settings as key/value rows in a single table and reads them back into a MapParams as
 * strings. saveConfig either replaces the whole table or writes one key, and init does nothing.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Map;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.NodeConfigEntity;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ノード関連の永続化を行うデータアクセスオブジェクト。
 */
public class NodeDao extends AbstractDao {

    private static final Log LOGGER = LogFactory.getLog(NodeDao.class);

    private NodeDao() {
        // disable
    }

    /**
     * init.
     *
     * @throws SQLException error
     */
    public static void init() throws SQLException {
    }

    /**
     * ノード設定を取得する。
     *
     * @return ノード設定
     */
    public static MapParams loadNodeConfig() {
        try {
            Dao<NodeConfigEntity, String> nodeDao = DatabaseManager
                    .createDao(NodeConfigEntity.class);
            // An empty table gives an empty map, while a database error gives null, so callers can
            // tell the two apart.
            MapParams nodeConf = new MapParams();
            for (NodeConfigEntity entity : nodeDao.queryForAll()) {
                nodeConf.setString(entity.getKey(), entity.getValue());
            }
            return nodeConf;
        } catch (SQLException e) {
            LOGGER.error("db error.", e);
            return null;
        }
    }

    /**
     * ノード設定を保存する。
     *
     * @param conf conf
     * @throws SQLException error
     */
    public static void saveConfig(MapParams conf) throws SQLException {
        Dao<NodeConfigEntity, String> dao = DatabaseManager.createDao(NodeConfigEntity.class);
        // Deletes every row before writing, so keys missing from conf are removed and the table
        // matches conf exactly.
        dao.deleteBuilder().delete();
        for (Map.Entry<Object, Object> entry : conf.entrySet()) {
            NodeConfigEntity entity = new NodeConfigEntity();
            entity.setKey(entry.getKey().toString());
            // A null value leaves the entity's value unset rather than storing the text "null".
            if (entry.getValue() != null) {
                entity.setValue(entry.getValue().toString());
            }
            dao.createOrUpdate(entity);
        }
    }

    /**
     * ノード設定を保存する。
     *
     * @param key key
     * @param param param
     * @throws SQLException error
     */
    public static void saveConfig(String key, String param) throws SQLException {
        Dao<NodeConfigEntity, String> dao = DatabaseManager.createDao(NodeConfigEntity.class);
        NodeConfigEntity entity = new NodeConfigEntity();
        entity.setKey(key);
        entity.setValue(param);
        // Writes or overwrites one key and leaves all other rows in place.
        dao.createOrUpdate(entity);
    }

}
