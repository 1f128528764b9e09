/*
 * Stores components, their key/value configuration and their value logs, and rebuilds component
 * objects from those rows. init must run first, because it sets the in-memory id counter to the
 * highest stored component id and the log counter to its persisted sequence value, and
 * nextComponentId and saveComponentLog draw from those counters. Loading looks up each row's
 * ComponentType, creates the class through its Long constructor and replays every config row with
 * setString. Saving writes the component row and then replaces its config rows. The load methods
 * log errors and return null or an empty list, while the save, query and delete methods let
 * SQLException through.
 */
package jp.co.eldalio.pi.db.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.pi.core.ComponentType;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.entity.ComponentConfigEntity;
import jp.co.eldalio.pi.db.entity.ComponentEntity;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComponentDao extends AbstractDao {
	private static final Log LOGGER = LogFactory.getLog(ComponentDao.class);

	private static final String SEQ_COMPO_LOG = "SEQ_COMPO_LOG";
	
	/**
	 * compoLogNo is the last log number handed out and is persisted under SEQ_COMPO_LOG after each
	 * log write; idNo is the highest component id issued so far.
	 */
	private static long compoLogNo;
	private static long idNo;

	public static void init() throws SQLException {
		idNo = 0;
		compoLogNo = getSeqNo(SEQ_COMPO_LOG);

		Dao<ComponentEntity, String> compoDao = DatabaseManager.createDao(ComponentEntity.class);
		// Scans every row for the largest id; with no rows idNo stays 0, so the first new id is 1.
		compoDao.queryForAll().forEach(compo -> {
			if (idNo < compo.getComponentId()) {
				idNo = compo.getComponentId();
			}
		});
	}
	
	public synchronized static Long nextComponentId() {
		// Once the counter has reached Long.MAX_VALUE it restarts, so the next id returned is 1.
		if (idNo == Long.MAX_VALUE) {
			idNo = 0;
		}
		return ++idNo;
	}
	
	public static IComponent loadComponent(String componentId) {
		try {
			Dao<ComponentEntity, String> compoDao = DatabaseManager.createDao(ComponentEntity.class);
			Dao<ComponentConfigEntity, String> compoConfDao = DatabaseManager.createDao(ComponentConfigEntity.class);

			List<ComponentEntity> list = compoDao.queryBuilder().where().eq("compo_id", componentId).query();
			// Returns null when no row has this id; if several rows match, only the first is used.
			if (list.size() <= 0) {
				return null;
			}
			
			ComponentEntity entity = list.get(0);

			// ComponentType.valueOf throws for a type name the enum lacks; the catch below turns
			// that, and any reflection failure, into a logged error and a null result.
			@SuppressWarnings("unchecked")
			Class<IComponent> clazz = (Class<IComponent>)ComponentType.valueOf(entity.getComponentType()).getComponentClass();
						
			Long compoId = entity.getComponentId();
			IComponent compo = clazz.getConstructor(Long.class).newInstance(compoId);
	
			// Each stored config pair is written back as a string, whatever type it had when it
			// was saved.
			for (ComponentConfigEntity cnf_entity : compoConfDao.queryForEq("compo_id", compoId)) {
				compo.getConfig().setString(cnf_entity.getKey(), cnf_entity.getValue());
			}
	
			return compo;
		} catch (Exception e) {
			LOGGER.error("db error.", e);
		}
		return null;
	}
	
	public static List<IComponent> loadComponents() {
		try {
			Dao<ComponentEntity, String> compoDao = DatabaseManager.createDao(ComponentEntity.class);
			Dao<ComponentConfigEntity, String> compoConfDao = DatabaseManager.createDao(ComponentConfigEntity.class);

			List<IComponent> components = new ArrayList<>();
			
			// One failing row aborts the whole load, and the catch then returns an empty list
			// rather than the components built so far.
			for (ComponentEntity entity : compoDao.queryBuilder().query()) {
	
				@SuppressWarnings("unchecked")
				Class<IComponent> clazz = (Class<IComponent>)ComponentType.valueOf(entity.getComponentType()).getComponentClass();
							
				Long compoId = entity.getComponentId();
				IComponent compo = clazz.getConstructor(Long.class).newInstance(compoId);
				
				for (ComponentConfigEntity cnf_entity : compoConfDao.queryForEq("compo_id", compoId)) {
					compo.getConfig().setString(cnf_entity.getKey(), cnf_entity.getValue());
				}
				components.add(compo);
			}
			
			// Orders only by ComponentType sort order; List.sort is stable, so components with
			// equal order keep the order in which the query returned them.
			components.sort((obj1, obj2) -> {
				ComponentType type1 = ComponentType.get(obj1.getClass());
				ComponentType type2 = ComponentType.get(obj2.getClass());
				if (type1.getSortOrder() < type2.getSortOrder()) {
					return -1;
				} else if (type1.getSortOrder() > type2.getSortOrder()) {
					return 1;
				} else {
					return 0;
				}
			});
	
			return components;
			
		} catch (Exception e) {
			LOGGER.error("db error.", e);
		}
		return Collections.emptyList();
	}
	
	public static void saveComponent(IComponent component) throws SQLException {
		Dao<ComponentEntity, String> devDao = DatabaseManager.createDao(ComponentEntity.class);

		ComponentEntity compoEnt = new ComponentEntity();
		// The type is stored as the ComponentType constant name, which the load methods resolve
		// again with valueOf.
		compoEnt.setComponentType(ComponentType.get(component.getClass()).toString());
		compoEnt.setComponentId(component.getId());
		devDao.createOrUpdate(compoEnt);
		
		saveComponentConfig(component.getId(), component.getConfig());
	}
	
	public static void saveComponentConfig(Long componentId, MapParams conf) throws SQLException {
		Dao<ComponentConfigEntity, String> confDao = DatabaseManager.createDao(ComponentConfigEntity.class);

		// All config rows of the component are deleted first and the map is then inserted entry by
		// entry, so keys dropped from the map disappear from the table; a null value leaves that
		// row's value unset.
		DeleteBuilder<ComponentConfigEntity, String> del = confDao.deleteBuilder();
		del.where().eq("compo_id", componentId);
		confDao.delete(del.prepare());
		
		for (Map.Entry<Object, Object> entry : conf.entrySet()) {
			ComponentConfigEntity confEnt = new ComponentConfigEntity();
			confEnt.setComponentId(componentId);
			confEnt.setKey(entry.getKey().toString());
			if (entry.getValue() != null) {
				confEnt.setValue(entry.getValue().toString());
			}
			confDao.create(confEnt);
		}
	}
	
	/**
	 * Replaces a single config key: the old row is deleted, and a null param leaves the key
	 * removed.
	 */
	public static void saveComponentConfig(Long componentId, String key, String param) throws SQLException {
		Dao<ComponentConfigEntity, String> confDao = DatabaseManager.createDao(ComponentConfigEntity.class);

		DeleteBuilder<ComponentConfigEntity, String> del = confDao.deleteBuilder();
		del.where().eq("compo_id", componentId).and().eq("key", key);
		confDao.delete(del.prepare());

		if (param != null) {
			ComponentConfigEntity confEnt = new ComponentConfigEntity();
			confEnt.setComponentId(componentId);
			confEnt.setKey(key);
			confEnt.setValue(param);
			confDao.createOrUpdate(confEnt);
		}
	}
	
	public static List<ComponentLogEntity> getComponentLogs(Long key, Date start, Date end, int limit, boolean asc) throws SQLException {
		// A null key becomes an empty array, which the overload treats as no component filter, so
		// the logs of every component are returned.
		Long[] ids = (key == null) ? new Long[0] : new Long[] {key};
		return getComponentLogs(ids, start, end, limit, asc);
	}
	
	public static List<ComponentLogEntity> getComponentLogs(Long[] keys, Date start, Date end, int limit, boolean asc) throws SQLException {
		Dao<ComponentLogEntity, Integer> dataDao = DatabaseManager.createDao(ComponentLogEntity.class);

		QueryBuilder<ComponentLogEntity, Integer> query = dataDao.queryBuilder();
		// A limit of 0 or less means no limit.
		if (limit > 0) {
			query.limit((long)limit);
		}
		query.orderBy("timestamp", asc);

		// Conditions are joined with and as they apply, and start and end are inclusive bounds
		// compared as epoch milliseconds; with no keys, start or end, no where clause is added at
		// all.
		Where<ComponentLogEntity, Integer> where = null;
		if (keys != null && keys.length > 0) {
			where = query.where().in("compo_id", (Object[])keys);
		}
		if (start != null) {
			if (where != null) {
				where = where.and().ge("timestamp", start.getTime());
			} else {
				where = query.where().ge("timestamp", start.getTime());
			}
		}
		if (end != null) {
			if (where != null) {
				where = where.and().le("timestamp", end.getTime());
			} else {
				where = query.where().le("timestamp", end.getTime());
			}
		}
		return query.query();
	}

	public static void saveComponentLog(Long componentId, long time, IComponent compo) throws SQLException {
		// Does nothing when either the id or the component is missing.
		if (componentId == null || compo == null) {
			return;
		}
		Dao<ComponentLogEntity, Integer> dataDao = DatabaseManager.createDao(ComponentLogEntity.class);

		ComponentLogEntity entity = new ComponentLogEntity();
		// nextComponentLogNo counts from 1 to 50000 and then starts again at 1.
		entity.setLogNo(nextComponentLogNo());
		entity.setComponentId(componentId);
		entity.setTimestamp(time);
		// A null value leaves the value column unset; the mode column is filled only for
		// actuators, from the level of their action mode.
		if (compo.getValue() != null) {
			entity.setValue(compo.getValue().doubleValue());
		}
		if (compo instanceof ActuatorComponent) {
			ActuatorComponent act = (ActuatorComponent)compo;
			entity.setMode(act.getActionMode().getLevel());
		}
		dataDao.createOrUpdate(entity);
		// The sequence is saved after every write so that init resumes from the last number used.
		saveSeqNo(SEQ_COMPO_LOG, entity.getLogNo());
	}

	public static int clearComponentLogs(Long componentId) throws SQLException {
		Dao<ComponentLogEntity, Long> logDao = DatabaseManager.createDao(ComponentLogEntity.class);
		DeleteBuilder<ComponentLogEntity, Long> builder = logDao.deleteBuilder();
		builder.where().eq("compo_id", componentId);
		// Returns the number of log rows deleted.
		return builder.delete();
	}

	public static void deleteComponent(Long componentId) throws SQLException {
		// Config rows are removed first and the component row second; log rows stay until
		// clearComponentLogs removes them.
		Dao<ComponentConfigEntity, String> confDao = DatabaseManager.createDao(ComponentConfigEntity.class);
		DeleteBuilder<ComponentConfigEntity, String> del = confDao.deleteBuilder();
		del.where().eq("compo_id", componentId);
		confDao.delete(del.prepare());

		Dao<ComponentEntity, Long> compoDao = DatabaseManager.createDao(ComponentEntity.class);
		compoDao.deleteById(componentId);
	}
	
	private static synchronized long nextComponentLogNo() {
		// Example: a counter at 49999 becomes 50000, while a counter at 50000 resets to 0 and the
		// call returns 1.
		if (compoLogNo >= 50000L) {
			compoLogNo = 0;
		}
		return ++compoLogNo;
	}
}
