/*
 * Supplies a window or fan-speed position control with its vent temperature and sensitivity; the
 * movement itself is decided by the base class.
 */
package jp.co.eldalio.pi.logic.photosyn;

import jp.co.eldalio.pi.logic.AirTempPositionHandlerBase;
import jp.co.eldalio.uecs.core.component.actuator.PositionActuator;

public class PsPositionHandler extends AirTempPositionHandlerBase<PositionActuator, PhotosynthesisLogic, PhotosynthesisCondition> {

  private double sensitive;

  public PsPositionHandler(PositionActuator window,
                     PhotosynthesisLogic logic,
                     double sensitivity) {
    super(window, logic);
    this.sensitive = sensitivity;
  }

  @Override
  protected Double getVentTemp(PhotosynthesisCondition condition) {
    PhotosynthesisLogic logic = this.getLogic();
    Double optimumTemp = logic.getOptimumTemp();
    Double offset = condition.getTempOffset(this.getActuator().getId());
    // Returns null until the scheduled task has produced an optimum, or when the condition has no
    // offset for this actuator.
    if (optimumTemp != null && offset != null) {
      return optimumTemp + offset;
    }
    return null;
  }

  @Override
  protected Double getSensitivity(PhotosynthesisCondition condition) {
    // A fixed value from the logic's Sensitivity-n key, the same for every condition.
    return this.sensitive;
  }

}
