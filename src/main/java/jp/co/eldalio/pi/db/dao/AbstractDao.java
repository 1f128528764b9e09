/*
 * Keeps named sequence counters in the SequenceNumEntity table so that subclasses can resume
 * numbering after a restart: getSeqNo reads a counter by name and saveSeqNo writes it back.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.SequenceNumEntity;

public abstract class AbstractDao {
	
	public static long getSeqNo(String key) throws SQLException {
		Dao<SequenceNumEntity, String> seqDao = DatabaseManager.createDao(SequenceNumEntity.class);
		SequenceNumEntity seqRec = seqDao.queryForId(key);
		if (seqRec != null) {
			return seqRec.getValue();
		} 
		// A name with no stored row reads as 0.
		return 0;
	}
	
	public static void saveSeqNo(String key, long no) throws SQLException {
		Dao<SequenceNumEntity, String> seqDao = DatabaseManager.createDao(SequenceNumEntity.class);
		SequenceNumEntity seq = new SequenceNumEntity();
		seq.setName(key);
		seq.setValue(no);
		// createOrUpdate inserts the row on first use and overwrites it afterwards.
		seqDao.createOrUpdate(seq);
	}
}
