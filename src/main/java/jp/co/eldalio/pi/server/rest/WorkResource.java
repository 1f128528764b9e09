/*
 * Serves two read-only GET endpoints under api/work: /daily returns daily work records and /log
 * returns work log entries, both fetched through WorkDao. Each handler turns the same five
 * optional query parameters into the DAO's filter arguments. It then copies every returned entity
 * into a new bean, parsing the entity's contents text as JSON into a MapParams, and Spring writes
 * the list as the response body.
 */
package jp.co.eldalio.pi.server.rest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDailyEntity;
import jp.co.eldalio.pi.db.entity.WorkLogEntity;
import jp.co.eldalio.pi.server.bean.WorkDailyBean;
import jp.co.eldalio.pi.server.bean.WorkLogBean;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/work")
public class WorkResource {

	@GetMapping("/daily")
	@ResponseBody
	public List<WorkDailyBean> getWorkDaily(
			@RequestParam(value = "workId", required = false) String workId,
			@RequestParam(value = "start", required = false) String start,
			@RequestParam(value = "end", required = false) String end,
			@RequestParam(value = "limit", required = false) Integer limit,
			@RequestParam(value = "sort", required = false) String sort) throws Exception {

		// Absent bounds stay null; a present one is parsed by ISO8601Date, so a malformed value
		// throws before the DAO is called.
		Date sdate = start != null ? new ISO8601Date(start) : null;
		Date edate = end != null ? new ISO8601Date(end) : null;
		// Ascending is the default: only a missing sort or exactly "asc" gives true, so "ASC" and
		// "desc" both give false.
		boolean asc = sort == null || sort.equals("asc");
		// A missing limit is passed to the DAO as 0.
		int lim = limit != null ? limit.intValue() : 0;

		List<WorkDailyBean> res = new ArrayList<>();
		for (WorkDailyEntity e : WorkDao.getWorkDailies(workId, sdate, edate, lim, asc)) {
			WorkDailyBean bean = new WorkDailyBean();
			bean.setSeqId(e.getSeqId());
			bean.setWorkId(e.getWorkId());
			bean.setDate(e.getDate());
			MapParams contents = new MapParams();
			// Each row gets its own MapParams filled from the JSON text in the entity's contents.
			contents.importJSON(e.getContents());
			bean.setContents(contents);
			res.add(bean);
		}

		return res;
	}

	@GetMapping("/log")
	@ResponseBody
	public List<WorkLogBean> getWorkJsonLog(
			@RequestParam(value = "workId", required = false) String workId,
			@RequestParam(value = "start", required = false) String start,
			@RequestParam(value = "end", required = false) String end,
			@RequestParam(value = "limit", required = false) Integer limit,
			@RequestParam(value = "sort", required = false) String sort) throws Exception {

		Date sdate = start != null ? new ISO8601Date(start) : null;
		Date edate = end != null ? new ISO8601Date(end) : null;
		boolean asc = sort == null || sort.equals("asc");
		int lim = limit != null ? limit.intValue() : 0;

		List<WorkLogBean> res = new ArrayList<>();
		for (WorkLogEntity e : WorkDao.getWorkLogs(workId, sdate, edate, lim, asc)) {
			WorkLogBean bean = new WorkLogBean();
			bean.setLogNo(e.getLogNo());
			bean.setWorkId(e.getWorkId());
			// The Date(long) constructor reads the entity's timestamp as milliseconds since the
			// epoch.
			bean.setTime(new Date(e.getTimestamp()));
			MapParams contents = new MapParams();
			contents.importJSON(e.getContents());
			bean.setContents(contents);
			res.add(bean);
		}

		return res;
	}
}
