/*
 * Manages control logics over REST under api/logic: listing with optional type filters, fetching
 * one logic, listing its parameter names, reading or downloading its log, and creating,
 * reconfiguring, deleting and commanding logics. Reads come from the running node through
 * SysRuntime. Writes run in DatabaseManager.callInTransaction and take a logic through config
 * change, save, init and start in that order, stopping it first when it already runs. Log bounds
 * are parsed by ISO8601Date, and the download uses DownloadHelper for its headers and file name.
 * Each create or update writes the logic's id and config to the logger.
 */
package jp.co.eldalio.pi.server.rest;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.core.ComponentType;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.db.entity.LogicLogEntity;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.logic.ControlParams;
import jp.co.eldalio.pi.logic.LogicType;
import jp.co.eldalio.pi.server.bean.LogicBean;
import jp.co.eldalio.pi.server.bean.LogicLogBean;
import jp.co.eldalio.pi.server.bean.SortOrderComparator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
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

/**
 * 論理コンポーネント Resource
 */
@RestController
@RequestMapping("api/logic")
public class LogicResource {

	//Logger
	private static final Log LOGGER = LogFactory.getLog(LogicResource.class);
	
	/**
	 * Spring injects this; downloadLogs uses it to set the download headers and file name.
	 */
	@Autowired
	private DownloadHelper downloadHelper;
	
	/**
	 * 論理コンポーネントリストを取得します。<br>
	 * type、componentType が指定された場合はそれに該当するものだけを返します。
	 * @param type 論理コンポーネントタイプ
	 * @param componentType コンポーネントタイプ
	 * @return 論理コンポーネントリスト
	 */
	@GetMapping
	public List<LogicBean> getLogics(
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "componentType", required = false) String componentType) {
		List<LogicBean> list = new ArrayList<>();
		
		// A null or empty type means no filter; an unknown name makes valueOf throw
		// IllegalArgumentException.
		LogicType stype = null;
		if (type != null && type.length()>0) {
			stype = LogicType.valueOf(type);
		}

		ComponentType ctype = null;
		if (componentType != null && componentType.length()>0) {
			ctype = ComponentType.valueOf(componentType);
		}
		
		for (ControlLogic logic : SysRuntime.getNode().listLogics()) {
			// && binds tighter than ||, so each half is one filter. A logic is skipped if it is
			// not an instance of the requested type's class, or if a component type is given and
			// the logic cannot link to that component class.
			if (stype != null && !stype.getLogicClass().isInstance(logic)
					|| ctype!=null && !logic.isLinkable(ctype.getComponentClass())) {
				continue;
			}
			LogicBean bean = new LogicBean();
			BeanUtils.copyProperties(logic, bean);
			// toString is called on LogicType.get's result, so every listed logic's class needs a
			// registered LogicType.
			bean.setLogicType( LogicType.get(logic.getClass()).toString() );
			list.add(bean);
		}
		
		list.sort( new SortOrderComparator() );
		return list;
	}
	
	/**
	 * 論理コンポーネントを取得します。
	 * @param id 論理コンポーネントID
	 * @return 論理コンポーネント
	 */
	@GetMapping("/{id}")
	public LogicBean getLogic(@PathVariable Long id) {
		// An unknown id returns null, which is sent as an empty body.
		ControlLogic logic = SysRuntime.getNode().getLogic(id);
		if (logic == null) {
			return null;
		}
		LogicBean bean = new LogicBean();
		BeanUtils.copyProperties(logic, bean);
		bean.setLogicType( LogicType.get(logic.getClass()).toString() );
		return bean;
	}
	
	/**
	 * 論理コンポーネントのパラメータ名リストを取得します。
	 * @param id 論理コンポーネントID
	 * @return パラメータ名リスト
	 * @throws Exception 例外
	 */
	@GetMapping("/{id}/params")
	@ResponseBody
	public List<String> getParams(@PathVariable Long id) throws Exception {
		
		List<String> paramList = new ArrayList<>();
		
		ControlLogic logic = SysRuntime.getNode().getLogic(id);
		// An unknown id gives an empty list, not an error.
		if (logic != null) {
			
			ControlParams params = logic.getParams();
			paramList.addAll( params.keySet() );
			
		}
		return paramList;
	}
	
	/**
	 * 論理コンポーネントのログを取得します。<br>
	 * @param id 　論理コンポーネントID
	 * @param start 開始日時文字列
	 * @param end 終了日時文字列
	 * @param limit 取得数の上限
	 * @param sort ソート順（"asc" or "desc"）
	 * @return ログのリスト
	 * @throws Exception 例外
	 */
	@GetMapping("/{id}/log")
	@ResponseBody
    public List<LogicLogBean> getLogs(
    		@PathVariable Long id,
    		@RequestParam(value = "start", required = false) String start,
    		@RequestParam(value = "end", required = false) String end,
    		@RequestParam(value = "limit", required = false) Integer limit,
    		@RequestParam(value = "sort", required = false) String sort) throws Exception {

		List<LogicLogBean> logList = new ArrayList<>();

		// The bounds work as in the device log: missing bounds stay null, a missing limit is 0,
		// and only a missing sort or asc gives ascending order.
		Date sdate = (start!=null)? new ISO8601Date(start) : null;
		Date edate = (end!=null)? new ISO8601Date(end) : null;
		int lim = (limit!=null)? limit : 0;
		boolean asc = (sort==null || sort.equals("asc"));

		for (LogicLogEntity entity : LogicDao.getLogicLogs(id, sdate, edate, lim, asc) ) {
			LogicLogBean log = new LogicLogBean();
			log.setLogNo( entity.getLogNo() );
			log.setLogicId( entity.getLogicId() );
			log.setTime( new Date( entity.getTimestamp() ) );
			
			MapParams contents = new MapParams();
			// Contents are stored as JSON and returned as a parsed MapParams, whereas the device
			// log turns its entries into a message string.
			contents.importJSON( entity.getContents() );
			log.setContents( contents );
			logList.add(log);
		}
		
		return logList;
	}

	/**
	 * ログデータダウンロード
	 * @param id 論理ID
	 * @param response フォワードレスポンス
	 * @throws Exception 例外
	 */
	@GetMapping("/{id}/dlog")
	public void downloadLogs(@PathVariable Long id, HttpServletResponse response) throws Exception {

		ControlLogic logic = SysRuntime.getNode().getLogic(id);
		// For an unknown id the method returns before any header is set or any body is written.
		if (logic==null)	return;
		
		String logicName = logic.getConfig().getString("LogicName", "");
		downloadHelper.setTextDownloadResponse(response, String.format("logic-%s.log", logicName));
		
		// These formatters are local to each request, so concurrent downloads never share the
		// non-thread-safe SimpleDateFormat.
		SimpleDateFormat dfd = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat dft = new SimpleDateFormat("HH:mm:ss");
		
		// try-with-resources closes the writer, which ends the response body. The query asks for
		// at most 10000 entries, newest first.
		try (PrintWriter writer = response.getWriter()) {
			//新しい順に最大10000件出力
			for (LogicLogEntity entity : LogicDao.getLogicLogs(id, null, null, 10000, false) ) {
				Date d = new Date( entity.getTimestamp() );
				String date = dfd.format(d);
				String time = dft.format(d);
				String contents = entity.getContents();
				// Each entry becomes one CRLF-terminated line: yyyy/MM/dd, a tab, HH:mm:ss, a tab,
				// then the stored JSON contents unchanged.
				String line = String.format("%s\t%s\t%s\r\n", date, time, contents);
				writer.write(line);
			}
		}
	}

	/**
	 * 論理コンポーネントを作成します。
	 * @param bean 論理コンポーネント設定データ
	 * @return 論理コンポーネントID
	 * @throws Exception 例外
	 */
	@PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
	public Long create(@RequestBody LogicBean bean) throws Exception {
		// The class needs a public constructor that takes a Long id. The id comes from
		// LogicDao.nextLogicId, which is called outside the transaction below.
		ControlLogic logic = (ControlLogic) LogicType.valueOf(bean.getLogicType()).getLogicClass()
			.getConstructor(Long.class)
			.newInstance(LogicDao.nextLogicId());
		
		// Config, save, registration on the node, init, start and logging run in this order.
		// updateConfig uses the same init-then-start order.
		DatabaseManager.callInTransaction(() -> {
			logic.getConfig().putAll(bean.getConfig());
			LogicDao.saveLogic(logic);
			SysRuntime.getNode().addLogic(logic);
			logic.init();
			logic.start();
			log(logic);
			return null;
		});
		return logic.getId();
	}

	/**
	 * 論理コンポーネント設定を更新します。
	 * @param bean 論理コンポーネント設定データ
	 * @throws Exception 例外
	 */
	@PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
	public void updateConfig(@RequestBody LogicBean bean) throws Exception {
		// Unlike the device update, the config is cleared before the request's values are added,
		// so keys missing from the request are dropped. The logic is stopped before its config
		// changes and initialised again before it starts.
		DatabaseManager.callInTransaction(() -> {
			ControlLogic logic = SysRuntime.getNode().getLogic(bean.getId());
			logic.stop();
			logic.getConfig().clear();
			logic.getConfig().putAll(bean.getConfig());
			LogicDao.saveLogic(logic);
			logic.init();
			logic.start();
			log(logic);
			return null;
		});
	}
	
	/**
	 * 論理コンポーネントを削除します。
	 * @param id 論理コンポーネントID
	 * @throws Exception 例外
	 */
	@DeleteMapping("/{id}")
	public void delete(@PathVariable Long id) throws Exception {
		// An unknown id is ignored; otherwise the logic is stopped before delete is called on it.
		DatabaseManager.callInTransaction(() -> {
			ControlLogic logic = SysRuntime.getNode().getLogic(id);
			if (logic != null) {
				logic.stop();
				logic.delete();
			}
			return null;
		});
	}
	
	/**
	 * 論理コンポーネントにコマンドを実行します。
	 * @param id コンポーネントID
	 * @param params コマンドパラメータ
	 * @return 戻り値
	 * @throws Exception　例外
	 */
	@PostMapping("/{id}/command")
	public Object executeCommand(@PathVariable Long id, @RequestBody MapParams params) throws Exception {
		// Whatever the logic's executeCommand returns is serialized as the response body.
		ControlLogic logic = SysRuntime.getNode().getLogic(id);
		return logic.executeCommand(params);
	}
	
	private void log(ControlLogic logic) {
		Long id = logic.getId();
		MapParams config = logic.getConfig();
		// The config is written in MapParams' string form.
		LOGGER.info( String.format( "id=%s, config=%s", id, config ) );
	}
	
}
