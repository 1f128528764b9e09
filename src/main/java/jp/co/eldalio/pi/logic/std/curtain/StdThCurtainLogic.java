/*
 * Runs the Th part of the curtain control: it holds the temperature sensor and one
 * ThCurtainHandler per linked curtain. It sets defaults for open and close temperatures, hold time
 * and four positions, which the main logic imports under its prefix. onInit resolves the sensor
 * and builds the handlers after the main logic has rewritten the config. getControlValue defers to
 * the Ls sub-logic so that a curtain handled by both gets its value from only one.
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

public class StdThCurtainLogic extends ComplexLogic<StdThCurtainCondition> {
	public static final String KEY_TEMP_SENSOR_ID = "TempSensorId";

	private SensorComponent tempSensor;

	private final StdCurtainLogic mainLogic;

	private static final Log LOGGER = LogFactory.getLog(StdThCurtainLogic.class);

	public StdThCurtainLogic(StdCurtainLogic mainLogic) {
		super(mainLogic.getId());

		this.mainLogic = mainLogic;
		final MapParams config = getConfig();
		config.setInt("ExecuteInterval", 10);

		config.setString("LinkedActuatorIds", "[]");
		config.setInt("OpenTemp", 15);
		config.setDouble("OpenSens", 0.5);
		config.setInt("CloseTemp", 14);
		config.setDouble("CloseSens", 0.5);
		config.setInt("HoldTime", 5);
		config.setInt("Position1", 0);
		config.setInt("Position2", 5);
		config.setInt("Position3", 10);
		config.setInt("Position4", 100);

		// Both slots pass 0 where the Ls sub-logic passes 120 and -120.
		setStartTime(1, TimeType.SUNRISE, 0, 9, 0);
		setStartTime(2, TimeType.SUNSET, 0, 17, 0);
	}

	@Override
	protected void onInit() throws Exception {
		// After the base init, the inherited listeners are dropped so that exceptions reach only
		// the listener added below, which writes them to this class's log and the system log.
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

		tempSensor = null;
		// Without TempSensorId the sensor stays null.
		if (config.get(KEY_TEMP_SENSOR_ID) != null) {
			tempSensor = (SensorComponent) node.getComponent(config.getLong(KEY_TEMP_SENSOR_ID));
		}

		getLinkedActuators().forEach(actuator -> {
			if (actuator instanceof CurtainActuator) {
				addActuatorHandler(new ThCurtainHandler((CurtainActuator) actuator, this));
			}
		});
	}

	@Override
	protected StdThCurtainCondition createCondition(int id) {
		return new StdThCurtainCondition(id);
	}

	public SensorComponent getTempSensor() {
		return tempSensor;
	}

	public StdCurtainLogic getMainLogic() {
		return mainLogic;
	}

	@Override
	protected Number getControlValue(ActuatorComponent actuator) {
		for (ActuatorHandlerBase handler : getHandlers()) {
			if (handler.isHandler(actuator)) {
				// Returns this handler's value only when no Ls handler covers the actuator or that
				// Ls handler is in interlock; otherwise the Ls sub-logic supplies the value. For
				// example, outside slot 1 with the overtime action interlock, the Ls side returns
				// null and this side returns its value.
				LsCurtainHandler lsHandler = (LsCurtainHandler) getMainLogic().getLsCurtainLogic().getHandler(actuator);
				if (lsHandler == null || lsHandler.isThInterlock()) {
					return handler.getControlValue();
				}
			}
		}

		return null;
	}
}
