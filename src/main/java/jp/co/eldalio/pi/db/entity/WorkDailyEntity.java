/*
 * Maps the work_daily table that WorkDao.saveWorkDaily fills: one JSON contents string per work id
 * and date, keyed by a seq_id taken from WorkDao's daily counter.
 */
package jp.co.eldalio.pi.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "work_daily")
public class WorkDailyEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SEQ_ID = "seq_id";
	public static final String WORK_ID = "work_id";
	public static final String DATE = "date";
	public static final String CONTENTS = "contents";

	/**
	 * Not generated; WorkDao.nextDailyNo supplies it, so values cycle from 1 to 50000.
	 */
	@DatabaseField(columnName = SEQ_ID, id = true, allowGeneratedIdInsert = false)
	private Long seqId;
	/**
	 * work_id and date together form a unique combination, which is why saveWorkDaily deletes the
	 * matching row before inserting. work_id is also indexed for the per-work queries and deletes.
	 */
	@DatabaseField(columnName = WORK_ID, uniqueCombo = true, index = true)
	private String workId;
	@DatabaseField(columnName = DATE, uniqueCombo = true)
	private Date date;
	@DatabaseField(columnName = CONTENTS)
	private String contents;

	public Long getSeqId() {
		return seqId;
	}

	public void setSeqId(Long seqId) {
		this.seqId = seqId;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workId) {
		this.workId = workId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

}
