/*
 * Switches a ventilation fan against the logic's optimum temperature plus this actuator's offset
 * in the condition. It turns the fan on when the sensed temperature is above that target by more
 * than the sensitivity and off when it is below by more. Inside the band it sends nothing, so the
 * fan keeps its last state.
 */
package jp.co.eldalio.pi.logic.photosyn;

import jp.co.eldalio.pi.logic.AirTempSwitchHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PsVenFanHandler extends AirTempSwitchHandlerBase<VenFanActuator, PhotosynthesisLogic, PhotosynthesisCondition> {

  private double sensitive;
  private static final Log LOGGER = LogFactory.getLog(PsVenFanHandler.class);

  public PsVenFanHandler(VenFanActuator actuator, PhotosynthesisLogic logic,
                                double sensitivity) {
    super(actuator, logic);
    this.sensitive = sensitivity;
  }

  @Override
  protected void doExecuteSub(VenFanActuator actuator,
                              PhotosynthesisLogic logic,
                              PhotosynthesisCondition condition) throws Exception {
    Number temperature = logic.getTemperature();
    Double optimumTemp = logic.getOptimumTemp();
    // Control waits for the first optimum computed by the scheduled task and for a temperature
    // reading.
    if (optimumTemp == null || temperature == null) {
      return;
    }
    double venFanTemp = optimumTemp + condition.getTempOffset(this.getActuator().getId());
    double senseTemp = temperature.doubleValue();
    LOGGER.debug("id=" + actuator.getId() + ", target_temp=" + venFanTemp);
    // For example, a target of 28 and a sensitivity of 1 switch on above 29 and off below 27.
    if (senseTemp > (venFanTemp + sensitive)) {
      this.setControlValue(1);
    } else if (senseTemp < (venFanTemp - sensitive)) {
      this.setControlValue(0);
    }
  }

}
