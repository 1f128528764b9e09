/*
 * Stores per-work values in four tables through ORMLite DAOs that DatabaseManager creates on each
 * call. work_data and work_temp hold one row per work id, with the newest number or JSON blob.
 * work_daily and work_log hold many JSON rows, numbered by two static in-memory counters. init
 * must run before any daily or log save, because the counters start from the values getSeqNo
 * returns for their sequence names. Daily and log saves run inside
 * DatabaseManager.callInTransaction: they take the next counter value, write the row, then pass
 * that number to saveSeqNo in the same transaction.
 */
package jp.co.eldalio.pi.db.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.WorkDailyEntity;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.db.entity.WorkLogEntity;
import jp.co.eldalio.pi.db.entity.WorkTempEntity;

public class WorkDao extends AbstractDao {

	/**
	 * Keys passed to getSeqNo and saveSeqNo; each counter has its own key.
	 */
	private static final String SEQ_WORK_LOG = "SEQ_WORK_LOG";
	private static final String SEQ_WORK_DAILY = "SEQ_WORK_DAYLY";

	/**
	 * The last numbers handed out for work_log and work_daily rows, shared by all callers; init
	 * seeds them and the synchronized next methods advance them.
	 */
	private static long logNo;
	private static long dailyNo;

	public static void init() throws SQLException {
		logNo = getSeqNo(SEQ_WORK_LOG);
		dailyNo = getSeqNo(SEQ_WORK_DAILY);
	}

	/**
	 * Upserts the single row keyed by workId, so only the latest value and time survive; the
	 * Number is stored as a double, e.g. Integer 3 becomes 3.0. A null workId or value makes the
	 * call return without writing.
	 */
	public static void saveWorkData(String workId, long time, Number value) throws SQLException {
		if (workId == null || value == null) {
			return;
		}
		Dao<WorkDataEntity, String> workDao = DatabaseManager.createDao(WorkDataEntity.class);
		WorkDataEntity entity = new WorkDataEntity();
		entity.setWorkId(workId);
		entity.setValue(value.doubleValue());
		entity.setTime(time);
		workDao.createOrUpdate(entity);
	}

	public static WorkDataEntity getWorkData(String workId) throws SQLException {
		Dao<WorkDataEntity, String> workDao = DatabaseManager.createDao(WorkDataEntity.class);
		return workDao.queryForId(workId);
	}

	public static void deleteWorkData(String workId) throws SQLException {
		Dao<WorkDataEntity, String> workDao = DatabaseManager.createDao(WorkDataEntity.class);
		workDao.deleteById(workId);
	}

	/**
	 * Same single-row upsert as saveWorkData, except data is serialized to a JSON string with
	 * Jackson; a serialization failure throws JsonProcessingException before anything is written.
	 */
	public static void saveWorkTemp(String workId, long time, Object data) throws SQLException, JsonProcessingException {
		if (workId == null || data == null) {
			return;
		}
		Dao<WorkTempEntity, String> workDao = DatabaseManager.createDao(WorkTempEntity.class);
		WorkTempEntity entity = new WorkTempEntity();
		entity.setWorkId(workId);
		entity.setContents(new ObjectMapper().writeValueAsString(data));
		entity.setTime(time);
		workDao.createOrUpdate(entity);
	}

	public static WorkTempEntity getWorkTemp(String workId) throws SQLException {
		Dao<WorkTempEntity, String> workDao = DatabaseManager.createDao(WorkTempEntity.class);
		return workDao.queryForId(workId);
	}

	public static void deleteWorkTemp(String workId) throws SQLException {
		Dao<WorkTempEntity, String> workDao = DatabaseManager.createDao(WorkTempEntity.class);
		workDao.deleteById(workId);
	}

	/**
	 * Keeps at most one row per workId and date. The existing row is deleted first because each
	 * save takes a fresh seq_id, so createOrUpdate alone would insert a second row for the unique
	 * work_id/date pair rather than replace the first. The delete, insert and saveSeqNo share one
	 * transaction.
	 */
	public static void saveWorkDaily(final String workId, final Date date, final Object data) throws SQLException {
		if (workId == null || date == null || data == null) {
			return;
		}
		DatabaseManager.callInTransaction(() -> {
			deleteWorkDaily(workId, date);
			Dao<WorkDailyEntity, Long> workDao = DatabaseManager.createDao(WorkDailyEntity.class);
			WorkDailyEntity entity = new WorkDailyEntity();
			entity.setSeqId(nextDailyNo());
			entity.setWorkId(workId);
			entity.setDate(date);
			entity.setContents(new ObjectMapper().writeValueAsString(data));
			workDao.createOrUpdate(entity);
			saveSeqNo(SEQ_WORK_DAILY, entity.getSeqId());
			return null;
		});
	}

	/**
	 * Returns rows for workId ordered by date, ascending when asc is true. start and end are
	 * inclusive bounds and are skipped when null, and a limit of 0 or below means no limit. Unlike
	 * getWorkLogs, the workId condition is always added.
	 */
	public static List<WorkDailyEntity> getWorkDailies(String workId, Date start, Date end, int limit, boolean asc) throws SQLException {
		Dao<WorkDailyEntity, Long> workDao = DatabaseManager.createDao(WorkDailyEntity.class);
		QueryBuilder<WorkDailyEntity, Long> query = workDao.queryBuilder();
		if (limit > 0) {
			query.limit((long)limit);
		}
		query.orderBy(WorkDailyEntity.DATE, asc);
		Where<WorkDailyEntity, Long> where = query.where().eq(WorkDailyEntity.WORK_ID, workId);
		if (start != null) {
			where.and().ge(WorkDailyEntity.DATE, start);
		}
		if (end != null) {
			where.and().le(WorkDailyEntity.DATE, end);
		}
		return query.query();
	}

	public static void deleteWorkDaily(String workId) throws SQLException {
		Dao<WorkDailyEntity, Long> workDao = DatabaseManager.createDao(WorkDailyEntity.class);
		DeleteBuilder<WorkDailyEntity, Long> builder = workDao.deleteBuilder();
		builder.where().eq(WorkDailyEntity.WORK_ID, workId);
		builder.delete();
	}

	public static void deleteWorkDaily(String workId, Date date) throws SQLException {
		Dao<WorkDailyEntity, Long> workDao = DatabaseManager.createDao(WorkDailyEntity.class);
		DeleteBuilder<WorkDailyEntity, Long> builder = workDao.deleteBuilder();
		builder.where().eq(WorkDailyEntity.WORK_ID, workId).and().eq(WorkDailyEntity.DATE, date);
		builder.delete();
	}

	/**
	 * Appends a JSON entry under a new log number from nextLogNo; time is stored as given, and the
	 * number goes to saveSeqNo inside the same transaction.
	 */
	public static void saveWorkLog(final String workLogId, final long time, final Object data) throws Exception {
		if (workLogId == null || data == null) {
			return;
		}
		DatabaseManager.callInTransaction(() -> {
			Dao<WorkLogEntity, Long> dataDao = DatabaseManager.createDao(WorkLogEntity.class);
			WorkLogEntity entity = new WorkLogEntity();
			entity.setLogNo(nextLogNo());
			entity.setWorkId(workLogId);
			entity.setTimestamp(time);
			entity.setContents(new ObjectMapper().writeValueAsString(data));
			dataDao.createOrUpdate(entity);
			saveSeqNo(SEQ_WORK_LOG, entity.getLogNo());
			return null;
		});
	}

	/**
	 * Each filter is added only when its argument is non-null, so with all three null the query
	 * has no where clause and returns every log up to limit. start and end are compared as epoch
	 * milliseconds against the long timestamp column, and both bounds are inclusive.
	 */
	public static List<WorkLogEntity> getWorkLogs(String workId, Date start, Date end, int limit, boolean asc) throws SQLException {
		Dao<WorkLogEntity, Long> dataDao = DatabaseManager.createDao(WorkLogEntity.class);
		QueryBuilder<WorkLogEntity, Long> query = dataDao.queryBuilder();
		if (limit > 0) {
			query.limit((long)limit);
		}
		query.orderBy(WorkLogEntity.TIMESTAMP, asc);
		// where stays null until the first condition is set, which decides whether a later
		// condition opens the clause or is joined with and().
		Where<WorkLogEntity, Long> where = null;
		if (workId != null) {
			where = query.where().eq(WorkLogEntity.WORK_ID, workId);
		}
		if (start != null) {
			if (where != null) {
				where = where.and().ge(WorkLogEntity.TIMESTAMP, start.getTime());
			} else {
				where = query.where().ge(WorkLogEntity.TIMESTAMP, start.getTime());
			}
		}
		if (end != null) {
			if (where != null) {
				where = where.and().le(WorkLogEntity.TIMESTAMP, end.getTime());
			} else {
				where = query.where().le(WorkLogEntity.TIMESTAMP, end.getTime());
			}
		}
		return query.query();
	}

	public static void deleteWorkLogs(String WorkId) throws SQLException {
		Dao<WorkLogEntity, Long> logDao = DatabaseManager.createDao(WorkLogEntity.class);
		DeleteBuilder<WorkLogEntity, Long> builder = logDao.deleteBuilder();
		builder.where().eq(WorkLogEntity.WORK_ID, WorkId);
		builder.delete();
	}

	/**
	 * Cycles through 1 to 50000: at 50000 the counter resets to 0 before incrementing, e.g. 49999
	 * gives 50000 and the next call gives 1. Because the number is the primary key, a reused
	 * number passed to createOrUpdate updates the older row that holds it. synchronized stops two
	 * concurrent saves from getting the same number.
	 */
	private static synchronized long nextLogNo() {
		if (logNo >= 50000L) {
			logNo = 0;
		}
		return ++logNo;
	}

	/**
	 * Same 1-to-50000 cycle as nextLogNo, applied to the daily counter.
	 */
	private static synchronized long nextDailyNo() {
		if (dailyNo >= 50000L) {
			dailyNo = 0;
		}
		return ++dailyNo;
	}

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private WorkDao() {
	}

}
