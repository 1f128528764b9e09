/*
 * Binds an actuator component to the node and to an optional interlock port. On initialization it
 * restores the last output value from the work database and presets the fixed web-mode action.
 * When the data source is the connected device, it also resolves the interlock port and passes the
 * port settings to the subclass through onInit. Start applies either the interlock state or the
 * configured action mode, and stop detaches from the port. Each value update saves a changed
 * output to the work database and logs it, and interlock notices switch the actuator between
 * Interlock and its configured mode.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDataPortListener;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.FixedPositionAction;
import jp.co.eldalio.uecs.core.component.actuator.FixedSwitchAction;
import jp.co.eldalio.uecs.core.component.actuator.IActuatorAction;
import jp.co.eldalio.uecs.core.component.actuator.IActuatorListener;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アクチュエータのリスナ
 * 
 */
public abstract class ActuatorListener extends ComponentListener implements IActuatorListener, IDataPortListener {
	/** [設定キー] ログ取得の有無 */
	public static final String KEY_LOG_ENABLED = "LogEnabled";

	/** [設定キー] 機器接続しているデータポートID */
	public static final String KEY_DATAPORTS = "DataPorts";

	/** [入力ポートキー] インターロック */
	public static final String KEY_INTERLOCK = "Interlock";

	/** [作業DB] アクチュエータの最終値保存用キー接尾辞 */
	private static final String WORK_LAST_VALUE = "-LastValue";

	/** [設定キー] 動作の取得元 */
	public static final String KEY_DATASOURCE = "DataSource";
	/** [設定値] 動作の取得元 = CCM */
	public static final String TYPE_CCM = "CCM";
	/** [設定値] 動作の取得元 = 接続機器アクチュエータカード */
	public static final String TYPE_DEVICE = "DEVICE";

	/**
	 * Last value seen by componentValueUpdated; a value that differs from it is saved to the work
	 * database.
	 */
	private Number preValue;
	/**
	 * Last value written to the component log. Unlike preValue it moves only when an entry is
	 * written, so a skipped value is compared again on the next update.
	 */
	private Number preRecValue;
	/**
	 * Record interval in milliseconds; changes are logged only when it is above zero.
	 */
	private long recInterval;
	private boolean logEnabled;
	/**
	 * True only when DataSource is exactly DEVICE; it gates the interlock port lookup and the
	 * onInit call.
	 */
	private boolean portEnabled;

	/** ロガー */
	private static final Log LOGGER = LogFactory.getLog(ActuatorListener.class);

	/** アクチュエータ */
	protected ActuatorComponent actuator;
	/** インターロック用ポート */
	private IDataPort interlockPort;

	/**
	 * {@inheritDoc}
	 * 
	 * コンポーネントリスナ固有の初期化処理.
	 * <ul>
	 * <li>WORK_LAST_VALUEを元に復元値を設定する。WORK_LAST_VALUEが無い場合はコンポーネントの設定値を初期値に用いる。</li>
	 * <li>記録間隔とログ取得有無をコンポーネント設定より取得</li>
	 * </ul>
	 */
	@Override
	public synchronized void componentInitialized(IComponent component) {
		// Cleared first so that a re-initialization with no usable Interlock setting does not
		// attach a port left from a previous run on the next start.
		interlockPort = null;
		// The cast throws before the try block if the component is not an actuator.
		actuator = (ActuatorComponent) component;

		// Configured in seconds, so 60 becomes 60000 ms; the default 0 turns change logging off.
		recInterval = component.getConfig().getLong(KEY_RECORD_INTERVAL, 0) * 1000;
		logEnabled = component.getConfig().getBoolean(KEY_LOG_ENABLED, false);

		String source = component.getConfig().getString(KEY_DATASOURCE, TYPE_DEVICE);
		// A missing key falls back to DEVICE. Any other value, such as CCM or a lowercase device,
		// turns port handling off.
		if (source != null && source.equals(TYPE_DEVICE)) {
			portEnabled = true;
		} else {
			portEnabled = false;
		}

		// Any exception in this block is logged and the later steps are skipped, but the base
		// initialization below still runs.
		try {
			// 最終出力値を読みだし
			WorkDataEntity entity = WorkDao.getWorkData(component.getId() + WORK_LAST_VALUE);
			// The stored key is the component ID plus the suffix, so ID 12 gives 12-LastValue. The
			// stored number is cut to an int.
			if (entity != null) {
				component.setValue(entity.getValue().intValue());
			} else {
				component.setValue(component.getConfig().getInt("DefaultValue", 0));
			}

			// 設定時の初期動作値設定
			int oprVal = actuator.getConfig().getInt("ActionValue", -1);
			// The default -1, or any negative value, leaves the web-mode action untouched; action
			// types other than the two fixed ones are ignored.
			if (oprVal >= 0) {
				IActuatorAction action = actuator.getAction(ActionMode.WEB);
				if (action instanceof FixedSwitchAction) {
					((FixedSwitchAction) action).setValue(oprVal);
				} else if (action instanceof FixedPositionAction) {
					((FixedPositionAction) action).setPosition(oprVal);
				}
			}

			if (portEnabled) {
				MapParams param = new MapParams();
				// An absent DataPorts setting parses as an empty object, so no interlock port name
				// is found.
				param.importJSON(component.getConfig().getString(KEY_DATAPORTS, "{}"));

				// componentStarted registers for interlock changes; componentStopped removes the
				// listener.
				interlockPort = getDataPort(param.getString(KEY_INTERLOCK));
				onInit(actuator, param);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		super.componentInitialized(component);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * コンポーネント開始時のコンポーネント固有の処理. 開始直後の制御モードを元にアクチュエータの動作をする.
	 */
	@Override
	public synchronized void componentStarted(IComponent component) {
		// Seeded with the current, possibly restored, value so that a first update carrying the
		// same value is neither saved nor logged again.
		preValue = component.getValue();
		preRecValue = preValue;

		if (interlockPort != null) {
			// Registered here, after the stop of a restart, whose notice runs on a node task
			// and would otherwise remove what init has just added.
			interlockPort.addListener(this);
			// Applies the port's present value at once instead of waiting for its next change
			// notice.
			portDataUpdated(interlockPort);
		} else {
			changeWorkMode();
		}
		super.componentStarted(component);
	}

	/**
	 * コンポーネント停止時のコンポーネント固有の処理. <br>
	 * インターロック用ポートのリスナを解除する。
	 */
	@Override
	public synchronized void componentStopped(IComponent component) {
		if (interlockPort != null) {
			// The port reference is kept so that a later start can register again without
			// re-initialization.
			interlockPort.removeListener(this);
		}
		super.componentStopped(component);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void componentValueUpdated(IComponent component) {
		super.componentValueUpdated(component);

		// 出力値保存
		Long compoId = component.getId();
		Number value = component.getValue();
		if (value != null) {
			long time = System.currentTimeMillis();
			// Number.equals also compares the wrapper type, so an Integer 5 followed by a Long 5
			// counts as a change.
			if (preValue == null || !preValue.equals(value)) {
				try {
					// [WorkDB]最終値更新
					WorkDao.saveWorkData(component.getId() + WORK_LAST_VALUE, time, component.getValue());
				} catch (Exception e) {
					LOGGER.error(String.format("update failed. ID=%d, name=%s", compoId,
							component.getConfig().getString("ComponentName")), e);
				}
			}

			if (preRecValue == null || !preRecValue.equals(value)) {
				boolean rec = true;
				if (component instanceof IPositioner) {
					int pos = value.intValue();
					// A positioner between 1 and 99 whose action state is non-zero is treated as
					// still moving. For example, 45 during travel is not logged, while 0 and 100
					// always are.
					if (pos > 0 && pos < 100 && ((IPositioner) component).getActionState() != 0) {
						rec = false;
					}
					LOGGER.debug(String.format("ID=%d, name=%s, value=%s, state=%d", component.getId(), component
							.getConfig().getString("ComponentName"), component.getValue(),
							((IPositioner) component).getActionState()));
				}

				LOGGER.debug(String.format("objID=%d, ID=%d, name=%s, value=%s", hashCode(), component.getId(),
						component.getConfig().getString("ComponentName"), component.getValue()));
				// When nothing is written, preRecValue stays as it was, so the skipped value is
				// still compared against the next update.
				if (rec && recInterval > 0) {
					ComponentLogger.log(component);
					preRecValue = value;
				}
			}
		}

		// Set even when the value is null, so the next non-null value always counts as changed.
		preValue = value;
	}

	/** {@inheritDoc} */
	@Override
	public void actionModeChanged(ActuatorComponent actuator, ActionMode mode) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("actuator ID=%d, name=%s, mode=%s", actuator.getId(),
					actuator.getConfig().getString("ComponentName"), mode.name()));
		}
	}

	/**
	 * Not synchronized. It runs under the lock when called from componentStarted, and on the
	 * port's own notice otherwise.
	 */
	@Override
	public void portDataUpdated(IDataPort port) {
		// インターロックがあれば、その処理
		if (port.getValue() != null && port.getValue().intValue() == 1) {
			try {
				actuator.changeMode(ActionMode.Interlock);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		} else {
			changeWorkMode();
		}
	}

	/**
	 * 作業モードに応じてアクチュエータの動作を変更する.
	 */
	private void changeWorkMode() {
		try {
			// An unknown mode name makes valueOf throw; the error is logged and the actuator keeps
			// its current mode.
			String mode = actuator.getConfig().getString("ActionMode", ActionMode.Autonomy.name());
			actuator.changeMode(ActionMode.valueOf(mode));
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * コンポーネント個別の初期化処理を実行する.
	 * 
	 * @param actuator
	 *            アクチュエータ
	 * @param params
	 *            パラメータ
	 * @throws Exception
	 *             例外
	 */
	protected abstract void onInit(ActuatorComponent actuator, MapParams params) throws Exception;

	/**
	 * ポートユーティリティメソッド.<br>
	 * 
	 * ポート名から対応する機器のポートオブジェクトを静止検索して返す
	 * 
	 * @param portName
	 *            対象のポート名
	 * 
	 * @return 対応するポートオブジェクト、なけれは<code>null</code>
	 */
	protected IDataPort getDataPort(String portName) {
		if (portName == null || portName.isEmpty()) {
			return null;
		}

		IDataPort port = null;
		// Names have the form deviceId.portId and are split at the first dot. For example, 3.DI1
		// gives device 3 and port DI1, and 3.a.b gives port a.b.
		int splitIdx = portName.indexOf(".");
		// Both parts must be non-empty, so .DI1 or 3. yields null.
		if (splitIdx > 0 && portName.length() > splitIdx + 1) {
			String devId = portName.substring(0, splitIdx);
			String portId = portName.substring(splitIdx + 1);
			// A non-numeric device part makes parseLong throw NumberFormatException to the caller.
			IDevice device = SysRuntime.getNode().getDevice(Long.parseLong(devId));
			if (device != null) {
				port = device.getPort(portId);
			}
		}

		return port;
	}

}
