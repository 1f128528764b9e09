/*
 * Stores dashboards as rows that hold an id, a type and a JSON text of their configuration, and
 * converts those rows to DashboardBean objects. Saving serializes the bean's MapParams with
 * Jackson, and loading parses the text back into MapParams, so any config value must survive a
 * JSON round trip. init sets the id counter to the highest stored dashboard id and must run before
 * nextDashboardId hands out new ids.
 */
package jp.co.eldalio.pi.db.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.DashboardEntity;
import jp.co.eldalio.pi.server.bean.DashboardBean;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DashboardDao extends AbstractDao {
	private static final Log LOGGER = LogFactory.getLog(DashboardDao.class);

	private static long idNo;

	private DashboardDao() {
	}

	public static void init() throws SQLException {
		idNo = 0;

		Dao<DashboardEntity, String> dashboardDao = DatabaseManager.createDao(DashboardEntity.class);
		dashboardDao.queryForAll().forEach(dashboard -> {
			if (idNo < dashboard.getDashboardId()) {
				idNo = dashboard.getDashboardId();
			}
		});
	}
	
	public static DashboardBean loadDashboard(Long dashboardId) {
		try {
			Dao<DashboardEntity, String> dashboardDao = DatabaseManager.createDao(DashboardEntity.class);
			// Returns null when no row has this id or when reading or parsing fails; the failure
			// is logged.
			List<DashboardEntity> list = dashboardDao.queryBuilder().where().eq("das_id", dashboardId).query();
			if (list.size() <= 0) {
				return null;
			}
			
			DashboardEntity entity = list.get(0);
			return convertToBean(entity);
		} catch (Exception e) {
			LOGGER.error("db error.", e);
		}
		return null;
	}
	
	public static List<DashboardBean> loadDashboards() {
		try {
			Dao<DashboardEntity, String> dashboardDao = DatabaseManager.createDao(DashboardEntity.class);
			// Dashboards come back in ascending id order, and a single row whose JSON fails to
			// parse makes the whole call return an empty list.
			List<DashboardEntity> list = dashboardDao.queryBuilder().orderBy("das_id", true).query();

			List<DashboardBean> dashboardList = new ArrayList<>();
			for (DashboardEntity entity : list) {
				dashboardList.add(convertToBean(entity));
			}
			return dashboardList;
			
		} catch (Exception e) {
			LOGGER.error("db error.", e);
		}
		return Collections.emptyList();
	}

	private static DashboardBean convertToBean(DashboardEntity entity) throws IOException {
		DashboardBean dashboard = new DashboardBean();
		dashboard.setId(entity.getDashboardId());
		dashboard.setDashboardType(entity.getDashboardType());

		ObjectMapper mapper = new ObjectMapper();
		// Throws IOException when the stored text is not JSON that maps onto MapParams.
		MapParams config = mapper.readValue(entity.getConfig(), MapParams.class);
		dashboard.setConfig(config);
		
		return dashboard;
	}
	
	public static void saveDashboard(DashboardBean dashboard) throws SQLException, JsonProcessingException {
		Dao<DashboardEntity, String> devDao = DatabaseManager.createDao(DashboardEntity.class);
		DashboardEntity entity = new DashboardEntity();
		entity.setDashboardId(dashboard.getId());
		entity.setDashboardType(dashboard.getDashboardType());

		ObjectMapper mapper = new ObjectMapper();
		entity.setConfig(mapper.writeValueAsString(dashboard.getConfig()));
		
		// createOrUpdate inserts the row for a new id and overwrites the row for an existing one.
		devDao.createOrUpdate(entity);
	}

	public static void deleteDashboard(Long dashboardId) throws SQLException {
		Dao<DashboardEntity, Long> devDao = DatabaseManager.createDao(DashboardEntity.class);
		devDao.deleteById(dashboardId);
	}
	
	public synchronized static Long nextDashboardId() {
		// Once the counter reaches Long.MAX_VALUE it restarts, so the next id returned is 1.
		if (idNo == Long.MAX_VALUE) {
			idNo = 0;
		}
		return ++idNo;
	}
}
