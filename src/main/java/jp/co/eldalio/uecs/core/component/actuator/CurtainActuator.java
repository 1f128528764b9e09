/*
 * Curtain position actuator whose constructor writes default reverse wait, full open and close
 * times, and gap correction settings into its own config.
 */
package jp.co.eldalio.uecs.core.component.actuator;

/**
 * カーテンを表す。
 * 反転待機時間=3,全開時間=600,全閉時間=600,噛込補正=true,噛込補正時間=30
 */
public class CurtainActuator extends PositionActuator {
	
	public CurtainActuator(Long id) {
		super(id);
		this.getConfig().setInt("ReverseWaitTime", 3);
		this.getConfig().setInt("FullOpenTime", 600);
		this.getConfig().setInt("FullCloseTime", 600);
		this.getConfig().setBoolean("GapCorrection", true);
		this.getConfig().setInt("GapCorrectionTime", 30);
	}
}
