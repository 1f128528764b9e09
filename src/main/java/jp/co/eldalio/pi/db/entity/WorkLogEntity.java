/*
 * Maps the work_log table of numbered JSON entries per work id, and adds Jackson helpers that
 * convert contents to and from objects. WorkDao serializes contents itself and assigns log numbers
 * from its rolling counter; getJsonToObject reads an entry back into a chosen class.
 */
package jp.co.eldalio.pi.db.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "work_log")
public class WorkLogEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String LOG_NO = "log_no";
	public static final String WORK_ID = "work_id";
	public static final String TIMESTAMP = "timestamp";
	public static final String CONTENTS = "contents";

	/**
	 * The primary key comes from WorkDao.nextLogNo and cycles from 1 to 50000.
	 */
	@DatabaseField(columnName = LOG_NO, id = true, allowGeneratedIdInsert = false)
	private Long logNo;
	/**
	 * WorkDao.getWorkLogs compares this value with Date.getTime() results, so it is treated as
	 * epoch milliseconds.
	 */
	@DatabaseField(columnName = TIMESTAMP, canBeNull = false)
	private long timestamp;
	@DatabaseField(columnName = WORK_ID, index = true)
	private String workId;
	@DatabaseField(columnName = CONTENTS)
	private String contents;

	public Long getLogNo() {
		return logNo;
	}

	public void setLogNo(Long logNo) {
		this.logNo = logNo;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getWorkId() {
		return workId;
	}

	public void setWorkId(String workLogId) {
		this.workId = workLogId;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String json) {
		this.contents = json;
	}

	/**
	 * Returns null when contents is null; otherwise Jackson parses the JSON into clazz and throws
	 * JsonProcessingException if the text does not map onto it.
	 */
	public <T> T getJsonToObject(Class<T> clazz) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		if (contents == null) {
			return null;
		}
		return mapper.readValue(contents, clazz);
	}

	/**
	 * A null object sets contents to null, so no JSON text is stored for it.
	 */
	public void setObjectToJson(Object object) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		if (object == null) {
			contents = null;
		} else {
			contents = mapper.writeValueAsString(object);
		}
	}
}
