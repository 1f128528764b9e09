/*
 * Drives greenhouse temperature actuators toward a target temperature derived from a
 * photosynthesis calculator. The constructor writes default config values, and onInit reads them
 * back, binds the calculator, wraps each linked actuator in a Ps*Handler chosen by its type, and
 * restores persisted accumulators younger than one day. For each execution, doAction marks day or
 * night from the condition id and adds the calculator's rate to photosynAmount, resetting it once
 * after the day start. A task scheduled in onStart recomputes optimumTemp every OptimumInterval
 * minutes, which the handlers read through getOptimumTemp. By day it scans net photosynthesis over
 * temperature; by night it uses photosynAmount and a running mean of night temperatures.
 */
package jp.co.eldalio.pi.logic.photosyn;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.calculator.PhotosynthesisCalculator;
import jp.co.eldalio.pi.core.TimeType;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.logic.AirTempLogicBase;
import jp.co.eldalio.pi.logic.LogicException;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.actuator.CirFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.CoolerActuator;
import jp.co.eldalio.uecs.core.component.actuator.HeaterActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanActuator;
import jp.co.eldalio.uecs.core.component.actuator.VenFanSpeedActuator;
import jp.co.eldalio.uecs.core.component.actuator.WindowActuator;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhotosynthesisLogic extends AirTempLogicBase<PhotosynthesisCondition> implements ILicensee {

  public static final String KEY_PS_CALC_ID = "PsCalcId";
  public static final String KEY_PS_AMOUNT_ID = "PsAmountId";

  public static final String KEY_OPTIMUM_INTERVAL = "OptimumInterval";
  /**
   * Radiation to PAR coefficient.
   */
  public static final String KEY_RAD_PAR_COEFF = "RadParCoeff";
  public static final String KEY_DAYTIME_TEMP_MIN = "DaytimeTempMin";
  public static final String KEY_NIGHT_TEMP_MIN = "NightTempMin";
  public static final String KEY_NIGHT_TEMP_BASE = "NightTempBase";
  public static final String KEY_NIGHT_TEMP_INCREMENT = "NightTempIncrement";
  public static final String KEY_NIGHT_TEMP_ECO = "NightTempEco";
  public static final String KEY_SUNRISE_HEATING_SPEED = "SunriseHeatingSpeed";
  public static final String KEY_HEATING_STOP_RAD = "HeatingStopRad";

  /**
   * Prefix for per-actuator sensitivity keys; onInit appends the 1-based position in the linked
   * actuator list, so the first actuator reads "Sensitivity-1", and a missing key gives 0.
   */
  public static final String KEY_SENSITIVITY = "Sensitivity-";
  public static final String P_OPTIMUM_TEMP = "optimumTemp";
  public static final String P_PHOTOSYN_AMOUNT = "photosynAmount";

  /**
   * Suffixes for work-data keys saved through WorkDao; onInit joins each with the logic id.
   */
  private static final String WORK_TEMP_TOTAL = "-TEMP-TOTAL";
  private static final String WORK_TEMP_NUM = "-TEMP-NUM";
  private static final String WORK_PHOTOSYN_AMOUNT = "-PHOTOSYN-AMOUNT";

  /**
   * Condition ids that match the indexes passed to setStartTime in the constructor; doAction
   * treats any id other than DAY_TIME_INDEX as night.
   */
  public static final int DAY_TIME_INDEX = 1;
  public static final int NIGHT_TIME_INDEX = 2;

  /**
   * Milliseconds; DAY is 86,400,000 and is the maximum age of persisted work data that onInit will
   * restore.
   */
  private long MINUTE = 60 * 1000;
  private long DAY = 1440 * MINUTE;

  /**
   * Created in onStart only when it is null, and shut down and nulled in onStop so that a later
   * start creates a fresh one.
   */
  private ScheduledExecutorService targetTempExecutor;

  private PhotosynthesisCalculator photosynCalc;
  /**
   * Stays null until the scheduled task first runs, 10 seconds after start; until then every
   * handler skips control.
   */
  private Double optimumTemp;
  private double parCoeff;

  /**
   * Written by doAction and read by the scheduled task on its own thread and by getTempMin.
   */
  private boolean isDayTime;
  private double daytimeTempMin;
  private double nightTempMin;
  private double nightTempBase;
  private double nightTempIncrement;
  private double nightTempEco;
  /**
   * Running sum and count of night temperature readings, persisted so a restart within one day
   * keeps the mean; resetNightMeanTemp clears them on each daytime run.
   */
  private double nightTempTotal;
  private int nightTempNum;
  private String workTempTotalId;
  private String workTempNumId;
  private String workPhotosynAmountId;
  private double sunriseHeatingSpeed;
  private double heatingStopRad;
  private double photosynAmount;
  /**
   * Time of the last accumulation, compared with the day start in doAction to decide whether
   * photosynAmount belongs to today.
   */
  private long lastCalculatedTime;

  /**
   * Found in onStart; getNightTemperature uses the end of its time slot.
   */
  private PhotosynthesisCondition nightCond;

  private static final Log LOGGER = LogFactory.getLog(PhotosynthesisLogic.class);

  public PhotosynthesisLogic(Long id) {
    super(id);
    // Defaults only; onInit reads these keys back, so values changed in the config before onInit
    // takes effect are the ones used.
    this.getConfig().setInt(KEY_OPTIMUM_INTERVAL, 5);
    MapParams config = this.getConfig();
    config.setInt("ExecuteInterval", 10);
    config.setInt("WindWarnPos1", 30);
    config.setInt("WindWarnPos2", 10);
    config.setInt("RainHoldTime", 5);
    config.setInt("WindSpeedHoldTime", 5);
    config.setDouble("WindSpeedWarn1", 5D);
    config.setDouble("WindSpeedWarn2", 8D);
    config.setDouble("WindSpeedAlert", 10D);
    config.setDouble(KEY_RAD_PAR_COEFF, 500);
    this.setStartTime(PhotosynthesisLogic.DAY_TIME_INDEX, TimeType.SUNRISE, 0, 6, 0);
    config.setDouble(KEY_HEATING_STOP_RAD, 0.2);
    this.setStartTime(PhotosynthesisLogic.NIGHT_TIME_INDEX, TimeType.SUNSET, 0, 18, 0);
    config.setDouble(KEY_DAYTIME_TEMP_MIN, 15D);
    config.setDouble(KEY_NIGHT_TEMP_MIN, 5D);
    config.setDouble(KEY_NIGHT_TEMP_BASE, 10D);
    config.setDouble(KEY_NIGHT_TEMP_INCREMENT, 0.3D);
    config.setDouble(KEY_NIGHT_TEMP_ECO, 5D);
    config.setDouble(KEY_SUNRISE_HEATING_SPEED, 2D);
  }

  @Override
  protected void onInit() throws Exception {
    super.onInit();
    MapParams config = this.getConfig();
    this.parCoeff = config.getDouble(KEY_RAD_PAR_COEFF);
    this.daytimeTempMin = config.getDouble(KEY_DAYTIME_TEMP_MIN);
    this.nightTempMin = config.getDouble(KEY_NIGHT_TEMP_MIN);
    this.nightTempBase = config.getDouble(KEY_NIGHT_TEMP_BASE);
    this.nightTempIncrement = config.getDouble(KEY_NIGHT_TEMP_INCREMENT);
    this.nightTempEco = config.getDouble(KEY_NIGHT_TEMP_ECO);
    this.sunriseHeatingSpeed = config.getDouble(KEY_SUNRISE_HEATING_SPEED);
    this.heatingStopRad = config.getDouble(KEY_HEATING_STOP_RAD);

    EldalioPiNode node = (EldalioPiNode) this.getNode();
    // With no PsCalcId the calculator stays null, so the sensor getters return null, doAction adds
    // nothing and the daytime scan is skipped.
    this.photosynCalc = null;
    if (config.get(PhotosynthesisLogic.KEY_PS_CALC_ID) != null) {
      this.photosynCalc = (PhotosynthesisCalculator)
              node.getComponent(config.getLong(PhotosynthesisLogic.KEY_PS_CALC_ID));
    }
    // Actuators of any other type get no handler, but they still use up a position in the
    // sensitivity numbering. VenFanSpeedActuator is driven by the same position handler as
    // windows.
    List<ActuatorComponent> actuators = this.getLinkedActuators();
    for (int i = 0; i < actuators.size(); i++) {
      ActuatorComponent actuator = actuators.get(i);
      double sens = config.getDouble(PhotosynthesisLogic.KEY_SENSITIVITY + (i + 1), 0);
      if (actuator instanceof WindowActuator) {
        this.addActuatorHandler(new PsPositionHandler((WindowActuator) actuator, this, sens));
      } else if (actuator instanceof VenFanActuator) {
        this.addActuatorHandler(new PsVenFanHandler((VenFanActuator) actuator, this, sens));
      } else if (actuator instanceof VenFanSpeedActuator) {
        this.addActuatorHandler(new PsPositionHandler((VenFanSpeedActuator) actuator, this, sens));
      } else if (actuator instanceof CirFanActuator) {
        this.addActuatorHandler(new PsCirFanHandler((CirFanActuator) actuator, this, sens));
      } else if (actuator instanceof HeaterActuator) {
        this.addActuatorHandler(new PsHeaterHandler((HeaterActuator) actuator, this, sens));
      } else if (actuator instanceof CoolerActuator) {
        this.addActuatorHandler(new PsCoolerHandler((CoolerActuator) actuator, this, sens));
      }
    }
    // Keys join the logic id with a suffix, e.g. id 3 gives "L3-TEMP-TOTAL", "3-TEMP-NUM" and
    // "3-PHOTOSYN-AMOUNT".
    workTempTotalId = "L" + this.getId() + WORK_TEMP_TOTAL;
    WorkDataEntity workData = WorkDao.getWorkData(workTempTotalId);
    // A value is used only if it was saved within the last 24 hours; otherwise the field keeps its
    // default of 0.
    if (workData != null && workData.getTime() > System.currentTimeMillis() - DAY) {
      nightTempTotal = workData.getValue();
    }
    workTempNumId = this.getId() + WORK_TEMP_NUM;
    workData = WorkDao.getWorkData(workTempNumId);
    if (workData != null && workData.getTime() > System.currentTimeMillis() - DAY) {
      nightTempNum = workData.getValue().intValue();
    }
    workPhotosynAmountId = this.getId() + WORK_PHOTOSYN_AMOUNT;
    workData = WorkDao.getWorkData(workPhotosynAmountId);
    if (workData != null && workData.getTime() > System.currentTimeMillis() - DAY) {
      // Restoring the save time lets doAction tell whether the restored amount was accumulated
      // before today's day start.
      lastCalculatedTime = workData.getTime();
      photosynAmount = workData.getValue();
      this.getParams().put(P_PHOTOSYN_AMOUNT, photosynAmount);
    }
  }

  /**
   * The minimum for the current period; the heater handler uses it as a floor.
   */
  public double getTempMin() {
    if (isDayTime) {
      return this.daytimeTempMin;
    }
    return this.nightTempMin;
  }

  @Override
  protected PhotosynthesisCondition createCondition(int id) {
    return new PhotosynthesisCondition(id, true);
  }

  @Override
  protected void onStart() throws Exception {
    // A disabled logic neither schedules the task nor calls super.onStart.
    if (!this.isEnabled()) {
      return;
    }
    for (PhotosynthesisCondition cond : this.getConditions()) {
      if (cond.getId() == NIGHT_TIME_INDEX) {
        nightCond = cond;
      }
    }
    // An interval of 0 or less disables updates, which leaves optimumTemp null and every handler
    // idle. The default of 5 gives a first run after 10 seconds and then a run every 300 seconds.
    int interval = this.getConfig().getInt(PhotosynthesisLogic.KEY_OPTIMUM_INTERVAL, 0);
    if (interval > 0 && targetTempExecutor == null) {
      targetTempExecutor = Executors.newSingleThreadScheduledExecutor();
      targetTempExecutor.scheduleAtFixedRate(() -> {
        try {
          // The daytime branch also clears the night mean, so each night starts averaging from
          // zero.
          if (isDayTime) {
            optimumTemp = getDaytimeTemperature();
            resetNightMeanTemp();
          } else {
            optimumTemp = getNightTemperature();
          }
          LOGGER.debug(String.format("OptimumTemp=%.1f[C], PhotosynAmount=%.3f[g/m2]",
                  optimumTemp, photosynAmount));
          this.getParams().put(P_OPTIMUM_TEMP, optimumTemp);
          getStatus().setDouble(P_OPTIMUM_TEMP, optimumTemp);
          this.log(getStatus());
          // Saving the amount on each cycle lets a restart within one day resume accumulation.
          WorkDao.saveWorkData(workPhotosynAmountId, System.currentTimeMillis(), photosynAmount);
        } catch (Exception e) {
          // Exceptions are reported instead of rethrown, because an exception escaping a
          // fixed-rate task stops all of its later runs.
          this.notifyException(e);
        }
      }, 10, interval * 60, TimeUnit.SECONDS);
    }
    super.onStart();
  }

  @Override
  protected void onStop() throws Exception {
    if (!this.isEnabled()) {
      return;
    }
    if (targetTempExecutor != null && !targetTempExecutor.isShutdown()) {
      targetTempExecutor.shutdown();
      targetTempExecutor = null;
    }
    // Saved again on stop so the latest amount survives a restart.
    WorkDao.saveWorkData(workPhotosynAmountId, System.currentTimeMillis(), photosynAmount);
    super.onStop();
  }

  private double getDaytimeTemperature() {
    // Without CO2 or radiation, the last published optimum is kept, floored at the daytime
    // minimum; if none has been published, the result is daytimeTempMin (default 15).
    if (getCo2() == null || getRadiation() == null) {
      return Math.max(daytimeTempMin, getParams().get(P_OPTIMUM_TEMP, 0D).doubleValue());
    }

    double optimumTemp = 0;
    double co2ppm = getCo2().doubleValue();
    // Radiation is scaled by RadParCoeff: with the default of 500, a reading of 0.3 gives 150
    // W/m2.
    double parW = getRadiation().doubleValue() * parCoeff;
    double ps;
    double prePs = 0.0;
    double temp, dif;
    // Scans 0.0 to 49.9 °C in steps of 0.1 and keeps the last temperature at which net
    // photosynthesis rose over the previous step. If it never rises, optimumTemp stays 0 and the
    // floor returns daytimeTempMin.
    for (int i = 0; i < 500; ++i) {
      temp = i * 0.1;
      // photosynCalc is non-null here, because the null check above fails whenever the calculator
      // is absent.
      ps = photosynCalc.getNetPhotosynthesis(temp, co2ppm, parW);
      dif = ps - prePs;
      if (dif > 0D) {
        optimumTemp = temp;
      }
      prePs = ps;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("co2=%.0f[ppm], par=%.2f[W/m2], dayOptimumTemp=%.1f[C]",
              co2ppm, parW, optimumTemp));
    }
    return Math.max(optimumTemp, daytimeTempMin);
  }

  /**
   * Standalone check that prints gross photosynthesis, photorespiration, dark respiration and net
   * photosynthesis over 20.0 to 29.9 °C at 600 ppm and PAR 150, then runs the same peak search as
   * getDaytimeTemperature.
   */
  public static void main(String[] args) throws Exception {
    final PhotosynthesisCalculator photosynCalc = new PhotosynthesisCalculator(-1L);
    double optimumTemp = 0;
    double co2ppm = 600;
    double parW = 150;
    double ps, pr, dr, nps;
    double prePs = 0.0;
    double temp, dif;
    for (int i = 200; i < 300; ++i) {
      temp = i * 0.1;
      ps = photosynCalc.getPhotosynthesis(temp, co2ppm, parW);
      pr = photosynCalc.getPhotorespirationRate(co2ppm);
      dr = photosynCalc.getDarkRespiration(temp);
      nps = photosynCalc.getNetPhotosynthesis(temp, co2ppm, parW);
      System.out.println(String.format("temp=%.1f[C], co2=%.0f[ppm], par=%.2f[W/m2]"
                      + ", ps=%.5f, pr=%.5f, dr=%.5f, nps=%.5f",
              temp, co2ppm, parW, ps, pr, dr, nps));
      dif = nps - prePs;
      if (dif > 0D) {
        optimumTemp = temp;
      }
      prePs = nps;
    }
    System.out.println(String.format("co2=%.0f[ppm], par=%.2f[W/m2], dayOptimumTemp=%.1f[C]",
            co2ppm, parW, optimumTemp));
  }

  private double getNightTemperature() {
    // Base plus the increment per 1000 units of accumulated amount: base 10, increment 0.3 and
    // amount 2000 give 10.6.
    double nightTemp = nightTempBase + nightTempIncrement * (photosynAmount / 1000);
    // Eco offset from 13:00:00 to 23:59:59
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // For example, at 20:00 the default offset of 5 raises 10.6 to 15.6.
    if (hour > 12 && hour <= 23) {
      nightTemp += nightTempEco;
    }
    if (this.getTemperature() != null) {
      // The sum and count are saved in one transaction; a database failure is only logged, and the
      // in-memory values are still used.
      nightTempTotal += this.getTemperature().doubleValue();
      ++nightTempNum;
      try {
        DatabaseManager.callInTransaction(() -> {
          WorkDao.saveWorkData(workTempTotalId, System.currentTimeMillis(), nightTempTotal);
          WorkDao.saveWorkData(workTempNumId, System.currentTimeMillis(), nightTempNum);
          return null;
        });
      } catch (Exception e) {
        LOGGER.error("DB access error .", e);
      }
      // Moves the target away from the running mean by their difference to make up for past
      // deviation: a target of 15.6 with a mean of 14 becomes 17.2. The count is at least 1 here,
      // so the division is defined.
      nightTemp += (nightTemp - nightTempTotal / nightTempNum);
    }

    // Milliseconds left until the night slot ends; after the end no ramp is applied.
    long timeSpan = nightCond.getTimeSlot().getEnd().getTime().getTime()
            - System.currentTimeMillis();
    if (timeSpan > 0) {
      double dayTempMin = this.getDaytimeTempMin();
      // Converts degrees per hour into degrees per millisecond. nightTemp2 is the lowest start
      // from which heating at that speed still reaches the day minimum by the end of the night,
      // e.g. 15 - 2 °C/h × 3 h = 9.
      double heatSpeed = this.getSunriseHeatingSpeed() / 3600000; // 1000 * 60 * 60
      double nightTemp2 = dayTempMin - heatSpeed * timeSpan;
      if (nightTemp < nightTemp2) {
        nightTemp = nightTemp2;
      }
    }

    // The night minimum (default 5) is the final floor.
    return Math.max(this.nightTempMin, nightTemp);
  }

  /**
   * Clears both the in-memory values and the persisted copies, so a restart cannot bring back the
   * previous night's mean.
   */
  private void resetNightMeanTemp() {
    nightTempTotal = 0;
    nightTempNum = 0;
    try {
      DatabaseManager.callInTransaction(() -> {
        WorkDao.deleteWorkData(workTempTotalId);
        WorkDao.deleteWorkData(workTempNumId);
        return null;
      });
    } catch (Exception e) {
      LOGGER.error("DB access error .", e);
    }
  }

  @Override
  protected void execute() throws Exception {
    super.execute();
  }

  @Override
  protected void doAction(Date executedTime, PhotosynthesisCondition condition) throws LogicException {
    long currentTime = System.currentTimeMillis();
    isDayTime = condition.getId() == DAY_TIME_INDEX;
    if (condition.getId() == DAY_TIME_INDEX) {
      long dayStartTime = condition.getTimeSlot().getStart().getTime().getTime();
      // Resets the amount once per day: on the first action at or after the day start whose
      // previous accumulation is older than that start.
      if (currentTime >= dayStartTime && dayStartTime > lastCalculatedTime) {
        photosynAmount = 0;
        this.getParams().put(P_PHOTOSYN_AMOUNT, photosynAmount);
      }
    }
    // Adds rate × seconds / 1000: an interval of 10000 ms is 10 seconds, so a calculator value of
    // 5 adds 0.05.
    int sec = (int) (this.getExecuteInterval() / 1000);
    photosynAmount += (photosynCalc != null && photosynCalc.getValue() != null)
            ? photosynCalc.getValue().doubleValue() * sec / 1000.0 : 0;
    this.getParams().put(P_PHOTOSYN_AMOUNT, photosynAmount);
    lastCalculatedTime = currentTime;
    super.doAction(executedTime, condition);
  }

  @Override
  public int getFunctionCode() {
    return 2;
  }

  @Override
  public Number getTemperature() {
    // Temperature, CO2 and radiation all come from the bound calculator; with no calculator each
    // getter returns null.
    return photosynCalc != null ? photosynCalc.getTemperature() : null;
  }

  public Number getCo2() {
    return photosynCalc != null ? photosynCalc.getCo2() : null;
  }

  public Number getRadiation() {
    return photosynCalc != null ? photosynCalc.getRadiation() : null;
  }

  public Double getOptimumTemp() {
    return optimumTemp;
  }

  public double getDaytimeTempMin() {
    return daytimeTempMin;
  }

  public double getSunriseHeatingSpeed() {
    return sunriseHeatingSpeed;
  }

  public double getHeatingStopRad() {
    return heatingStopRad;
  }

}
