/*
 * A base class for actuator actions that watch a set of CCM services. Services are added through
 * addCcmService; isAccepted matches a CCM against them by object identity; isExpired reports
 * expiry only when no non-null service is still live.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;

/**
 * CCMサービスを監視するアクションの基本クラス。
 */
public abstract class AbstractCcmListenerAction extends ActuatorActionBase implements ICcmListenerAction {

	/** 監視するCCMサービス */
	private List<CcmService> services = new ArrayList<CcmService>();

	/**
	 * コンストラクタ
	 */
	public AbstractCcmListenerAction() {
		super();
	}

	@Override
	public void addCcmService(CcmService... service) {
		// Duplicates and null entries are kept in the list; the checks below skip nulls when the
		// list is read.
		for (CcmService sv : service) {
			services.add(sv);
		}
	}

	@Override
	public CcmService[] getCcmServices() {
		// Returns a new array, so callers cannot change the watched list through it.
		return services.toArray(new CcmService[services.size()]);
	}

	/**
	 * 監視するサービスのCCMの場合、trueを返す。
	 */
	@Override
	public boolean isAccepted(Ccm value) {
		// Listeners are handed the service's own ccm, so identity decides.
		for (CcmService sv : services) {
			if (sv != null && sv.getCcm() == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 監視するサービスがすべて期限切れの場合、trueを返す。
	 */
	@Override
	public boolean isExpired() {
		// An action with no services counts as expired.
		for (CcmService sv : services) {
			// A single live service is enough to keep the action from expiring; null entries are
			// ignored.
			if (sv != null && !sv.isExpired()) {
				return false;
			}
		}
		return true;
	}
}
