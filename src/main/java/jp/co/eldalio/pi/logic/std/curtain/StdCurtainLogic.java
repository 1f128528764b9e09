/*
 * Combines the Ls and Th curtain sub-logics under one configured logic and owns the alert rules
 * they consult. The constructor copies each sub-logic's defaults into this config under its
 * prefix. onStart rebuilds the alert rules, then passes each sub-logic the keys under its prefix
 * before starting it, and onStop stops them in reverse order. This logic returns no control value
 * of its own; the sub-logics decide curtain positions.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.logic.ComplexLogic;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CurtainActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * カーテンの統合制御ロジック
 *
 */
public class StdCurtainLogic extends ControlLogic {
	public static final String KEY_TH_CURTAIN = "ThCrtn";
	public static final String KEY_LS_CURTAIN = "LsCrtn";

	public static final String STS_ACTION_TYPE = "CrtnActionType";
	public static final String STS_ACTION_NO = "CrtnActionNo";
	public static final String STS_ACTION_VALUE = "CrtnActionValue";
	public static final String STS_ACTION_TARGET = "CrtnActionTarget";

	public static final String ACTION_ALERT = "alert";
	public static final String ACTION_LS = "light-shielding";
	public static final String ACTION_TH = "heat-retention";

	private StdThCurtainLogic thCurtainLogic;
	private StdLsCurtainLogic lsCurtainLogic;

	private List<CurtainAlertAction> alertActions = new ArrayList<>();

	public StdCurtainLogic(Long logicId) {
		super(logicId);

		this.thCurtainLogic = new StdThCurtainLogic(this);
		lsCurtainLogic = new StdLsCurtainLogic(this);

		final MapParams config = getConfig();
		config.setInt("ExecuteInterval", 10);

		// Adds the prefix to each key, so the Ls default CloseRad appears here as LsCrtnCloseRad.
		importConfig(KEY_TH_CURTAIN, thCurtainLogic.getConfig(), config);
		importConfig(KEY_LS_CURTAIN, lsCurtainLogic.getConfig(), config);
	}

	public StdLsCurtainLogic getLsCurtainLogic() {
		return lsCurtainLogic;
	}

	public StdThCurtainLogic getThCurtainLogic() {
		return thCurtainLogic;
	}

	@Override
	protected void onStart() throws Exception {
		super.onStart();

		alertActions.clear();
		// アラートアクションロード
		MapParams config = getConfig();
		// アラート追加アクションロード
		for (int i = 1; config.getString(CurtainAlertAction.KEY_ALERT_ID + "-" + i) != null; i++) {
			CurtainAlertAction alert = new CurtainAlertAction(i);
			alert.init(getConfig());
			alertActions.add(alert);
		}

		// Each sub-logic gets its config before it is started, Ls first.
		initSubLogic(lsCurtainLogic, KEY_LS_CURTAIN);
		initSubLogic(thCurtainLogic, KEY_TH_CURTAIN);

		lsCurtainLogic.start();
		thCurtainLogic.start();
	}

	@Override
	protected void onStop() throws Exception {
		thCurtainLogic.stop();
		lsCurtainLogic.stop();

		super.onStop();
	}

	private void importConfig(String prefix, MapParams source, MapParams target) {
		source.forEach((key, value) -> target.put(prefix + key, value));
	}

	private void initSubLogic(ComplexLogic<?> subLogic, String prefix) throws Exception {
		subLogic.setNode(getNode());

		MapParams source = getConfig();
		MapParams subConfig = subLogic.getConfig();
		// Because of this clear, the sub-logic sees only keys copied from this config, including
		// the defaults imported in the constructor.
		subConfig.clear();

		subConfig.setString("LogicName", source.getString("LogicName"));
		subConfig.setString("ExecuteInterval", source.getString("ExecuteInterval"));

		source.forEach((key, val) -> {
			String kval = key.toString();
			if (kval.startsWith(prefix)) {
				// Strips the prefix, so LsCrtnClosePos becomes ClosePos for the Ls sub-logic.
				subConfig.put(kval.substring(prefix.length()), val);
			}
		});

		subLogic.init();
	}

	@Override
	public boolean isLinkable(Class<?> compoType) {
		return CurtainActuator.class.isAssignableFrom(compoType);
	}

	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		return null;
	}

	@Override
	protected void execute() throws Exception {
	}

	protected List<CurtainAlertAction> getAlertActions() {
		return alertActions;
	}
}
