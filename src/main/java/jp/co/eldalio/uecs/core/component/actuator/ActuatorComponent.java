/*
 * Models an actuator whose behavior is switched among action modes and wires it to Opr, RcA and
 * RcM CCM services on its node. onInit reads node and component config, creates the services, sets
 * their send or receive side and attaches listeners; it also creates node-level services when
 * configured as representative. onStart and onStop start or stop the current mode's action, and
 * onStop also tears the services down. CCMs arriving from RcA, RcM or action-owned services reach
 * RcCcmListener, which picks a mode by priority, calls changeMode and executes that mode's action;
 * on expiry it walks down a fallback chain. OprCcmListener copies received Opr values into the
 * component value.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.ICcmServiceListener;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.ccm.OprCcm;
import jp.co.eldalio.uecs.core.ccm.RcACcm;
import jp.co.eldalio.uecs.core.ccm.RcMCcm;
import jp.co.eldalio.uecs.core.component.AbstractComponent;
import jp.co.eldalio.uecs.core.component.IComponentListener;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActuatorComponent extends AbstractComponent {
	
	/** コンフィグレーション名：デフォルト値 */
	public static final String KEY_DEFAULT_VALUE = "DefaultValue";
	
	/** プロパティ：動作モード */
	public static final String KEY_ACTION_MODE = "ActionMode";
	public static final String KEY_ACTION_VALUE = "ActionValue";
	
	/** 現在の動作モード */
	private ActionMode actionMode = ActionMode.Autonomy;
	
	/** 動作モード別の振る舞い定義 */
	private Map<ActionMode, IActuatorAction> modeActions =
		new HashMap<ActionMode, IActuatorAction>();
	
	/** Opr系CCMサービス */
	private List<CcmService> oprServices = new ArrayList<CcmService>();
	
	/** RcA系CCMサービス */
	private List<CcmService> rcAServices = new ArrayList<CcmService>();
	
	/** RcM系CCMサービス */
	private List<CcmService> rcMServices = new ArrayList<CcmService>();
	
	/** 強制CCM有効・ノード代表フラグ */
	boolean isRepresentative;
	
	/** 送信CCM有効フラグ */
	boolean isSender;
	
	/** RcCcmリスナ */
	private ICcmServiceListener rcListener = new RcCcmListener();
	
	/** OprCcmリスナ */
	private ICcmServiceListener oprListener = new OprCcmListener();
	
	private static final Log LOGGER =
		LogFactory.getLog(ActuatorComponent.class);
	
	/** コンストラクタ */
	public ActuatorComponent(Long id) {
		super(id);
	}
	
	/** OprCcmサービス配列 */
	public CcmService[] getOprServices() {
		return oprServices.toArray(new CcmService[oprServices.size()]);
	}
	
	/** RcACcmサービス配列 */
	public CcmService[] getRcAServices() {
		return rcAServices.toArray(new CcmService[rcAServices.size()]);
	}
	
	/** RcMCcmサービス配列 */
	public CcmService[] getRcMServices() {
		return rcMServices.toArray(new CcmService[rcMServices.size()]);
	}
	
	/** 送信モードの場合、trueを返す */
	public boolean isSender() {
		return isSender;
	}
	
	/** 現在値を更新する。本メソッドは、コンポーネントから呼び出すこと。*/
	@Override
	public void setValue(Number value) {
		super.setValue(value);
		// Only a sender publishes the new value on its Opr services; a receiver just stores it, so
		// values written by OprCcmListener are not sent back out.
		if(isSender()) {
			for(CcmService oprService : oprServices) {
				oprService.updateValue(value);
			}
		}
	}
	
	/**
	 * 外部指令(周辺ノード)の値を設定する。本メソッドは、コンポーネントから呼び出すこと。
	 */
	public void setRcAValue(Number value) {
		// Sends the value on every RcA service regardless of side; changeMode passes null here.
		for(CcmService rcService : getRcAServices()) {
			rcService.updateValue(value);
		}
	}
	
	/**
	 * 外部指令(強制)の値を設定する。本メソッドは、コンポーネントから呼び出すこと。 
	 */
	public void setRcMValue(Number value) {
		for(CcmService rcService : getRcMServices()) {
			rcService.updateValue(value);
		}
	}
	
	/** 有効な周辺ノード系の外部指令サービスを返す。*/
	public CcmService getActiveRcAService() {
		// Scans in insertion order and returns the first service that has not expired; null when
		// all have expired or the list is empty.
		for(CcmService rcASv : rcAServices) {
			if(!rcASv.isExpired()) {
				return rcASv;
			}
		}
		return null;
	}
	
	/** 有効な業務指令サービスを返す。*/
	public CcmService getActiveRcMService() {
		// Same scan as for RcA, over the RcM services.
		for(CcmService rcMSv : rcMServices) {
			if(!rcMSv.isExpired()) {
				return rcMSv;
			}
		}
		return null;
	}
	
	/** 現在の動作モードを返す */
	public ActionMode getActionMode() {
		return actionMode;
	}
	
	/** 動作モードを設定する */
	protected void setActionMode(ActionMode mode) {
		this.actionMode = mode;
		IUecsNode node = getNode();
		// Only the representative component sets the node-wide mode, and a null node is skipped.
		if(node != null && isRepresentative()) {
			node.setActionMode(actionMode);
		}
	}
	
	/** モードの切替を行い、旧モードの後処理を実施し、新モードの前処理を実行する。 */
	public synchronized void changeMode(ActionMode mode) throws Exception {
		// When a receiver really changes mode, null is pushed into every RcM and RcA service
		// before the old action stops.
		if(!isSender() && this.actionMode != mode) {
			this.setRcMValue(null);	// 失効させる
			this.setRcAValue(null);
		}
		IActuatorAction action = null;
		// When the mode is unchanged, the stop and start steps are skipped, but setActionMode and
		// the listener notification below still run.
		if(this.getActionMode() != mode) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"current=%s, change=%s", this.getActionMode(), mode));
			}
			// 現在のモードの振る舞いを停止し、
			action = modeActions.get(this.getActionMode());
			if(action != null) {
				// The old action is disabled only on a WEB to Autonomy switch; other transitions
				// leave its enabled flag as it is.
				if(ActionMode.WEB == this.getActionMode() &&
						ActionMode.Autonomy == mode) {
					action.setEnabled(false);	// 自立に戻すときだけ無効化
				}
				action.onStop(this);		// 後処理を実施して、
			}
			// The new action's onStart runs before the field is updated below, so getActionMode
			// inside onStart still returns the old mode.
			action = modeActions.get(mode);
			if(action != null) {
				if(ActionMode.WEB == mode) {
					action.setEnabled(true);	// WEBにするときだけ有効化
				}
				action.onStart(this);		// 前処理を行う。
			}
		}
		this.setActionMode(mode);
		// Listeners that implement IActuatorListener are told after the mode is stored, including
		// when it did not change.
		for(IComponentListener lsn : getListeners()) {
			if(lsn instanceof IActuatorListener) {
				((IActuatorListener) lsn).actionModeChanged(this, mode);
			}
		}
	}
	
	/** 動作モードに対応する振る舞いを追加する。*/
	public void setAction(ActionMode mode, IActuatorAction action) {
		// Replaces any earlier action for the mode; a CCM-listening action gets rcListener on each
		// of its non-null services, so their CCMs enter the priority evaluation.
		modeActions.put(mode, action);
		if(action instanceof ICcmListenerAction) {
			ICcmListenerAction ccmAction = (ICcmListenerAction)action;
			for(CcmService ccmSv : ccmAction.getCcmServices()) {
				if(ccmSv != null) {
					ccmSv.addListener(rcListener);
				}
			}
		}
	}
	
	/** 動作モードに対応する振る舞いを返す。*/
	public IActuatorAction getAction(ActionMode mode) {
		return modeActions.get(mode);
	}
	
	/** 強制外部指令有効・ノード代表の場合、trueを返す */
	public boolean isRepresentative() {
		return isRepresentative;
	}
	
	@Override
	public void notifyException(Exception e) {
		super.notifyException(e);
	}

	/** 振る舞いの受入可否を返す。 */
	private boolean acceptCcmAction(ActionMode mode, Ccm ccm) throws Exception {
		// True only when the mode has an action that is an ICcmListenerAction and accepts this
		// CCM.
		IActuatorAction action = modeActions.get(mode);
		if(action != null && action instanceof ICcmListenerAction ) {
			if(((ICcmListenerAction)action).isAccepted(ccm)) {
				return true;
			}
		}
		return false;
	}
	
	/** 振る舞いの有効性が無効あるいは期限切れの場合はtrueを返す。 **/
	private boolean isInactive(ActionMode mode) throws Exception {
		// For example, a WEB action that is registered but disabled yields true, so the expiry
		// chain moves past WEB.
		IActuatorAction action = modeActions.get(mode);
		if(action == null || !action.isEnabled() || (
				action instanceof ICcmListenerAction && 
				((ICcmListenerAction)action).isExpired())) {
			return true;
		}
		return false;
	}
	
	/** コンポーネントに対する初期化処理を行う。*/
	@Override
	protected void onInit() throws Exception {
		// Clearing first keeps repeated initialization from piling up services in the lists.
		oprServices.clear();
		rcMServices.clear();
		rcAServices.clear();
		
		IUecsNode node = getNode();
		MapParams nodeConfig = node.getConfig();
		String nodeType = nodeConfig.getString("NodeType");
		int nodeRoom = nodeConfig.getInt("Room", 0);
		int nodeRegion = nodeConfig.getInt("Region", 0);
		int nodeOrder = nodeConfig.getInt("Order", 0);
		int nodePriority = nodeConfig.getInt("Priority", 0);
		
		// デバイスコンフィグより
		MapParams config = this.getConfig();
		// A missing CcmSide defaults to "S", so a component is a sender unless configured
		// otherwise.
		isSender = config.getString("CcmSide", "S").charAt(0) == 'S';
		String name = config.getString("ComponentName");
		String ccmInfoName = config.getString("CcmInfoName");
		String ccmNodeType = config.getString("CcmNodeType");
		String unit = config.getString("CcmUnit");
		int ccmRoom = config.getInt("CcmRoom", 0);
		int ccmRegion = config.getInt("CcmRegion", 0);
		int ccmOrder = config.getInt("CcmOrder", 0);
		int ccmPriority = config.getInt("CcmPriority", 0);
		int ccmLine = config.getInt("CcmLine", 0);
		
		isRepresentative = 
					config.getString("CcmInfoName", "").length() == 0 && config.getInt("CcmLine", 0) == 0 && 
					nodeType.equals(config.getString("CcmNodeType")) && 
					nodeRoom == ccmRoom && nodeRegion == ccmRegion && nodeOrder == ccmOrder && nodePriority == ccmPriority;
		
		// Otherwise IsRepresentative=true makes it representative and adds node-level Opr, RcA and
		// RcM services addressed by the node's own type and location, ahead of the component-level
		// ones.
		if(!isRepresentative && config.getBoolean("IsRepresentative", false)) {
			isRepresentative = true;
			// 代表の場合、ノード単位のOpr,RcA,RcMサービスを追加する。
			OprCcm opr = new OprCcm(nodeType);
			opr.setUnit(unit);
			opr.setRoom(nodeRoom);
			opr.setRegion(nodeRegion);
			opr.setOrder(nodeOrder);
			opr.setPriority(nodePriority);
			
			CcmService oprServiceR = new CcmService(opr);
			oprServiceR.setName(name);
			node.addCcmService(oprServiceR);
			this.oprServices.add(oprServiceR);
			
			RcACcm rcA = new RcACcm(nodeType);
			rcA.setUnit(unit);
			rcA.setRoom(nodeRoom);
			rcA.setRegion(nodeRegion);
			rcA.setOrder(nodeOrder);
			rcA.setPriority(nodePriority);
			
			CcmService rcAServiceR = new CcmService(rcA);
			rcAServiceR.setName(name);
			node.addCcmService(rcAServiceR);
			this.rcAServices.add(rcAServiceR);
			
			RcMCcm rcM = new RcMCcm(nodeType);
			rcM.setUnit(unit);
			rcM.setRoom(nodeRoom);
			rcM.setRegion(nodeRegion);
			rcM.setOrder(nodeOrder);
			rcM.setPriority(nodePriority);
			
			CcmService rcMServiceR = new CcmService(rcM);
			rcMServiceR.setName(name);
			node.addCcmService(rcMServiceR);
			this.rcMServices.add(rcMServiceR);
			
			// Node-level services get the same sides and listeners as the component-level services
			// set further below.
			if(this.isSender) {
				// 制御器の場合、Oprを提供し、RcA,RcMを購読する。
				opr.setSide('S');
				rcA.setSide('R');
				rcM.setSide('R');
				
				rcAServiceR.addListener(rcListener);
				rcMServiceR.addListener(rcListener);
			} else {
				// 被制御器の場合、Oprを購読し、RcA,RcMを提供する。
				opr.setSide('R');
				rcA.setSide('S');
				rcM.setSide('S');
				
				oprServiceR.addListener(oprListener);
			}
		}
		
		// Component-level services are always created from the Ccm config keys, even when
		// node-level services were added above.
		OprCcm opr = new OprCcm(ccmNodeType, ccmInfoName, ccmLine);
		opr.setUnit(unit);
		opr.setRoom(ccmRoom);
		opr.setRegion(ccmRegion);
		opr.setOrder(ccmOrder);
		opr.setPriority(ccmPriority);
		
		// Oprサービスを設定する。
		CcmService oprService = new CcmService(opr);
		oprService.setName(name);
		node.addCcmService(oprService);
		this.oprServices.add(oprService);
		
		// RcA系ＣＣＭサービスを設定する。
		RcACcm rcA = new RcACcm(ccmNodeType, ccmInfoName, ccmLine);
		rcA.setUnit(unit);
		rcA.setRoom(ccmRoom);
		rcA.setRegion(ccmRegion);
		rcA.setOrder(ccmOrder);
		rcA.setPriority(ccmPriority);
		
		CcmService rcAService = new CcmService(rcA);
		rcAService.setName(name);
		node.addCcmService(rcAService);
		this.rcAServices.add(rcAService);
		
		// RcM系ＣＣＭサービスを設定する。
		RcMCcm rcM = new RcMCcm(ccmNodeType, ccmInfoName, ccmLine);
		rcM.setUnit(unit);
		rcM.setRoom(ccmRoom);
		rcM.setRegion(ccmRegion);
		rcM.setOrder(ccmOrder);
		rcM.setPriority(ccmPriority);
		
		CcmService rcMService = new CcmService(rcM);
		rcMService.setName(name);
		node.addCcmService(rcMService);
		this.rcMServices.add(rcMService);
		
		// 送信CCMならば、OPRを提供し、RcA,RcMを購読する。
		// 受信CCMならば、Oprを購読
		if(this.isSender) {
			opr.setSide('S');
			rcA.setSide('R');
			rcM.setSide('R');
			
			rcAService.addListener(rcListener);
			rcMService.addListener(rcListener);
			
			// 外部入力操作のリスナを登録する。
			setAction(ActionMode.rcM, new RcMListenerAction());
			setAction(ActionMode.rcA, new RcAListenerAction());
		} else {
			opr.setSide('R');
			rcA.setSide('S');
			rcM.setSide('S');
			
			oprService.addListener(oprListener);
		}
		// The initial mode comes from the ActionMode config and defaults to Autonomy; valueOf
		// throws on a name that ActionMode lacks. Only the field and the node are set here, and
		// the mode's action starts in onStart.
		ActionMode mode = ActionMode.valueOf(config.getString(KEY_ACTION_MODE, ActionMode.Autonomy.toString()));
		setActionMode(mode);
	}

	/** 復帰する。 */
	@Override
	protected void onStart() throws Exception{
		// A receiver first republishes its current value on every RcA service, and then the
		// current mode's action starts.
		if(!this.isSender) {
			for(CcmService ccmSv : rcAServices) {
				Number val = this.getValue();
				ccmSv.updateValue(val);
			}
		}
		IActuatorAction action = modeActions.get(actionMode);
		if(action != null) {
			action.onStart(this);
		}
	}
	
	/** 停止する。 */
	@Override
	protected void onStop() throws Exception {
		IUecsNode node = this.getNode();
		// Every service is disabled and removed from the node, in RcM, RcA, Opr order, before the
		// current action stops; the lists stay filled until the next onInit clears them.
		for(CcmService sv : this.rcMServices) {
			sv.setEnable(false);
			node.removeCcmService(sv);
		}
		
		for(CcmService sv : this.rcAServices) {
			sv.setEnable(false);
			node.removeCcmService(sv);
		}
		
		for(CcmService sv : this.oprServices) {
			sv.setEnable(false);
			node.removeCcmService(sv);
		}
		IActuatorAction action = modeActions.get(actionMode);
		if(action != null) {
			action.onStop(this);
		}
	}

	/** OprCCMを受信し、現在値を更新するリスナ。 */
	private class OprCcmListener implements ICcmServiceListener {
		@Override
		public synchronized void ccmValueChanged(CcmService service, Ccm ccm) {
			// The received Opr value becomes the component value; oprListener is attached only on
			// a receiver, so setValue does not resend it.
			ActuatorComponent.this.setValue(ccm.getNumberValue());
		}
		@Override
		public void ccmSent(CcmService source, Ccm value) {}
		@Override
		public void ccmReceived(CcmService source, Ccm value) {}
		@Override
		public void ccmExpired(CcmService source, Ccm value) {
			// When the Opr CCM expires, the value is cleared to null.
			ActuatorComponent.this.setValue(null);
		}
	}
	
	/** RcA,RcM,WEB指令を受信し、動作モードを変更し、正しく評価できない場合待避動作する。 */
	private class RcCcmListener implements ICcmServiceListener {
		@Override
		public synchronized void ccmValueChanged(CcmService service, Ccm ccm) {
			// 既に待避中の場合は何もしない。
			if(ActionMode.Outage == ActuatorComponent.this.getActionMode()) {
				// Once in Outage, incoming CCMs are ignored; no path in this listener leaves
				// Outage.
				return;
			}
			try {
				// 優先順位に従って、動作モードを決定する。
				ActionMode exeMode = null;
				Number num = ccm.getNumberValue();
				
				// Checks run in the fixed order Standalone, Autonomy, rcA, WEB, rcM, Interlock,
				// and the first match wins; each candidate must be prior to the current mode per
				// ActionMode.isPrior. Standalone, Autonomy, WEB and Interlock match when that
				// mode's action accepts the CCM, while rcA and rcM match when the sending service
				// is the active one.
				if(ActionMode.Standalone.isPrior(ActuatorComponent.this.getActionMode()) && 
						ActuatorComponent.this.acceptCcmAction(ActionMode.Standalone, ccm)) {
					// 単独動作は最優先で受け付ける。
					exeMode = ActionMode.Standalone;
				} else if(ActionMode.Autonomy.isPrior(ActuatorComponent.this.getActionMode()) && 
						ActuatorComponent.this.acceptCcmAction(ActionMode.Autonomy, ccm)) {
					// 自律動作は二番目に優先順位が高い。
					exeMode = ActionMode.Autonomy;
				} else if(ActionMode.rcA.isPrior(ActuatorComponent.this.getActionMode()) && 
						service == ActuatorComponent.this.getActiveRcAService()) {
					// 有効な周辺機器系の指令が届いた場合は、周辺機器指令とする。
					if(num == null || num.intValue() < -100 || num.intValue() > 100) {
						// 指令値範囲外の場合
						if(ActuatorComponent.this.getAction(ActionMode.Autonomy) != null) {
							// A null or out-of-range value (outside -100 to 100 after intValue
							// truncation) falls back to Autonomy when an Autonomy action exists,
							// else to Standalone; for example, 150 with an Autonomy action gives
							// Autonomy, while 100.9 truncates to 100 and gives rcA.
							exeMode = ActionMode.Autonomy;
						} else {
							exeMode = ActionMode.Standalone;
						}
					} else {
						exeMode = ActionMode.rcA;
					}
				} else if(ActionMode.WEB.isPrior(ActuatorComponent.this.getActionMode()) && 
						ActuatorComponent.this.acceptCcmAction(ActionMode.WEB, ccm)) {
					// WEBを受理した場合、WEB動作とする。
					exeMode = ActionMode.WEB;
				} else if(ActionMode.rcM.isPrior(ActuatorComponent.this.getActionMode()) && 
					service == ActuatorComponent.this.getActiveRcMService()) {
					// 有効な業務指令の場合業務指令動作とする。
					if(num == null || num.intValue() < -100 || num.intValue() > 100) {
						// 指令値範囲外の場合
						if(ActuatorComponent.this.getAction(ActionMode.WEB) != null) {
							// An out-of-range RcM value falls back to WEB when a WEB action
							// exists, then to rcA when an RcA service is active, else to
							// Standalone.
							exeMode = ActionMode.WEB;
						} else if(ActuatorComponent.this.getActiveRcAService() != null) {
							exeMode = ActionMode.rcA;
						} else {
							exeMode = ActionMode.Standalone;
						}
					} else {
						exeMode = ActionMode.rcM;
					}
				} else if(ActionMode.Interlock.isPrior(ActuatorComponent.this.getActionMode()) && 
						ActuatorComponent.this.acceptCcmAction(ActionMode.Interlock, ccm)) {
					// 連携動作は最も優先順位が低い
					exeMode = ActionMode.Interlock;
				}
				// When no branch matched, the mode and action are left untouched; otherwise the
				// mode is switched first and its action then executes.
				if(exeMode != null) {
					ActuatorComponent.this.changeMode(exeMode);
					IActuatorAction action = ActuatorComponent.this.getAction(exeMode);
					if(action != null) {
						action.execute(ActuatorComponent.this);
					}
				}
			} catch(Exception e) {
					// Any failure in evaluation, switching or execution moves to Outage through
					// changeMode; a failure of that switch is reported first, then the original
					// exception.
					try {
						ActuatorComponent.this.changeMode(ActionMode.Outage);
					} catch(Exception e2) {
						ActuatorComponent.this.notifyException(e2);
					}
				ActuatorComponent.this.notifyException(e);
			}
		}
		@Override
		public void ccmSent(CcmService source, Ccm value) {}
		@Override
		public void ccmReceived(CcmService source, Ccm value) {}
		@Override
		public synchronized void ccmExpired(CcmService service, Ccm ccm) {
			try {
				// Starts at the current mode and falls through the cases until a mode still has
				// something valid; for example, in Interlock with the Interlock action inactive,
				// no active RcM, WEB inactive and an active RcA service, it ends at rcA.
				ActionMode exeMode = ActuatorComponent.this.getActionMode();
				// Modes with no case, such as Standalone and Outage, keep the current mode, so
				// changeMode only re-notifies and that action executes again.
				switch(exeMode) {
					case Interlock:
						if(ActuatorComponent.this.isInactive(ActionMode.Interlock)) {
							exeMode = ActionMode.rcM;
						} else {
							break;
						}
					case rcM:
						if(ActuatorComponent.this.getActiveRcMService() != null) {
							break;
						}
						exeMode = ActionMode.WEB;
					case WEB:
						if(ActuatorComponent.this.isInactive(ActionMode.WEB)) {
							exeMode = ActionMode.rcA;
						} else {
							break;
						}
					case rcA:
						if(ActuatorComponent.this.getActiveRcAService() != null) {
							break;
						}
						exeMode = ActionMode.Autonomy;
					case Autonomy:
						if(ActuatorComponent.this.isInactive(ActionMode.Autonomy)) {
							exeMode = ActionMode.Standalone;
						}
						break;
				}
				if(exeMode != null) {
					ActuatorComponent.this.changeMode(exeMode);
					IActuatorAction action = ActuatorComponent.this.getAction(exeMode);
					if(action != null) {
						action.execute(ActuatorComponent.this);
					}
				}
			} catch(Exception e) {
				// On failure the field is assigned directly, without changeMode, so there is no
				// onStop or onStart, no node update and no listener notification; the Outage
				// action executes if one is registered, then the exception is reported.
				ActuatorComponent.this.actionMode = ActionMode.Outage;
				if(ActuatorComponent.this.modeActions.get(ActionMode.Outage) != null) {
					try {
						ActuatorComponent.this.modeActions.get(ActionMode.Outage).execute(ActuatorComponent.this);
					} catch(Exception e2) {
						ActuatorComponent.this.notifyException(e2);
					}
				}
				ActuatorComponent.this.notifyException(e);
			}
		}
	}
}
