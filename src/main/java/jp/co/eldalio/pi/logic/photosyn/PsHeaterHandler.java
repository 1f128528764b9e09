/*
 * Switches a heater using three inputs: the logic's optimum temperature plus this actuator's
 * offset, the day or night minimum temperature, and the daytime radiation cutoff. The checks are
 * applied in order of priority, so only the first one that matches sends a command.
 */
package jp.co.eldalio.pi.logic.photosyn;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.HeaterActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PsHeaterHandler extends AirTempSwitchHandlerBase<HeaterActuator, PhotosynthesisLogic, PhotosynthesisCondition> {

  private double sensitivity;
  private static final Log LOGGER = LogFactory.getLog(PsHeaterHandler.class);

  public PsHeaterHandler(HeaterActuator actuator, PhotosynthesisLogic logic,
                                double sensitivity) {
    super(actuator, logic);
    this.sensitivity = sensitivity;
  }

  @Override
  protected void doExecuteSub(HeaterActuator actuator,
                              PhotosynthesisLogic logic,
                              PhotosynthesisCondition condition) throws Exception {
    Number temperature = logic.getTemperature();
    Double optimumTemp = logic.getOptimumTemp();
    Number radiation = logic.getRadiation();
    // A missing radiation reading skips control unless below the minimum temperature.
    if (optimumTemp == null || temperature == null) {
      return;
    }
    double optimTemp = optimumTemp + condition.getTempOffset(this.getActuator().getId());
    // The daytime or night minimum, chosen by the isDayTime flag in the logic.
    double minTemp = logic.getTempMin();
    // Used only for the off threshold, so heating continues up to the higher of the optimum and
    // the minimum.
    double heatTemp = Math.max(optimTemp, minTemp);
    double senseTemp = temperature.doubleValue();
    LOGGER.debug("id=" + actuator.getId() + ", target_temp=" + heatTemp);
    // Checked first, so the heater turns on below the minimum even without radiation or in strong
    // daytime light. Example: a minimum of 15 and a sensitivity of 1 turn it on below 14.
    if (senseTemp < (minTemp - sensitivity)) {
      // Below the minimum temperature.
      this.setControlValue(1);
    } else if (radiation == null) {
      return;
    } else if (condition.getId() == PhotosynthesisLogic.DAY_TIME_INDEX
            && logic.getHeatingStopRad() <= radiation.doubleValue()) {
      // Daytime with enough radiation: stop heating.
      LOGGER.debug("id=" + actuator.getId() + ", stop_heating_rad=" + logic.getHeatingStopRad());
      this.setControlValue(0);
    } else if (senseTemp < (optimTemp - sensitivity)) {
      this.setControlValue(1);
    } else if (senseTemp > (heatTemp + sensitivity)) {
      this.setControlValue(0);
    }
  }

}
