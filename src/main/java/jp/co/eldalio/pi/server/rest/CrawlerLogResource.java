/*
 * Serves the system log entries that fall inside the window stored in the crawler log config, and
 * lets the caller record that a crawl has finished. The GET path returns at most 500 entries in
 * ascending order. Each message is stored as JSON and is turned into readable text through
 * MessageUtils.
 */
package jp.co.eldalio.pi.server.rest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jp.co.eldalio.pi.db.dao.CrawlerLogConfDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.db.entity.SysLogEntity;
import jp.co.eldalio.pi.server.bean.CrawlerLogBean;
import jp.co.eldalio.pi.server.bean.CrawlerLogConfBean;
import jp.co.eldalio.pi.util.MessageUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("crawl/log")
public class CrawlerLogResource {
	
	@GetMapping("")
	public List<CrawlerLogBean> getCrawlerLog() throws Exception {
		CrawlerLogConfBean crawlerLog = CrawlerLogConfDao.loadConfig();
		
		List<CrawlerLogBean> logList = new ArrayList<>();
		// When no crawler config is stored there is no window, so an empty list is returned.
		if (crawlerLog == null)
			return logList;
		
		Date sdate = new Date( Objects.requireNonNull(crawlerLog).getStart().longValue() );
		Date edate = new Date( Objects.requireNonNull(crawlerLog).getEnd().longValue() );
		for (SysLogEntity entity: SystemDao.getSysLogs( null, null, sdate, edate, 500, true)) {
			CrawlerLogBean log = new CrawlerLogBean();
			log.setCategory(entity.getCategory());
			log.setTime(new Date(entity.getTimestamp()));
			MapParams contents = new MapParams();
			// The stored message is JSON, which is loaded into MapParams so MessageUtils can build
			// the text from its fields.
			contents.importJSON(entity.getMessage());
			String msg = MessageUtils.getMessage(contents);
			log.setMessage(msg);
			logList.add(log);
		}
		
		return logList;
	}
	
	@PutMapping("")
	public void checkAfterCrawled() throws SQLException {
		CrawlerLogConfDao.saveConfigAfterCrawled();
	}
	
}
