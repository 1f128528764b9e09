/*
 * Maps each supported component class to a type constant and a sort order. Sort orders come in
 * blocks: sensors 1 to 18, calculators 101 to 108, alerts 201 and actuators 301 to 313. Each
 * block's catch-all base type takes 99, 199, 299 or 399, so sorting by this value places each base
 * type after its specific types. Declaration order differs from sort order, so the ordinal must
 * not be used for ordering. get performs the reverse lookup from class to constant.
 */
package jp.co.eldalio.pi.core;

import jp.co.eldalio.pi.alert.AlertComponent;
import jp.co.eldalio.pi.alert.RuleBasedAlert;
import jp.co.eldalio.pi.calculator.ActionCountCalculator;
import jp.co.eldalio.pi.calculator.BasicOperationCalculator;
import jp.co.eldalio.pi.calculator.CalculatorComponent;
import jp.co.eldalio.pi.calculator.HouseEnergyCalculator;
import jp.co.eldalio.pi.calculator.IntegrationCalculator;
import jp.co.eldalio.pi.calculator.IntegrationTimeCalculator;
import jp.co.eldalio.pi.calculator.MultipointMeanCalculator;
import jp.co.eldalio.pi.calculator.PhotosynthesisCalculator;
import jp.co.eldalio.pi.calculator.TimeMeanCalculator;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CO2GenerationActuator;
import jp.co.eldalio.uecs.core.component.actuator.CirFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.CoolerActuator;
import jp.co.eldalio.uecs.core.component.actuator.CurtainActuator;
import jp.co.eldalio.uecs.core.component.actuator.DehumidifierActuator;
import jp.co.eldalio.uecs.core.component.actuator.HeaterActuator;
import jp.co.eldalio.uecs.core.component.actuator.HumidifierActuator;
import jp.co.eldalio.uecs.core.component.actuator.IrrigationActuator;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;
import jp.co.eldalio.uecs.core.component.actuator.SwitchActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanSpeedActuator;
import jp.co.eldalio.uecs.core.component.actuator.WindowActuator;
import jp.co.eldalio.uecs.core.component.sensor.AbsoluteHumiditySensor;
import jp.co.eldalio.uecs.core.component.sensor.CO2Sensor;
import jp.co.eldalio.uecs.core.component.sensor.CountSensor;
import jp.co.eldalio.uecs.core.component.sensor.CurrentSensor;
import jp.co.eldalio.uecs.core.component.sensor.DewPointSensor;
import jp.co.eldalio.uecs.core.component.sensor.DirectionSensor;
import jp.co.eldalio.uecs.core.component.sensor.ECSensor;
import jp.co.eldalio.uecs.core.component.sensor.HumidityDeficitSensor;
import jp.co.eldalio.uecs.core.component.sensor.PFSensor;
import jp.co.eldalio.uecs.core.component.sensor.PHSensor;
import jp.co.eldalio.uecs.core.component.sensor.RadiationSensor;
import jp.co.eldalio.uecs.core.component.sensor.RelativeHumiditySensor;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.component.sensor.SpeedSensor;
import jp.co.eldalio.uecs.core.component.sensor.SwitchSensor;
import jp.co.eldalio.uecs.core.component.sensor.TemperatureSensor;
import jp.co.eldalio.uecs.core.component.sensor.VoltSensor;
import jp.co.eldalio.uecs.core.component.sensor.WaterContentSensor;
import jp.co.eldalio.uecs.core.component.sensor.WattSensor;

/**
 * コンポーネントタイプ定義 クラス
 * 
 */
public enum ComponentType {
	/** 全センサ */
	SEN(SensorComponent.class, 99),
	/** 温度センサ */
	SEN_TMP(TemperatureSensor.class, 1),
	/** 相対湿度センサ */
	SEN_RH(RelativeHumiditySensor.class, 2),
	/** 絶対湿度センサ */
	SEN_AH(AbsoluteHumiditySensor.class, 3),
	/** 露点センサ */
	SEN_DP(DewPointSensor.class, 4),
	/** 飽差センサ */
	SEN_HD(HumidityDeficitSensor.class, 5),
	/** CO2濃度センサ */
	SEN_CO2(CO2Sensor.class, 6),
	/** 放射照度センサ */
	SEN_RAD(RadiationSensor.class, 7),
	/** 含水率センサ */
	SEN_WC(WaterContentSensor.class, 8),
	/** 導電率センサ */
	SEN_EC(ECSensor.class, 9),
	/** pHセンサ */
	SEN_PH(PHSensor.class, 10),
	/** pFセンサ */
	SEN_PF(PFSensor.class, 11),
	/** 風速センサ */
	SEN_SPD(SpeedSensor.class, 12),
	/** 風向センサ */
	SEN_DIR(DirectionSensor.class, 13),
	/** カウントセンサ */
	SEN_CNT(CountSensor.class, 14),
	/** 電圧センサ */
	SEN_VLT(VoltSensor.class, 15),
	/** 電流センサ */
	SEN_CUR(CurrentSensor.class, 16),
	/** 電力センサ */
	SEN_WAT(WattSensor.class, 17),
	/** ON/OFFセンサ */
	SEN_SWT(SwitchSensor.class, 18),

	/** 全計算値 */
	CAL(CalculatorComponent.class, 199),
	/** 四則演算 */
	CAL_BASIC_OPERATION(BasicOperationCalculator.class, 101),
	/** 多点平均 */
	CAL_MP_MEAN(MultipointMeanCalculator.class, 102),
	/** 時間平均 */
	CAL_TIME_MEAN(TimeMeanCalculator.class, 103),
	/** 積算 */
	CAL_INTEGRATION(IntegrationCalculator.class, 104),
	/** 熱貫流率 */
	CAL_HOUSE_ENERGY(HouseEnergyCalculator.class, 105),
	/** 光合成 */
	CAL_PHOTOSYNTHESIS(PhotosynthesisCalculator.class, 106),
	/** 積算時間 */
	CAL_INTEGRATION_TIME(IntegrationTimeCalculator.class, 107),
	/** 動作回数 */
	CAL_ACTION_COUNT(ActionCountCalculator.class, 108),

	/** アラート全体 */
	ALT(AlertComponent.class, 299),
	/** ルールベースアラート */
	ALT_RULE(RuleBasedAlert.class, 201),

	/** アクチュエータ全体 */
	ACT(ActuatorComponent.class, 399),
	/** 位置型 - スライダー型 - 開閉窓 */
	ACT_POS_WIN(WindowActuator.class, 301),
	/** 位置型 - スライダー型 - カーテン */
	ACT_POS_CTN(CurtainActuator.class, 302),
	/** 位置型 - インバータ型 - 換気扇 */
	ACT_POS_VFN(VenFanSpeedActuator.class, 303),
	/** スイッチ型 - 換気扇 */
	ACT_SWT_VFN(VenFanActuator.class, 304),
	/** スイッチ型 - 循環扇 */
	ACT_SWT_CFN(CirFanActuator.class, 305),
	/** スイッチ型 - CO2発生器 */
	ACT_SWT_CO2(CO2GenerationActuator.class, 306),
	/** スイッチ型 - 暖房器 */
	ACT_SWT_HET(HeaterActuator.class, 307),
	/** スイッチ型 - 冷房器 */
	ACT_SWT_COL(CoolerActuator.class, 308),
	/** スイッチ型 - 潅水器 */
	ACT_SWT_IRR(IrrigationActuator.class, 309),
	/** スイッチ型 - 加湿器 */
	ACT_SWT_HUM(HumidifierActuator.class, 310),
	/** スイッチ型 - 除湿器 */
	ACT_SWT_DHM(DehumidifierActuator.class, 311),

	/** 位置型 - 汎用 */
	ACT_POS(PositionActuator.class, 312),
	/** スイッチ型 - 汎用 */
	ACT_SWT(SwitchActuator.class, 313),;

	/**
	 * The component class this constant stands for. The bound limits it to IComponent types,
	 * although the getter returns Class<?>.
	 */
	private Class<? extends IComponent> clazz;
	/**
	 * Position used for ordering; the numbers are distinct across all constants.
	 */
	private int sortOrder;

	/**
	 * Called once per constant with its class and sort order.
	 */
	ComponentType(Class<? extends IComponent> clazz, int order) {
		this.clazz = clazz;
		this.sortOrder = order;
	}

	/** コンポーネントクラス */
	public Class<?> getComponentClass() {
		// Returns the class given at construction; get maps that class back to this constant.
		return clazz;
	}

	/** ソート順序 */
	public int getSortOrder() {
		// Lower values sort first. In the actuator block, 301 to 311 are the specific devices,
		// while 312 and 313 are the generic position and switch types.
		return sortOrder;
	}

	/**
	 * クラスからコンポーネントタイプを取得 なければnull
	 */
	public static ComponentType get(Class<?> clazz) {
		// Matches by exact class identity, not assignability, so a class not listed here returns
		// null even if it extends a listed class. The chain covers every constant, with each class
		// appearing once.
		if (SensorComponent.class == clazz) {
			// The base sensor class maps to the catch-all SEN with sort order 99.
			return SEN;
		} else if (SwitchSensor.class == clazz) {
			return SEN_SWT;
		} else if (TemperatureSensor.class == clazz) {
			return SEN_TMP;
		} else if (RelativeHumiditySensor.class == clazz) {
			return SEN_RH;
		} else if (AbsoluteHumiditySensor.class == clazz) {
			return SEN_AH;
		} else if (DewPointSensor.class == clazz) {
			return SEN_DP;
		} else if (HumidityDeficitSensor.class == clazz) {
			return SEN_HD;
		} else if (CO2Sensor.class == clazz) {
			return SEN_CO2;
		} else if (RadiationSensor.class == clazz) {
			return SEN_RAD;
		} else if (WaterContentSensor.class == clazz) {
			return SEN_WC;
		} else if (ECSensor.class == clazz) {
			return SEN_EC;
		} else if (PHSensor.class == clazz) {
			return SEN_PH;
		} else if (PFSensor.class == clazz) {
			return SEN_PF;
		} else if (SpeedSensor.class == clazz) {
			return SEN_SPD;
		} else if (DirectionSensor.class == clazz) {
			return SEN_DIR;
		} else if (CountSensor.class == clazz) {
			return SEN_CNT;
		} else if (VoltSensor.class == clazz) {
			return SEN_VLT;
		} else if (CurrentSensor.class == clazz) {
			return SEN_CUR;
		} else if (WattSensor.class == clazz) {
			return SEN_WAT;
		} else if (ActuatorComponent.class == clazz) {
			// Actuator checks start with the base class and the generic switch and position types,
			// then the specific devices. Order within the chain does not change the result,
			// because every match is exact.
			return ACT;
		} else if (SwitchActuator.class == clazz) {
			return ACT_SWT;
		} else if (PositionActuator.class == clazz) {
			// PositionActuator maps to the generic ACT_POS at 312, not to a position-type device
			// such as a window or curtain.
			return ACT_POS;
		} else if (WindowActuator.class == clazz) {
			return ACT_POS_WIN;
		} else if (CurtainActuator.class == clazz) {
			return ACT_POS_CTN;
		} else if (VenFanActuator.class == clazz) {
			return ACT_SWT_VFN;
		} else if (VenFanSpeedActuator.class == clazz) {
			// VenFanSpeedActuator is the position-type fan, so it maps to ACT_POS_VFN rather than
			// the switch fan ACT_SWT_VFN.
			return ACT_POS_VFN;
		} else if (CirFanActuator.class == clazz) {
			return ACT_SWT_CFN;
		} else if (CO2GenerationActuator.class == clazz) {
			return ACT_SWT_CO2;
		} else if (HeaterActuator.class == clazz) {
			return ACT_SWT_HET;
		} else if (CoolerActuator.class == clazz) {
			return ACT_SWT_COL;
		} else if (IrrigationActuator.class == clazz) {
			return ACT_SWT_IRR;
		} else if (HumidifierActuator.class == clazz) {
			return ACT_SWT_HUM;
		} else if (DehumidifierActuator.class == clazz) {
			return ACT_SWT_DHM;
		} else if (CalculatorComponent.class == clazz) {
			// Calculator classes map to the 101 to 108 block, with the base class on CAL at 199.
			return CAL;
		} else if (BasicOperationCalculator.class == clazz) {
			return CAL_BASIC_OPERATION;
		} else if (IntegrationCalculator.class == clazz) {
			return CAL_INTEGRATION;
		} else if (TimeMeanCalculator.class == clazz) {
			return CAL_TIME_MEAN;
		} else if (MultipointMeanCalculator.class == clazz) {
			return CAL_MP_MEAN;
		} else if (PhotosynthesisCalculator.class == clazz) {
			return CAL_PHOTOSYNTHESIS;
		} else if (HouseEnergyCalculator.class == clazz) {
			return CAL_HOUSE_ENERGY;
		} else if (IntegrationTimeCalculator.class == clazz) {
			return CAL_INTEGRATION_TIME;
		} else if (ActionCountCalculator.class == clazz) {
			return CAL_ACTION_COUNT;
		} else if (AlertComponent.class == clazz) {
			// Alerts have only the base type and the rule-based type.
			return ALT;
		} else if (RuleBasedAlert.class == clazz) {
			return ALT_RULE;
		}
		// Any class outside the list, and also a null argument, reaches this line because every
		// comparison above fails.
		return null;
	}
}
