/*
 * Runs the Ls part of the curtain control: it holds the radiation sensor and one LsCurtainHandler
 * per linked curtain. Its two time slots produce the conditions those handlers act on. The
 * constructor sets defaults that the main logic imports under its prefix. onInit, run after the
 * main logic has rewritten the config, resolves the sensor and builds the handlers.
 * getControlValue works together with the Th sub-logic's version so that each curtain takes its
 * value from only one of them.
 */
package jp.co.eldalio.pi.logic.std.curtain;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.logic.ActuatorHandlerBase;
import jp.co.eldalio.pi.logic.ComplexLogic;
import jp.co.eldalio.pi.logic.ControlLogic;
import jp.co.eldalio.pi.logic.ILogicListener;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CurtainActuator;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StdLsCurtainLogic extends ComplexLogic<StdLsCurtainCondition> {
	public static final String KEY_RAD_SENSOR_ID = "RadSensorId";

	private SensorComponent radSensor;

	private final StdCurtainLogic mainLogic;

	private static final Log LOGGER = LogFactory.getLog(StdLsCurtainLogic.class);

	public StdLsCurtainLogic(StdCurtainLogic mainLogic) {
		super(mainLogic.getId());

		this.mainLogic = mainLogic;
		final MapParams config = getConfig();
		config.setInt("ExecuteInterval", 10);

		config.setString("LinkedActuatorIds", "[]");
		config.setDouble(LsCurtainHandler.KEY_CLOSE_RAD, 1.);
		config.setDouble(LsCurtainHandler.KEY_SENSITIVITY, 0.05);
		config.setInt(LsCurtainHandler.KEY_CLOSE_POS, 0);
		config.setInt(LsCurtainHandler.KEY_CLOSE_HOLD_TIME, 5);
		config.setInt(LsCurtainHandler.KEY_OPEN_POS, 100);
		config.setString(LsCurtainHandler.KEY_OVERTIME_ACTION, LsCurtainHandler.ACTION_OPEN);

		// The slot ids match TIME_SLOT_CLOSE and TIME_SLOT_OPEN. The handler treats slot 1 as the
		// close window and any other slot as overtime.
		setStartTime(LsCurtainHandler.TIME_SLOT_CLOSE, TimeType.SUNRISE, 120, 7, 0);
		setStartTime(LsCurtainHandler.TIME_SLOT_OPEN, TimeType.SUNSET, -120, 17, 0);
	}

	@Override
	protected void onInit() throws Exception {
		// After the base init, the inherited listeners are replaced with one that writes
		// exceptions to this class's log and the system log.
		super.onInit();

		// 既定のリスナ処理を削除
		getListeners().forEach(listener -> removeListener(listener));

		// 例外をロガーに吐き出すご指名に変更
		addListener(new ILogicListener() {
			@Override
			public void logicStarted(ControlLogic logic) {
			}

			@Override
			public void logicStopped(ControlLogic logic) {
			}

			@Override
			public void logicExecuted(ControlLogic logic) {
			}

			@Override
			public void handleLogicException(ControlLogic logic, LogicException e) {
				String name = logic.getConfig().getString("LogicName");

				LOGGER.error(name, e);
				SysLogger.log(SysLogger.Category.LOGIC, logic.getId(), MessageCode.OBJECT_ERROR, name, e.getMessage());
			}
		});

		final MapParams config = getConfig();
		EldalioPiNode node = (EldalioPiNode) getNode();

		radSensor = null;
		// The sensor is looked up once per init. Without RadSensorId it stays null, and the
		// handlers then skip the radiation step.
		if (config.get(KEY_RAD_SENSOR_ID) != null) {
			radSensor = (SensorComponent) node.getComponent(config.getLong(KEY_RAD_SENSOR_ID));
		}

		getLinkedActuators().forEach(actuator -> {
			if (actuator instanceof CurtainActuator) {
				addActuatorHandler(new LsCurtainHandler((CurtainActuator) actuator, this));
			}
		});
	}

	@Override
	protected StdLsCurtainCondition createCondition(int id) {
		return new StdLsCurtainCondition(id);
	}

	public SensorComponent getRadSensor() {
		return radSensor;
	}

	public StdCurtainLogic getMainLogic() {
		return mainLogic;
	}

	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		// Returns the handler's value unless that handler is in interlock. In that case it returns
		// null, leaving the actuator to the Th sub-logic.
		for (ActuatorHandlerBase handler : getHandlers()) {
			LsCurtainHandler lsCurtainHandler = (LsCurtainHandler) handler;
			if (lsCurtainHandler.isHandler(actuator) && !lsCurtainHandler.isThInterlock()) {
				return handler.getControlValue();
			}
		}
		return null;
	}
}
