/*
 * Switches a cooler against the logic's optimum temperature plus this actuator's offset in the
 * condition. It turns the cooler on when the sensed temperature is above that target by more than
 * the sensitivity and off when it is below by more. Inside the band it sends nothing, so the
 * cooler keeps its last state.
 */
package jp.co.eldalio.pi.logic.photosyn;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.CoolerActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PsCoolerHandler extends AirTempSwitchHandlerBase<CoolerActuator, PhotosynthesisLogic, PhotosynthesisCondition> {

  private double sensitivity;
  private static final Log LOGGER = LogFactory.getLog(PsCoolerHandler.class);

  public PsCoolerHandler(CoolerActuator actuator, PhotosynthesisLogic logic,
                                double sensitivity) {
    super(actuator, logic);
    this.sensitivity = sensitivity;
  }

  @Override
  protected void doExecuteSub(CoolerActuator actuator,
                              PhotosynthesisLogic logic,
                              PhotosynthesisCondition condition) throws Exception {
    Number temperature = logic.getTemperature();
    Double optimumTemp = logic.getOptimumTemp();
    // Control waits for the first optimum computed by the scheduled task and for a temperature
    // reading.
    if (optimumTemp == null || temperature == null) {
      return;
    }
    double coolTemp = optimumTemp + condition.getTempOffset(this.getActuator().getId());
    double senseTemp = temperature.doubleValue();
    LOGGER.debug("id=" + actuator.getId() + ", target_temp=" + coolTemp);
    // For example, a target of 27 and a sensitivity of 0.5 switch on above 27.5 and off below
    // 26.5.
    if (senseTemp > (coolTemp + sensitivity)) {
      this.setControlValue(1);
    } else if (senseTemp < (coolTemp - sensitivity)) {
      this.setControlValue(0);
    }
  }

}
