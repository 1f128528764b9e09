/*
 * Provides REST access to dashboards stored through DashboardDao: list, read, create, update and
 * delete. Create and update work on the stored bean and its config. Delete also stops and deletes
 * the control logic that the dashboard's config links to by LogicId, in the same transaction as
 * the dashboard row.
 */
package jp.co.eldalio.pi.server.rest;

import java.util.List;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.DashboardDao;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.server.bean.DashboardBean;
import jp.co.eldalio.pi.server.bean.SortOrderComparator;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/dashboard")
public class DashboardResource {
	
	@GetMapping
	public List<DashboardBean> getAll() {
		List<DashboardBean> list = DashboardDao.loadDashboards();
		// The DAO list is sorted in place with SortOrderComparator before it is returned.
		list.sort(new SortOrderComparator());
		return list;
	}
	
	@GetMapping("/{id}")
	public DashboardBean getDashboard(@PathVariable Long id) {
		DashboardBean das = DashboardDao.loadDashboard(id);
		return das;
	}
	
	// 新規登録
	@PostMapping(consumes="application/json")
	public Long create(@RequestBody DashboardBean dashboard) throws Exception {
		// The id is always taken from the DAO, so any id sent in the request body is overwritten.
		dashboard.setId(DashboardDao.nextDashboardId());
		DashboardDao.saveDashboard(dashboard);
		return dashboard.getId();
	}
	
	@PutMapping(consumes="application/json")
	public void update(@RequestBody DashboardBean bean) throws Exception {
		// Loading and saving share one transaction. The incoming config is merged with putAll, so
		// keys it leaves out keep their stored values, and an unknown id is ignored.
		DatabaseManager.callInTransaction(()-> {
			DashboardBean dashboard = DashboardDao.loadDashboard(bean.getId());
			if (dashboard != null) {
				dashboard.getConfig().putAll(bean.getConfig());
				DashboardDao.saveDashboard(dashboard);
			}
			return null;
		});
	}
	
	/** ダッシュボードの削除 */
	@DeleteMapping("/{id}")
	public void delete(@PathVariable Long id) throws Exception {
		DashboardBean das = DashboardDao.loadDashboard(id);
		if (das != null) {
			DatabaseManager.callInTransaction(()-> {
				// A LogicId of 0, which is also the default when the key is missing, means no
				// linked logic. Only a positive id whose logic the node finds is stopped and
				// deleted before the dashboard row is removed.
				long lid = das.getConfig().getLong("LogicId", 0L);
				if (lid > 0) {
					ControlLogic logic = SysRuntime.getNode().getLogic(lid);
					if (logic != null) {
						logic.stop();
						logic.delete();
					}
				}
				
				DashboardDao.deleteDashboard(id);
				return null;
			});
		}
	}
}
