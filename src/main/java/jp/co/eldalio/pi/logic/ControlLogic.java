/*
 * Abstract base for a control logic attached to a UECS node, with subclasses supplying isLinkable,
 * getControlValue, execute and optional hooks. init() checks the license, reads the config
 * (execute interval, linked actuator ids) and restores saved control parameters. start() runs
 * execute() at a fixed rate on a single-thread executor, and stop() shuts it down, saves
 * parameters and writes a status log. Lifecycle and exception events go to every ILogicListener as
 * node tasks. Call setNode and fill the config before init(), and call init() before start(),
 * because start() depends on the interval that init() computes.
 */
package jp.co.eldalio.pi.logic;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.LicenseManager;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.LogicDao;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkTempEntity;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsNode;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.behavior.ISwitcher;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.IActuatorListener;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logicの抽象クラス。
 *
 */
public abstract class ControlLogic {

	/** プロパティキー: コマンド */
	public static final String PARAM_COMMAND = "command";

	/** プロパティキー: LinkedActuatorIds */
	public static final String KEY_LINKED_ACTUATOR_IDS = "LinkedActuatorIds";

	/** プロパティキー: ExecuteInterval */
	public static final String KEY_EXECUTE_INTERVAL = "ExecuteInterval";

	/** プロパティキー: LogicName */
	public static final String KEY_LOGIC_NAME = "LogicName";

	/** 作業ファイル：Control Params の ID */
	private static final String WORK_CTRL_PARAMS = "-CTRL-PARAMS";

	/**
	 * Insertion-ordered and free of duplicates, so the InnerLogicListener added in the constructor
	 * is always notified first.
	 */
	private Set<ILogicListener> listeners = Collections.synchronizedSet(new LinkedHashSet<>());

	private IUecsNode node;

	private Long id;

	private boolean enabled = true;

	/**
	 * Milliseconds, computed in init() from a value in seconds; when zero or less, start()
	 * schedules nothing.
	 */
	private long executeInterval;

	/**
	 * Built in init() as "L" + id + "-CTRL-PARAMS" (id 12 gives "L12-CTRL-PARAMS"); while it is
	 * still null, saveParams() does nothing.
	 */
	private String workCtrlParamsId;

	/**
	 * Time of the last parameter save; the scheduled task compares it with the auto-save interval.
	 */
	private long prevAutoSaveParamsTime;

	/**
	 * Created lazily by start() and set back to null by stop(), so a later start() gets a fresh
	 * executor.
	 */
	private ScheduledExecutorService executor;

	private final MapParams config = new MapParams();

	private final ControlStatus controlStatus = new ControlStatus();

	private final ControlParams controlParams = new ControlParams();

	/** 連動するアクチュエータ */
	private Set<ActuatorComponent> linkedActuators = new LinkedHashSet<>();

	/**
	 * A single instance is registered on every linked actuator, so removeLinkedActuator can detach
	 * exactly the object it added.
	 */
	private InnerActuatorListener actuatorListener = new InnerActuatorListener();

	private static final Log LOGGER = LogFactory.getLog(ControlLogic.class);

	/**
	 * Registers the default logging listener so that start, stop and exceptions are recorded even
	 * when no other listener is added.
	 */
	public ControlLogic(Long id) {
		this.id = id;

		addListener(new InnerLogicListener());
	}

	public Long getId() {
		return id;
	}


	/**
	 * 実行間隔(ミリ秒)を取得する。
	 */
	public long getExecuteInterval() {
		return executeInterval;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * ステータスを取得する。
	 */
	public ControlStatus getStatus() {
		return controlStatus;
	}

	/**
	 * パラメータを取得する。
	 */
	public ControlParams getParams() {
		return controlParams;
	}

	public IUecsNode getNode() {
		return node;
	}

	public void setNode(IUecsNode node) {
		this.node = node;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public MapParams getConfig() {
		return config;
	}

	/**
	 * Logicを初期化する。
	 */
	public void init() throws Exception {
		// ライセンスチェック
		if (this instanceof ILicensee) {
			// Only logics implementing ILicensee are checked. An invalid function code disables
			// the logic, after which init, start and stop all return at once.
			int code = ((ILicensee) this).getFunctionCode();
			if (LicenseManager.isValidFunction(code)) {
				setEnabled(true);
			} else {
				setEnabled(false);
				SysLogger.log(SysLogger.Category.LOGIC, getId(),
						MessageCode.LICENSE_ERROR, getConfig().getString(KEY_LOGIC_NAME));
				LOGGER.warn("Invalid license code.");
			}
		}

		if (!isEnabled()) {
			return;
		}

		// Any failure below is reported to the listeners and then rethrown. ExecuteInterval is in
		// seconds: 30 becomes 30000 ms, and a missing key gives 0, which disables scheduling.
		try {
			// 実行間隔
			executeInterval = getConfig().getInt(KEY_EXECUTE_INTERVAL, 0) * 1000L;

			// 連動するアクチュエータをクリア
			linkedActuators.clear();

			// LinkedActuatorIds is a JSON array of numeric strings, defaulting to "[]". A
			// non-numeric entry makes Long.parseLong throw, which aborts init through the catch
			// below.
			List<String> linkList = new ObjectMapper().readValue(
					getConfig().getString(KEY_LINKED_ACTUATOR_IDS, "[]"),
					new TypeReference<List<String>>() {});

			// 連動するアクチュエータ
			for (String actId : linkList) {
				if (actId == null) {
					continue;
				}
				IComponent compo = getNode().getComponent(Long.parseLong(actId));
				// Ids that resolve to nothing, to a non-actuator, or to a class the subclass
				// rejects are skipped without error.
				if ((compo instanceof ActuatorComponent) && isLinkable(compo.getClass())) {
					ActuatorComponent act = (ActuatorComponent) compo;
					addLinkedActuator(act);
				}
			}

			// The parameters are cleared and then refilled from the saved work record; putAll goes
			// through put, so parameter listeners see each restored value.
			ControlParams ctrlParams = getParams();

			// 制御パラメータのクリア
			ctrlParams.clear();

			// パラメータの自動保存（時間）
			prevAutoSaveParamsTime = System.currentTimeMillis();

			workCtrlParamsId = "L" + getId() + WORK_CTRL_PARAMS;
			WorkTempEntity workNow = WorkDao.getWorkTemp(workCtrlParamsId);
			if (workNow != null) {
				// 制御パラメータを読み込み（戻し）。
				ctrlParams.putAll(
						new ObjectMapper().readValue(workNow.getContents(), ControlParams.class));
			}

			// The subclass hook runs last, when linked actuators and restored parameters are
			// already in place.
			onInit();
		} catch (Exception e) {
			notifyException(e);
			throw e;
		}
	}

	/**
	 * Logicを開始する。
	 * {@link #onStart()}処理も呼ばれる。
	 */
	public void start() throws Exception {
		if (!isEnabled()) {
			return;
		}

		try {
			// イベントを発行
			final UecsNode node = (UecsNode) getNode();

			// With no positive interval, onStart() is not called and nothing is scheduled, yet
			// logicStarted is still sent.
			if (executeInterval > 0) {
				if (executor == null) {
					executor = Executors.newSingleThreadScheduledExecutor();
				}

				// onStart() runs before scheduling; the initial delay of 0 then makes execute()
				// run at once.
				onStart();

				// Exceptions are caught inside the task because a task that throws would stop all
				// later scheduled runs. Example: with a 60000 ms interval and the 300000 ms
				// auto-save interval, parameters are saved about every fifth run.
				executor.scheduleAtFixedRate(() -> {
					try {
						execute();

						// イベントを発行
						for (ILogicListener lsn : listeners) {
							// Listener callbacks run as node tasks, not on the executor thread.
							node.executeTask(() -> {
								lsn.logicExecuted(this);
								return null;
							});
						}

						long autoSaveParamsTime = System.currentTimeMillis();
						long autoSaveParamsDelta = autoSaveParamsTime - prevAutoSaveParamsTime;
						long autoSaveParamsInterval = getAutoSaveParamsInterval();

						if (autoSaveParamsDelta >= autoSaveParamsInterval) {
							saveParams();
							prevAutoSaveParamsTime = autoSaveParamsTime;
						}
					} catch (Exception e) {
						notifyException(e);
					}
				},
				0, executeInterval, TimeUnit.MILLISECONDS);
			}

			// イベントを発行
			for (ILogicListener lsn : listeners) {
				node.executeTask(() -> {
					lsn.logicStarted(this);
					return null;
				});
			}

		} catch (Exception e) {
			notifyException(e);
			throw e;
		}
	}

	/**
	 * Logicを停止する。
	 * {@link #onStop()}処理も呼ばれる。
	 */
	public void stop() throws Exception {
		// A disabled logic skips everything here, including the parameter save.
		if (!isEnabled()) {
			return;
		}

		try {
			// A failing onStop() is reported, but shutdown, events, saving and logging still
			// happen.
			onStop();
		} catch (Exception e) {
			notifyException(e);
		}

		if (executor != null && !executor.isShutdown()) {
			// shutdownNow interrupts a run of execute() that is still in progress.
			executor.shutdownNow();
			executor = null;
		}

		// イベントを発行
		final UecsNode node = (UecsNode) getNode();
		// logicStopped events are queued first; the parameters are then saved and the current
		// status is written to the logic log.
		for (ILogicListener lsn : listeners) {
			node.executeTask(() -> {
				lsn.logicStopped(this);
				return null;
			});
		}

		// パラメータの保存。
		saveParams();

		// ログの記録。
		log(getStatus());
	}


	/**
	 * Logicを削除する。
	 */
	public void delete() {
		// Removes the logic from the runtime node, its database row and logs, and its saved
		// parameters, in that order. The first failure is logged and ends the remaining steps.
		try {
			SysRuntime.getNode().removeLogic(getId());

			LogicDao.deleteLogic(getId()); // ロジックを削除
			LogicDao.clearLogicLogs(getId()); // ロジックログを削除
			WorkDao.deleteWorkTemp(workCtrlParamsId);
			onDelete();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * 指定されたクラスのActuatorと連動可能かを判定する。
	 * <p>本メソッドがtrueを返すActuatorのみが本Logicと連動可能となる。</p>
	 * @param clazz Actuatorのクラス
	 * @return 連動可能ならtrue
	 */
	public abstract boolean isLinkable(Class<?> clazz);

	/**
	 * 連動しているアクチュエータを取得する。
	 */
	public List<ActuatorComponent> getLinkedActuators() {
		// Returns a copy, so callers cannot change the linked set directly.
		return new ArrayList<>(linkedActuators);
	}

	/**
	 * 連動するアクチュエータを追加する。
	 */
	public void addLinkedActuator(ActuatorComponent actuator) {
		// The shared listener lets a linked actuator that returns to Autonomy mode be driven again
		// at once.
		actuator.addListener(actuatorListener);
		linkedActuators.add(actuator);
	}

	/**
	 * 連動するアクチュエータを除外する。
	 */
	public void removeLinkedActuator(ActuatorComponent actuator) {
		// The listener is detached only if the actuator was actually linked.
		if (linkedActuators.remove(actuator)) {
			actuator.removeListener(actuatorListener);
		}
	}

	/**
	 * By default every command is rejected; subclasses that accept commands override this.
	 */
	public Object executeCommand(MapParams request) throws LogicException {
		throw new LogicException("command not supported.");
	}

	/**
	 * 連動アクチュエータ用の、制御しきい値を取得する。
	 */
	protected abstract Number getControlValue(ActuatorComponent actuator);

	/**
	 * アクチュエータを駆動（制御）する。
	 */
	protected abstract void execute() throws Exception;

	/**
	 * {@link ILogicListener}を追加する。
	 * @param listener リスナークラスの可変長引数
	 */
	public void addListener(ILogicListener ... listener) {
		// A null or empty varargs array is rejected; each given listener is added once.
		if (listener == null || listener.length == 0) {
			throw new IllegalArgumentException("Missing listener argument.");
		}
		Collections.addAll(listeners, listener);
	}

	public List<ILogicListener> getListeners() {
		return new ArrayList<>(listeners);
	}

	/**
	 * {@link ILogicListener}を除外する。
	 * @param listener リスナークラスの可変長引数
	 */
	public void removeListener(ILogicListener ... listener) {
		if (listener == null || listener.length == 0) {
			throw new IllegalArgumentException("Missing listener argument.");
		}
		for (ILogicListener lsn : listener) {
			listeners.remove(lsn);
		}
	}

	/**
	 * {@link ILogicListener#handleLogicException(ControlLogic, LogicException)}イベントを生成する。
	 * @param e 通知する例外オブジェクト
	 */
	protected void notifyException(Exception e) {
		// Wraps the exception once, and each listener receives the same LogicException in its own
		// node task.
		UecsNode node = (UecsNode) getNode();
		final LogicException se = new LogicException(e);
		for (ILogicListener listener : listeners) {
			node.executeTask(() -> {
				listener.handleLogicException(this, se);
				return null;
			});
		}
	}

	/**
	 * ログを記録する。
	 * @param contents 出力内容
	 */
	public void log(ControlStatus contents) {
		// A logic without an id writes no log; save failures are only logged.
		if (getId() != null) {
			try {
				LogicDao.saveLogicLog(getId(), System.currentTimeMillis(), contents);
			} catch (Exception e) {
				LOGGER.error(e);
			}
		}
	}

	/**
	 * アクチュエータを駆動させる。
	 */
	public void operate(ActuatorComponent actuator, Number value, boolean now) {
		// Only actuators in Autonomy mode are driven, and a null value means nothing is done.
		if (actuator.getActionMode() != ActionMode.Autonomy) {
			return;
		}
		if (value == null) {
			return;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("name=%s, value=%s, now=%s",
					actuator.getConfig().getString("ComponentName"),
					value, now ? "true" : "false"));
		}

		// A switcher turns on when the value's int part is positive, so 0.7 truncates to 0 and
		// turns it off. A positioner moves only when forced or when idle (state 0). Any other
		// actuator receives the value directly, and also through setRcAValue when it is not a
		// sender.
		if (actuator instanceof ISwitcher) {
			if (value.intValue() > 0) {
				((ISwitcher) actuator).on();
			} else {
				((ISwitcher) actuator).off();
			}
		} else if (actuator instanceof IPositioner) {
			IPositioner pos = (IPositioner) actuator;

			// 位置制御中のタイミング変更を防ぐ
			if (now || pos.getActionState() == 0) {
				pos.setPosition(value.intValue());
			}
		} else {
			actuator.setValue(value);
			if (!actuator.isSender()) {
				actuator.setRcAValue(value);
			}
		}
	}

	/**
	 * 制御パラメータを保存する。
	 */
	protected synchronized void saveParams() {
		// Synchronized because both the scheduled task and stop() call it.
		if (workCtrlParamsId != null) {
			try {
				WorkDao.saveWorkTemp(workCtrlParamsId, System.currentTimeMillis(), getParams());
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * パラメータの自動保存間隔
	 * delta時間とこのインターバルの大小を比較し、保存する。
	 * @return インターバル（ミリ秒）
	 */
	protected long getAutoSaveParamsInterval() {
		// 300000 ms, that is 5 minutes, between automatic parameter saves.
		return 300_000L; // 5 minutes
	}

	/**
	 * Logicの内部初期化。
	 */
	protected void onInit() throws Exception {
	}

	/**
	 * Logicの内部開始。
	 */
	protected void onStart() throws Exception {
	}

	/**
	 * Logicの内部停止。
	 */
	protected void onStop() throws Exception {
	}

	protected void onDelete() throws Exception {
	}

	/**
	 * Only the change of action mode is acted on: a return to Autonomy reapplies the subclass's
	 * current control value without forcing a positioner that is still moving.
	 */
	private class InnerActuatorListener implements IActuatorListener {

		@Override
		public void componentInitialized(IComponent component) {
		}

		@Override
		public void componentStarted(IComponent component) {
		}

		@Override
		public void componentStopped(IComponent component) {
		}

		@Override
		public void componentValueUpdated(IComponent component) {
		}

		@Override
		public void handleComponentException(IComponent component, Exception e) {
		}

		@Override
		public void actionModeChanged(ActuatorComponent actuator, ActionMode mode) {
			if (mode == ActionMode.Autonomy) {
				operate(actuator, getControlValue(actuator), false);
			}
		}

	}

	private class InnerLogicListener implements ILogicListener {

		/**
		 * Status line pattern, for example "[3]Heater=" followed by the status map.
		 */
		private String MSG = "[%d]%s=%s";

		@Override
		public void logicStarted(ControlLogic logic) {
			LOGGER.info(getStatus(logic));
			SysLogger.log(SysLogger.Category.LOGIC, logic.id, MessageCode.LOGIC_STARTED,
					logic.getConfig().getString(KEY_LOGIC_NAME));
		}

		@Override
		public void logicStopped(ControlLogic logic) {
			LOGGER.info(getStatus(logic));
			SysLogger.log(SysLogger.Category.LOGIC, logic.id, MessageCode.LOGIC_STOPPED,
					logic.getConfig().getString(KEY_LOGIC_NAME));
		}

		@Override
		public void logicExecuted(ControlLogic logic) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(getStatus(logic));
			}
		}

		@Override
		public void handleLogicException(ControlLogic logic, LogicException e) {
			// Logs the exception under the logic's configured name and records an OBJECT_ERROR
			// entry.
			String name = logic.config.getString(KEY_LOGIC_NAME);
			LOGGER.error(name, e);
			SysLogger.log(SysLogger.Category.LOGIC, logic.getId(),
					MessageCode.OBJECT_ERROR, name, e.getMessage());
		}

		private String getStatus(ControlLogic logic) {
			return String.format(MSG, logic.getId(), logic.config.getString(KEY_LOGIC_NAME), logic.getStatus());
		}

	}
}
