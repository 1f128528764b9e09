/*
 * Keeps the crawler's log settings in a single CrawlerLogConfEntity row and moves them to and from
 * CrawlerLogConfBean. init creates that row when the table is empty and otherwise finds the
 * highest stored crawler id. The other methods act on the first row the table returns. loadConfig
 * hands the settings out only when CrawlerComponent reports a license, and each save method sets
 * one flag on that row and writes it back.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.cloud.CrawlerComponent;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.CrawlerLogConfEntity;
import jp.co.eldalio.pi.server.bean.CrawlerLogConfBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CrawlerLogConfDao extends AbstractDao {

	private static final String SEQ_CRAWLER_LOG = "SEQ_CRAWLER_LOG";

	private static final Log LOGGER = LogFactory.getLog(CrawlerLogConfDao.class);

	private static long logNo;

	private static long idNo;

	private static boolean licenseEnabled;
	
	
	private CrawlerLogConfDao() {
		
	}

	public static void init() throws SQLException {
		logNo = getSeqNo(SEQ_CRAWLER_LOG);
		idNo = 0;
		
		Dao<CrawlerLogConfEntity, String> crawlerDao = DatabaseManager.createDao(CrawlerLogConfEntity.class);
		List<CrawlerLogConfEntity> entities = crawlerDao.queryForAll();
		
		//初期データ登録（コンフィグレコード = 1)
		if(entities.isEmpty()){
			// The seed row has id 1, type 1, every flag off, and a time window from epoch 0 to the
			// current time.
			CrawlerLogConfEntity entity = new CrawlerLogConfEntity();
			idNo = 1;
			entity.setCrawlerId(idNo);
			entity.setType((short)1);
			entity.setIsEnabled(false);
			entity.setIsCrawled(false);
			entity.setIsUploaded(false);
			entity.setStart(0L);
			entity.setEnd(new Date().getTime());
			crawlerDao.create(entity);
			
		}else{
			//登録済みレコードの最大IDを取得
			for(CrawlerLogConfEntity entity: entities){
				if (idNo < entity.getCrawlerId()) {
					idNo = entity.getCrawlerId();
				}
			}
		}
	}
	
	//クローラー全体のConfigをロード
	public static CrawlerLogConfBean loadConfig() {
		try {
			Dao<CrawlerLogConfEntity, String> crawlerDao = DatabaseManager.createDao(CrawlerLogConfEntity.class);
			// Only the first row is read, matching the single row that init creates.
			CrawlerLogConfEntity entity = crawlerDao.queryForFirst();
			//登録されていないときはNull
			if(entity == null){
				return null;
			}
			
			CrawlerLogConfBean bean = CrawlerLogConfBean.convertToBean(entity);
			//ライセンスがないときはNull
			if(!CrawlerComponent.isLicensed()){
				return null;
			}
			
			bean.setLicensed(true);
			return bean;
			
		} catch (SQLException e) {
			LOGGER.error("db error.", e);
		}
		return null;
	}
	
	//受け取ったConfigで更新する
	public static void update(CrawlerLogConfBean config) {
		try {
			Dao<CrawlerLogConfEntity, String> crawlerDao = DatabaseManager.createDao(CrawlerLogConfEntity.class);
			// Every column is overwritten from the bean and the row is matched by crawler id; a
			// failure is only logged, so the caller cannot tell whether the row was saved.
			CrawlerLogConfEntity entity = new CrawlerLogConfEntity();
			entity.setCrawlerId(config.getCrawlerId());
			entity.setType(config.getType());
			entity.setIsEnabled(config.getIsEnabled());
			entity.setIsUploaded(config.getIsUploaded());
			entity.setIsCrawled(config.getIsCrawled());
			entity.setStart(config.getStart());
			entity.setEnd(config.getEnd());
			
			crawlerDao.update(entity);  
			
		} catch (SQLException e) {
			LOGGER.error("db error.", e);
		}
	}
	
	//有効フラグを無効にして保存する
	public static void saveDisable() throws SQLException{
		Dao<CrawlerLogConfEntity, String> crawlerDao = DatabaseManager.createDao(CrawlerLogConfEntity.class);
		CrawlerLogConfEntity entity = crawlerDao.queryForFirst();
		
		if(entity != null){
			// Only the enabled flag changes; every other column is written back as it was read.
			entity.setIsEnabled(false);
		}
		
		crawlerDao.update(entity);
	}
	
	public static void saveConfigAfterUploaded() throws SQLException {
		Dao<CrawlerLogConfEntity, String> crawlerDao = DatabaseManager.createDao(CrawlerLogConfEntity.class);
		CrawlerLogConfEntity entity = crawlerDao.queryForFirst();
		if(entity != null){
			entity.setIsUploaded(true);
		}
		
		crawlerDao.update(entity);
	}
	
	public static void saveConfigAfterCrawled() throws SQLException{
		Dao<CrawlerLogConfEntity, String> crawlerDao = DatabaseManager.createDao(CrawlerLogConfEntity.class);
		CrawlerLogConfEntity entity = crawlerDao.queryForFirst();
		if(entity != null){
			entity.setIsCrawled(true);
		}
		
		crawlerDao.update(entity);
	}

	
}
