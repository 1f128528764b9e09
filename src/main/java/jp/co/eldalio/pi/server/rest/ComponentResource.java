/*
 * Exposes the node's components over REST: listing, reading, creating, reconfiguring, deleting,
 * resetting, reading the latest datum and logs, downloading logs as text, and manual actuator
 * control. Live components come from the node held by SysRuntime, and their stored rows and
 * configs go through ComponentDao. Most writes change both the database and the live component
 * inside DatabaseManager.callInTransaction. Starts and restarts run only after that transaction
 * has returned. Read paths convert components to ComponentBean through one shared copy routine, so
 * every endpoint reports the same fields.
 */
package jp.co.eldalio.pi.server.rest;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.alert.AlertComponent;
import jp.co.eldalio.pi.calculator.CalculatorComponent;
import jp.co.eldalio.pi.core.ComponentType;
import jp.co.eldalio.pi.core.ScheduledSensor;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.pi.server.bean.ComponentBean;
import jp.co.eldalio.pi.server.bean.ComponentLogBean;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.AbstractComponent;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.FixedPositionAction;
import jp.co.eldalio.uecs.core.component.actuator.FixedSwitchAction;
import jp.co.eldalio.uecs.core.component.actuator.IActuatorAction;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/component")
public class ComponentResource {
	
	private static final Log LOGGER = LogFactory.getLog(ComponentResource.class);
	
	/**
	 * Used only by the log downloads, to set the headers of a text attachment before the body is
	 * written.
	 */
	@Autowired
	private DownloadHelper downloadHelper;
	
	/** 全コンポーネントのリストを取得 */
	@GetMapping
	public List<ComponentBean> getComponents() {
		// The common base class is passed as the filter, so this list spans the kinds the node
		// files under AbstractComponent, not just one kind.
		return getComponents(AbstractComponent.class);
	}
	
	/** センサーのリストを取得 */
	@GetMapping("/sensor")
	public List<ComponentBean> getSensors() {
		return getComponents(SensorComponent.class);
	}
	
	/** アクチュエータのリストを取得 */
	@GetMapping("/actuator")
	public List<ComponentBean> getActuators() {
		return getComponents(ActuatorComponent.class);
	}
	
	/** アラートのリストを取得 */
	@GetMapping("/alert")
	public List<ComponentBean> getAlerts() {
		return getComponents(AlertComponent.class);
	}
	
	/** スタックセンサのリストを取得 */
	@GetMapping("/calculator")
	public List<ComponentBean> getCalculators() {
		return getComponents(CalculatorComponent.class);
	}
	
	/**
	 * Fetches the components of the given class from the node and sorts them by the sortOrder of
	 * their ComponentType, lowest first. Each one is then copied into a bean. For example, types
	 * with orders 2, 1 and 2 come out as 1, 2, 2. Because List.sort is stable, the two order-2
	 * components keep the order the node returned them in.
	 */
	private List<ComponentBean> getComponents(Class<? extends AbstractComponent> clazz) {
		List<? extends AbstractComponent> components = SysRuntime.getNode().listComponents(clazz);
		components.sort((obj1, obj2) -> {
			ComponentType type1 = ComponentType.get(obj1.getClass());
			ComponentType type2 = ComponentType.get(obj2.getClass());
			if (type1.getSortOrder() < type2.getSortOrder())
				return -1;
			else if (type1.getSortOrder() > type2.getSortOrder())
				return 1;
			else
				return 0;
		});
		
		List<ComponentBean> list = new ArrayList<>(components.size());
		for (IComponent compo: components) {
			ComponentBean bean = new ComponentBean();
			copyToBean(compo, bean);
			list.add(bean);
		}
		
		return list;
	}
	
	/** コンポーネントを取得 */
	@GetMapping("/{id}")
	public ComponentBean getComponent(@PathVariable Long id) {
		IComponent compo = SysRuntime.getNode().getComponent(id);
		if (compo == null)
			return null;
		
		ComponentBean bean = new ComponentBean();
		copyToBean(compo, bean);
		return bean;
	}
	
	/**
	 * BeanUtils copies every property whose getter and setter names match, and the lines after it
	 * set the fields that need conversion. The type becomes its ComponentType name. The value is
	 * stored as a double only when present, otherwise the bean keeps its default. The action mode
	 * is added only for actuators and the hold remaining time only for alerts.
	 */
	private void copyToBean(IComponent compo, ComponentBean bean) {
		BeanUtils.copyProperties(compo, bean);
		bean.setComponentType(ComponentType.get(compo.getClass()).toString());
		Number val = compo.getValue();
		if (val != null)
			bean.setValue(val.doubleValue());
		bean.setUpdatedTime(compo.getUpdatedTime());
		
		if (compo instanceof ActuatorComponent) {
			bean.setMode(((ActuatorComponent) compo).getActionMode().toString());
		}
		if (compo instanceof AlertComponent) {
			bean.setRemainTime(((AlertComponent) compo).getHoldRemainTime());
		}
	}
	
	/** コンポーネントの追加 */
	@PostMapping(consumes="application/json")
	public Long create(@RequestBody ComponentBean bean) throws Exception {
		// Builds the component by reflection. The type name picks the ComponentType, whose class
		// must have a constructor taking a Long. That constructor receives the next id from the
		// DAO. An unknown type name makes valueOf throw before anything is saved.
		IComponent compo = (IComponent) ComponentType.valueOf(bean.getComponentType()).getComponentClass().getConstructor(Long.class).newInstance(ComponentDao.nextComponentId());
		compo.getConfig().putAll(bean.getConfig());
		
		// Saving the row and registering the component with the node share one transaction, so a
		// failure while saving throws out of the call before init and start are reached.
		DatabaseManager.callInTransaction(()-> {
			ComponentDao.saveComponent(compo);
			SysRuntime.getNode().addComponent(compo);
			return null;
		});
		
		// Start happens only after commit, so a component never runs without a stored row. A new
		// component is not stopped first: the stop notice runs on a node task and could detach
		// what init and start have just attached.
		compo.init();
		compo.start();
		return compo.getId();
	}
	
	/** コンポーネントの設定、リストを更新 */
	@PostMapping(consumes="application/json", path="/updateConfigs")
	public void updateConfigs(@RequestBody ComponentBean[] beans) throws Exception {
		updateConfigsInternal(beans, false);
	}
	
	/** コンポーネントの設定、リストを更新（再起動なし） */
	@PostMapping(consumes="application/json", path="/updateConfigsWithoutRestart")
	public void updateConfigsWithoutRestart(@RequestBody ComponentBean[] beans) throws Exception {
		updateConfigsInternal(beans, true);
	}
	
	/**
	 * Merges each bean's config into the matching live component with putAll, so keys the bean
	 * leaves out keep their old values. Ids that the node does not know are skipped. All config
	 * saves run in one transaction. After it returns, each component is restarted unless
	 * withoutRestart is set.
	 */
	private void updateConfigsInternal(ComponentBean[] beans, boolean withoutRestart) throws Exception {
		DatabaseManager.callInTransaction(()-> {
			for (ComponentBean bean: beans) {
				IComponent compo = SysRuntime.getNode().getComponent(bean.getId());
				if (compo != null) {
					compo.getConfig().putAll(bean.getConfig());
					ComponentDao.saveComponentConfig(compo.getId(), compo.getConfig());
				}
			}
			return null;
		});

		if (withoutRestart) {
			return;
		}

		// The components are looked up again here, so one that is no longer on the node by this
		// point is skipped rather than restarted.
		for (ComponentBean bean: beans) {
			IComponent compo = SysRuntime.getNode().getComponent(bean.getId());
			if (compo != null) {
				compo.restart();
			}
		}
	}
	
	/** コンポーネントの変更 */
	@PutMapping(consumes="application/json")
	public void update(@RequestBody ComponentBean bean) throws Exception {
		// Unlike updateConfigs, this replaces the whole config: it is cleared before the bean's
		// entries are copied in, so keys the bean omits are dropped. The component is stopped
		// first and brought back with init and start only after the save. If the transaction
		// throws, those two calls are not reached and the component stays stopped.
		IComponent compo = SysRuntime.getNode().getComponent(bean.getId());
		if (compo != null) {
			compo.stop();
			DatabaseManager.callInTransaction(()-> {
				compo.getConfig().clear();
				compo.getConfig().putAll(bean.getConfig());
				ComponentDao.saveComponentConfig(compo.getId(), compo.getConfig());
				return null;
			});
			compo.init();
			compo.start();
		}
	}
	
	/** コンポーネントの削除 */
	@DeleteMapping("/{id}")
	public void delete(@PathVariable Long id) throws Exception {
		// Removing the component from the node, deleting its row and clearing its logs happen in
		// one transaction.
		DatabaseManager.callInTransaction(()-> {
			SysRuntime.getNode().removeComponent(id);
			ComponentDao.deleteComponent(id);
			ComponentDao.clearComponentLogs(id);
			return null;
		});
		
	}
	
	/** スタックセンサをクリア、またはセンサの枯渇リトライをする */
	@GetMapping("/{id}/reset")
	public void reset(@PathVariable Long id) throws Exception {
		// Only calculator components, which are cleared, and scheduled sensors, which are reset,
		// react to this call. Any other id, or one the node does not know, does nothing.
		IComponent compo = SysRuntime.getNode().getComponent(id);
		if (compo instanceof CalculatorComponent) {
			((CalculatorComponent) compo).clear();
		} else if (compo instanceof ScheduledSensor) {
			((ScheduledSensor) compo).reset();
		}
	}
	
	/** データを取得 */
	@GetMapping("/{id}/datum")
	public ComponentLogBean getDatum(@PathVariable Long id) {
		// Picks the CCM service that holds the component's current reading. A sensor uses its own
		// service. An actuator uses its first operation service and also reports its action mode
		// level. Any other component, or an actuator with no operation services, gets a null
		// result.
		IComponent compo = SysRuntime.getNode().getComponent(id);
		
		CcmService ccmSv = null;
		int mode = ActionMode.Standalone.getLevel();
		if (compo instanceof SensorComponent) {
			ccmSv = ((SensorComponent) compo).getCcmService();
		} else if (compo instanceof ActuatorComponent) {
			ActuatorComponent act = (ActuatorComponent) compo;
			CcmService[] oprSv = act.getOprServices();
			if (oprSv != null && oprSv.length > 0)
				ccmSv = oprSv[0];
			mode = act.getActionMode().getLevel();
		}
		if (ccmSv != null) {
			ComponentLogBean datum = new ComponentLogBean();
			// Time and value are filled only when the CCM has a numeric value, so a service
			// without one still returns a bean carrying only the mode.
			if (ccmSv.getCcm().getNumberValue() != null) {
				datum.setTime(new Date(ccmSv.getUpdateTime()));
				datum.setValue(ccmSv.getCcm().getNumberValue().doubleValue());
			}
			datum.setMode(mode);
			return datum;
		} else {
			return null;
		}
	}
	
	/** センサのログ */
	@GetMapping("/{id}/log")
	@ResponseBody
	public List<ComponentLogBean> getLogs(@PathVariable Long id,
			@RequestParam(value="start", required=false) String start,
			@RequestParam(value="end",   required=false) String end,
			@RequestParam(value="limit", required=false) Integer limit,
			@RequestParam(value="sort",  required=false) String sort) throws SQLException, ParseException {
		List<ComponentLogBean> logList = new ArrayList<>();
		// Both bounds are optional and are parsed as ISO 8601 text. A missing limit is passed on
		// as 0. The order is ascending unless sort is given and is not exactly "asc", so "desc"
		// and also "ASC" give descending.
		Date sdate = (start != null) ? new ISO8601Date(start) : null;
		Date edate = (end != null)   ? new ISO8601Date(end) : null;
		int lim = (limit != null) ? limit.intValue() : 0;
		boolean asc = (sort == null || sort.equals("asc")) ? true : false;
		
		for (ComponentLogEntity entity: ComponentDao.getComponentLogs(id, sdate, edate, lim, asc)) {
			ComponentLogBean log = new ComponentLogBean();
			log.setLogNo(entity.getLogNo());
			log.setComponentId(entity.getComponentId());
			log.setTime(new Date(entity.getTimestamp()));
			log.setValue(entity.getValue());
			logList.add(log);
		}
		return logList;
	}
	
	/** センサーのログをダウンロードさせる */
	@GetMapping("/sensor/dlog")
	public void downloadSensorLogs(@RequestParam(value="id", required=false) Long[] ids, HttpServletResponse response) throws Exception {
		downloadLogs(ids, response, "sensor", false);
	}
	
	/** アクチュエータのログをダウンロードさせる */
	@GetMapping("/actuator/dlog")
	public void downloadActuatorLogs(@RequestParam(value="id", required=false) Long[] ids, HttpServletResponse response) throws Exception {
		downloadLogs(ids, response, "actuator", true);
	}

	/** スタックセンサのログをダウンロードさせる */
	@GetMapping("/calculator/dlog")
	public void downloadGeneralLogs(@RequestParam(value="id", required=false) Long[] ids, HttpServletResponse response) throws Exception {
		downloadLogs(ids, response, "calculator", false);
	}
	
	/** アラートのログをダウンロードさせる */
	@GetMapping("/alert/dlog")
	public void downloadAlertLogs(@RequestParam(value="id", required=false) Long[] ids, HttpServletResponse response) throws Exception {
		downloadLogs(ids, response, "alert", false);
	}
	
	/**
	 * Writes the logs of the given ids as one tab-separated text file with CRLF line ends. It
	 * fetches at most 10000 entries with asc set to false. A missing or empty id list returns
	 * before any header is set. SimpleDateFormat is not thread-safe, so both formatters are
	 * created for each call.
	 */
	private void downloadLogs(Long[] ids, HttpServletResponse response, String logName, boolean forActuator) throws Exception {
		if (ids == null || ids.length < 1)
			return;

		downloadHelper.setTextDownloadResponse(response, logName + ".log");

		SimpleDateFormat dfd = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat dft = new SimpleDateFormat("HH:mm:ss");
		
		try (PrintWriter writer = response.getWriter()) {
			for (ComponentLogEntity entity: ComponentDao.getComponentLogs(ids, null, null, 10000, false)) {
				Date d = new Date(entity.getTimestamp());
				String date = dfd.format(d);
				String time = dft.format(d);
				Long componentId = entity.getComponentId();
				IComponent c = SysRuntime.getNode().getComponent(componentId);
				// A component that is no longer on the node still has its log lines written, with
				// an empty name.
				String componentName = (c != null) ? c.getConfig().getString("ComponentName", "") : "";
				Double value = entity.getValue();
				
				String line;
				if (forActuator) {
					Integer mode = entity.getMode();
					ActionMode actionMode = (mode != null)? ActionMode.getModeByLevel(mode) : null;
					// The value is printed with %f, six decimals, so 21.5 becomes 21.500000. A
					// null action mode prints as "null" in the last column.
					line = String.format("%s\t%s\t%d\t%s\t%f\t%s\r\n",
							date, time, componentId, componentName, value, actionMode);
				} else {
					line = String.format("%s\t%s\t%d\t%s\t%f\r\n",
							date, time, componentId, componentName, value);
				}
				writer.write(line);
			}
		}
		
	}
	
	/** アクチュエータを手動で制御する */
	@GetMapping("/actuator/operate")
	public boolean operateActuator(@RequestParam("id") Long id,
			@RequestParam("mode") String modeStr,
			@RequestParam(value="force", required=false) Boolean force,
			@RequestParam(value="value", required=false) Integer value) throws Exception {
		// Changes an actuator's action mode and, where given, its switch state or position. For a
		// sensor, it only sets the sensor's value. For any other id, including an unknown one,
		// nothing changes, yet the method still returns true.
		IComponent compo = SysRuntime.getNode().getComponent(id);
		if (compo instanceof ActuatorComponent) {
			boolean forceOpr = (force != null) ? force.booleanValue() : false;
			// An unknown mode name makes valueOf throw before anything is changed.
			ActionMode mode = ActionMode.valueOf(modeStr);
			
			ActuatorComponent act = (ActuatorComponent) compo;
			
			// Without force, the requested mode must take priority over the current one, otherwise
			// the call returns false and changes nothing.
			if (! forceOpr && ! mode.isPrior(act.getActionMode()))
				return false;
			
			IActuatorAction action = act.getAction(mode);
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Remote Control. name=%s, mode=%s, action=%s, value=%s",
						compo.getConfig().getString("ComponentName"),
						mode, action.getClass().getSimpleName(), value
					));
			}
			
			// コンポーネントへ手動で制御モードを認識させる
			if (act instanceof ISwitcher) {
				ISwitcher swt = (ISwitcher) act;
				if (action instanceof FixedSwitchAction)
					 ((FixedSwitchAction) action).setValue(value);
				// Switches at once only when WEB is requested, the actuator is already in WEB mode
				// and a value is given. A value of 1 switches it on and any other value switches
				// it off.
				if (mode == ActionMode.WEB && mode == act.getActionMode() && value != null) {
					if (value == 1)
						swt.on();
					else
						swt.off();
				}
			} else if (act instanceof IPositioner) {
				IPositioner pos = (IPositioner) act;
				if (action instanceof FixedPositionAction && value != null)
					((FixedPositionAction) action).setPosition(value);
				// The position is applied at once under the same WEB-to-WEB rule as the switch
				// case above.
				if (mode == ActionMode.WEB && mode == act.getActionMode() && value != null)
					pos.setPosition(value);
			}
			
			// ActionMode and ActionValue are written both to the database and to the live config
			// in the same transaction. When no value is given, ActionValue is stored as null, so
			// an earlier value does not carry over.
			DatabaseManager.callInTransaction(()-> {
				ComponentDao.saveComponentConfig(act.getId(), "ActionMode", mode.name());
				act.getConfig().setString("ActionMode", mode.name());
				
				if (value != null) {
					ComponentDao.saveComponentConfig(act.getId(), "ActionValue", value.toString());
					act.getConfig().setString("ActionValue", value.toString());
				} else {
					ComponentDao.saveComponentConfig(act.getId(), "ActionValue", null);
					act.getConfig().setString("ActionValue", null);
				}					
				
				return null;		
			});

			// The mode change runs only after the transaction has returned.
			act.changeMode(mode);
		} else if (compo instanceof SensorComponent) {
			SensorComponent sensor = (SensorComponent) compo;
			sensor.setValue(value);
		}
		
		return true;
	}

}
