/*
 * Lists the available control logic types and the ControlLogic subclass each one creates.
 * getLogicClass maps a type to its class, and get maps a class back to its type, returning null
 * for a class that is not listed.
 */
package jp.co.eldalio.pi.logic;

import jp.co.eldalio.pi.logic.meantemp.MeanTempLogic;
import jp.co.eldalio.pi.logic.photosyn.PhotosynthesisLogic;
import jp.co.eldalio.pi.logic.pid.PIDPositionLogic;
import jp.co.eldalio.pi.logic.pid.PIDSwitchLogic;
import jp.co.eldalio.pi.logic.rulebased.RuleBasedPositionLogic;
import jp.co.eldalio.pi.logic.rulebased.RuleBasedSwitchLogic;
import jp.co.eldalio.pi.logic.std.airtemp.StdAirTempLogic;
import jp.co.eldalio.pi.logic.std.curtain.StdCurtainLogic;
import jp.co.eldalio.pi.logic.std.irri.StdIrrigationLogic;

/**
 * LOGIC_TYPE
 *
 */
public enum LogicType {
	STD_ATMP(StdAirTempLogic.class)
	, STD_IRRI(StdIrrigationLogic.class)
	, STD_CRTN(StdCurtainLogic.class)
	, SWT_RULE(RuleBasedSwitchLogic.class)
	, SWT_PID(PIDSwitchLogic.class)
	, POS_RULE(RuleBasedPositionLogic.class)
	, POS_PID(PIDPositionLogic.class)
	, ADV_PHOTOSYN(PhotosynthesisLogic.class)
	, ADV_MEANTEMP(MeanTempLogic.class)
	;

	/**
	 * The concrete ControlLogic subclass for this type.
	 */
	private Class<? extends ControlLogic> clazz;

	private LogicType(Class<? extends ControlLogic> clazz) {
		this.clazz = clazz;
	}

	public Class<?> getLogicClass() {
		return clazz;
	}

	/**
	 * Compares exact class identity, so a subclass of a listed logic class, or null, yields null.
	 */
	public static LogicType get(Class<?> clazz) {
		if (StdAirTempLogic.class == clazz) {
			return STD_ATMP;
		} else if (StdIrrigationLogic.class == clazz) {
			return STD_IRRI;
		} else if (StdCurtainLogic.class == clazz) {
			return STD_CRTN;
		} else if (RuleBasedSwitchLogic.class == clazz) {
			return SWT_RULE;
		} else if (PIDSwitchLogic.class == clazz) {
			return SWT_PID;
		} else if (RuleBasedPositionLogic.class == clazz) {
			return POS_RULE;
		} else if (PIDPositionLogic.class == clazz) {
			return POS_PID;
		} else if (PhotosynthesisLogic.class == clazz) {
			return ADV_PHOTOSYN;
		} else if (MeanTempLogic.class == clazz) {
			return ADV_MEANTEMP;
		}
		return null;
	}

}
