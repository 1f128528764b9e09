/*
 * Simulates a greenhouse as a device with sensor and actuator data ports. Once started, a
 * single-thread scheduler runs execute every SenseInterval seconds. Each run first sets the
 * outdoor ports from time-of-day curves and random values. It then computes new indoor
 * temperature, humidity, CO2 and soil values from the previous step plus the actuator ports, and
 * schedules them to reach the ports changeDelayTime seconds later. All port values are saved to
 * the work-data store on every run and loaded back in onInit, so a restart resumes from the last
 * saved state.
 */
package jp.co.eldalio.pi.device.simulator;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.calculator.HouseEnergyCalculator;
import jp.co.eldalio.pi.calculator.PhotosynthesisCalculator;
import jp.co.eldalio.pi.core.SolarData;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.pi.device.DataPortImpl;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.uecs.core.util.HortCalculator;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * GreenHouseデバイスシミュレータ
 *
 */
public class GreenHouseSimulatorDevice extends AbstractDevice implements ILicensee {

	/** 気象の変化に対する反映までの測定遅延時間 */
	public static final String KEY_CHANGE_DELAY_TIME = "ChangeDelayTime";
	/** 屋外の日射最大値 (kW/m2) */
	public static final String KEY_W_RADIATION_MAX = "WRadiationMax";
	/** 屋外の気温最大値(摂氏) */
	public static final String KEY_W_AIR_TEMP_MAX = "WAirTempMax";
	/** 屋外の気温最小値(摂氏) */
	public static final String KEY_W_AIR_TEMP_MIN = "WAirTempMin";
	/** 外気の湿度最大値(%) */
	public static final String KEY_W_AIR_HUMID_MAX = "WAirHumidMax";
	/** 外気の湿度最小値(%) */
	public static final String KEY_W_AIR_HUMID_MIN = "WAirHumidMin";
	/** 外気の風速最大値(m/s) */
	public static final String KEY_WIND_SPEED_MAX = "WindSpeedMax";
	/** 外気雨量 */
	public static final String KEY_RAINFALL = "WRainfall";
	/** 土壌温度 */
	public static final String KEY_SOIL_TEMP = "SoilTemp";
	/** 間口(m) */
	public static final String KEY_HOUSE_WIDTH = "HouseWidth";
	/** 奥行(m) */
	public static final String KEY_HOUSE_LENGTH = "HouseLength";
	/** 棟高(m) */
	public static final String KEY_HOUSE_HEIGHT = "HouseHeight";
	/** 暖房パワー */
	public static final String KEY_HEATER_POWER = "HeaterPower";
	/** 冷房パワー */
	public static final String KEY_COOLER_POWER = "CoolerPower";
	/** CO2発生パワー */
	public static final String KEY_CO2_POWER = "Co2GenPower";
	/** 温室透過率 */
	public static final String KEY_TRANSPARENT_RATE = "TransparentRate";
	/** 葉面積指数 */
	public static final String KEY_PLANT_LAI = "PlantLAI";

	/** 環境値の変化間隔 (s) */
	private static final int SIMULATE_INTERVAL = 10;
	/** 風速の変化間隔 (5分: 300秒) */
	private static final int WIND_SPEED_CHANGE_INTERVAL = 5 * 60;
	/** 風向の変化間隔 (15分: 900秒) */
	private static final int WIND_DIR_CHANGE_INTERVAL = 15 * 60;
	/** 最大想定気温 */
	private static final double IN_AIR_TEMP_MAX = 50.0;
	/** 最小想定気温*/
	private static final double IN_AIR_TEMP_MIN = -10.0;
	/** 最大想定CO2濃度 */
	private static final double IN_AIR_CO2_MAX = 3000d;
	/** 最小想定CO2濃度 */
	private static final double IN_AIR_CO2_MIN = 10d;
	/** 変化処理を行うスケジューラ */
	private ScheduledExecutorService executorService;
	/** 内気温 */
	private IDataPort inAirTempPort;
	/** 内湿度 */
	private IDataPort inAirHumidPort;
	/** 内CO2濃度 */
	private IDataPort inAirCO2Port;
	/** 屋外気温 */
	private IDataPort wAirTempPort;
	/** 屋外湿度 */
	private IDataPort wAirHumidPort;
	/** 日射量 */
	private IDataPort wRadiationPort;
	/** 土壌温度 */
	private IDataPort soilTempPort;
	/** 風速 */
	private IDataPort windSpeedPort;
	/** 風向 */
	private IDataPort windDirPort;
	/** 降雨量 */
	private IDataPort rainfallPort;

	//--- openControl ---
	/** 肩換気東開 */
	private IDataPort rfWinEPort;
	/** 肩換気西開 */
	private IDataPort rfWinWPort;
	/** 側窓東開 */
	private IDataPort sdWinEPort;
	/** 側窓西開 */
	private IDataPort sdWinWPort;
	/** 内部遮光開閉 */
	private IDataPort lsCrtnPort;
	/** 保温開閉 */
	private IDataPort thCrtnPort;

	//--- acoDrive ---
	/** 換気扇開閉 */
	private IDataPort venFanPort;
	/** 換気扇速度 */
	private IDataPort venSpeedPort;
	/** 換気シャッター */
	private IDataPort venShutterPort;

	//--- 機器 ---
	/** 暖房機 */
	private IDataPort airHeatBurnPort;
	/** CO2発生機 */
	private IDataPort co2BurnPort;

	private double houseWidth = 10;
	private double houseLength = 25;
	private double houseHeight = 5;
	private double airTempMax;
	private double airTempMin;
	private double airHumidMax;
	private double airHumidMin;
	/**
	 * Outdoor CO2 level in ppm that the fan and openings pull the indoor CO2 toward in
	 * getInAirCO2.
	 */
	private double airCO2 = 400;
	/**
	 * Peak outdoor radiation in kW/m2; onInit overwrites it from config, and getWRadiation scales
	 * its daily curve by it.
	 */
	private double radiation = 1;
	private double soilTemp = 10;
	private double windSpeedMax = 12;
	private double windSpeed = 0;
	/**
	 * Current wind direction in degrees; it only changes in getWindDir360.
	 */
	private int windDir360 = 90;
	private int rainfall = 0;
	private double lai = 2.5;
	/** 気象の変化が反映されるまでの遅延時間 */
	private int changeDelayTime = 0;

	private PhotosynthesisCalculator photosynCalculator;
	private HouseEnergyCalculator energyCalculator;

	/**
	 * Countdowns in seconds until the next wind speed or direction change; each call subtracts
	 * SIMULATE_INTERVAL whatever SenseInterval is set to.
	 */
	private int windSpeedCounter;
	private int windDirCounter;
	/**
	 * Latest computed indoor values, which may not yet be on the ports; the next step builds on
	 * these, so changes accumulate even while the ports lag behind.
	 */
	private EnvValues envValues;

	/**
	 * Snapshot of the four indoor values computed in one step, handed to a delayed write.
	 */
	private static class EnvValues {
		double inAirTemp;
		double inAirHumid;
		double inAirCo2;
		double soilTemp;
	}

	/**
	 * Runs on the same scheduler after the delay and copies one snapshot onto the indoor ports;
	 * snapshots are applied in the order they were scheduled when the delays are equal.
	 */
	private class HouseEnvChangerTask implements Runnable {
		EnvValues envValue;

		HouseEnvChangerTask(EnvValues envValue) {
			this.envValue = envValue;
		}

		@Override
		public void run() {
			inAirTempPort.setValue(envValue.inAirTemp);
			inAirHumidPort.setValue(envValue.inAirHumid);
			inAirCO2Port.setValue(envValue.inAirCo2);
			soilTempPort.setValue(envValue.soilTemp);
		}
	}

	/**
	 * Seeds config defaults here; onInit reads them back, so config changes made between
	 * construction and init take effect.
	 */
	public GreenHouseSimulatorDevice(Long id) {
		super(id);
		MapParams conf = getConfig();
		conf.setDouble(KEY_W_AIR_TEMP_MAX, 25);
		conf.setDouble(KEY_W_AIR_TEMP_MIN, 15);
		conf.setDouble(KEY_W_AIR_HUMID_MAX, 75);
		conf.setDouble(KEY_W_AIR_HUMID_MIN, 60);
		conf.setDouble(KEY_W_RADIATION_MAX, 1.0);
		conf.setDouble(KEY_SOIL_TEMP, 10);
		conf.setDouble(KEY_WIND_SPEED_MAX, 10);
		conf.setInt(KEY_RAINFALL, 0);
		conf.setInt("SenseInterval", SIMULATE_INTERVAL);
		conf.setInt(KEY_CHANGE_DELAY_TIME, 30);
	}

	@Override
	public int getFunctionCode() {
		return 128;
	}

	@Override
	protected void onInit() throws Exception {
		MapParams conf = getConfig();

		airTempMax = conf.getDouble(KEY_W_AIR_TEMP_MAX);
		airTempMin = conf.getDouble(KEY_W_AIR_TEMP_MIN);
		airHumidMax = conf.getDouble(KEY_W_AIR_HUMID_MAX);
		airHumidMin = conf.getDouble(KEY_W_AIR_HUMID_MIN);
		radiation = conf.getDouble(KEY_W_RADIATION_MAX);
		soilTemp = conf.getDouble(KEY_SOIL_TEMP);
		windSpeedMax = conf.getDouble(KEY_WIND_SPEED_MAX);
		rainfall = conf.getInt(KEY_RAINFALL);
		// Defaults to 0 when the key is missing, so indoor values would then show up on the next
		// scheduler turn.
		changeDelayTime = conf.getInt(KEY_CHANGE_DELAY_TIME,0);

		// Each addDataPort call resets the port to the given default; the restore loop below then
		// replaces it with the saved value if one exists.
		inAirTempPort = addDataPort("InAirTemp", 16388, "C", 15);
		inAirHumidPort = addDataPort("InAirHumid", 16388, "%", 50);
		inAirCO2Port = addDataPort("InAirCO2", 16388, "ppm", 400);

		wAirTempPort = addDataPort("WAirTemp", 16388, "C", 15);
		wAirHumidPort = addDataPort("WAirHumid", 16388, "%", 50);
		wRadiationPort = addDataPort("WRadiation", 16388, "kW/m2", 0.0);

		soilTempPort = addDataPort("SoilTemp", 16388, "C", 15);
		windSpeedPort = addDataPort("WindSpeed", 16388, "m/s", 0.0);
		windDirPort = addDataPort("WindDir", 16400, "°", 0);
		rainfallPort = addDataPort("WRainfall", 16385, "", rainfall);

		rfWinEPort = addDataPort("VenRfWinE", 32770, "%", 100);
		rfWinWPort = addDataPort("VenRfWinW", 32770, "%", 100);
		sdWinEPort = addDataPort("VenSdWinE", 32770, "%", 100);
		sdWinWPort = addDataPort("VenSdWinW", 32770, "%", 100);
		lsCrtnPort = addDataPort("LsCrtn", 32770, "%", 100);
		thCrtnPort = addDataPort("ThCrtn", 32770, "%", 100);
		venSpeedPort = addDataPort("VenSpeed", 32770, "%", 0);
		venFanPort = addDataPort("VenFan", 32769, "", 0);
		venShutterPort = addDataPort("VenShutter", 32769, "", 0);

		airHeatBurnPort = addDataPort("AirHeatBurn", 32769, "", 0);
		co2BurnPort = addDataPort("CO2Burn", 32769, "", 0);

		photosynCalculator = new PhotosynthesisCalculator(0l);
		energyCalculator = new HouseEnergyCalculator(0l);
		// Direction holds its start value of 90 for the first 15 minutes, while the zero speed
		// counter makes the first execute pick a random speed at once.
		windDirCounter = WIND_DIR_CHANGE_INTERVAL;
		windSpeedCounter = 0;

		//--- 状態の復旧 ---
		for (IDataPort port : getDataPorts()) {
			// A port with no saved entry keeps the default set just above.
			Number val = loadDbValue(port.getPortId());
			if (val != null) {
				port.setValue(val);
			}
		}
		// Seeded after the restore so the first step continues from the saved indoor values rather
		// than the defaults.
		envValues = new EnvValues();
		envValues.inAirTemp = inAirTempPort.getValue().doubleValue();
		envValues.inAirHumid = inAirHumidPort.getValue().doubleValue();
		envValues.inAirCo2 = inAirCO2Port.getValue().doubleValue();
		envValues.soilTemp = soilTempPort.getValue().doubleValue();
	}

	private Number loadDbValue(String key) throws SQLException {
		// The key is "D" plus the device id, a dot and the port id; it must match the format used
		// in saveDbValue or restores find nothing.
		WorkDataEntity wd = WorkDao.getWorkData("D" + getId().toString() + "." + key);
		if (wd != null) {
			return wd.getValue();
		}
		return null;
	}

	/** データ保存 */
	private void saveDbValue(String key, Number value) throws SQLException {
		WorkDao.saveWorkData("D" + getId() + "." + key, System.currentTimeMillis(), value);
	}

	@Override
	protected void onStart() throws Exception {
		// Creates the scheduler only if none exists, so repeated starts don't schedule execute
		// twice; the first run has zero initial delay.
		if (executorService == null) {
			executorService = Executors.newSingleThreadScheduledExecutor();
			executorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						execute();
					} catch (Exception ex) {
						// The exception is caught here because a scheduleAtFixedRate task that
						// throws is never run again.
						notifyException(ex);
					}
				}
			}, 0, getConfig().getInt("SenseInterval"), TimeUnit.SECONDS);
		}
	}

	@Override
	protected void onStop() throws Exception {
		if (executorService != null) {
			// Setting the field to null lets a later onStart create a new scheduler; shutdown
			// stops further periodic runs.
			executorService.shutdown();
			executorService = null;
		}
	}

	/**
	 * Reuses an existing port with the same id instead of adding a duplicate, but always
	 * overwrites its value with the default.
	 */
	private IDataPort addDataPort(String id, int portType, String unit, Number defaultVal) {
		IDataPort port = getPort(id);
		if (port == null) {
			port = new DataPortImpl(id, portType, unit);
			addPort(port);
		}
		port.setValue(defaultVal);
		return port;
	}

	/**
	 * Outdoor ports must be set before the indoor values are computed, because getInAirTemp,
	 * getInAirHumid and getInAirCO2 read the radiation and outdoor-temperature ports.
	 */
	private void execute() throws Exception {
		wRadiationPort.setValue(getWRadiation());
		wAirTempPort.setValue(getWAirTemp());
		wAirHumidPort.setValue(getWAirHumid());
		windSpeedPort.setValue(getWindSpeed());
		windDirPort.setValue(getWindDir360());
		rainfallPort.setValue(getWRainfall());

		EnvValues evals = new EnvValues();
		evals.inAirTemp = getInAirTemp();
		evals.inAirHumid = getInAirHumid();
		evals.inAirCo2 = getInAirCO2();
		evals.soilTemp = getSoilTemp();

		HouseEnvChangerTask changerTask = new HouseEnvChangerTask(evals);
		// The indoor ports update only after the delay, while envValues is replaced at once below.
		executorService.schedule(changerTask, changeDelayTime, TimeUnit.SECONDS);

		envValues = evals;

		// Indoor ports are saved with their currently visible, possibly delayed values, not the
		// values just computed.
		for (IDataPort port : getDataPorts()) {
			saveDbValue(port.getPortId(), port.getValue());
		}
	}

	private int getWRainfall() {
		return rainfall;
	}

	/**
	 * Between sunrise and sunset it uses (1 - cos(2πf))/2, where f is the fraction of daylight
	 * elapsed, which gives 0 at both ends and 1 at the midpoint. For example, f = 0.25 gives
	 * cos(π/2) = 0, so half of radiation. Outside daylight it returns 0.
	 */
	private double getWRadiation() {
		SolarData solarData = ((EldalioPiNode) getNode()).getSolarData();

		long riseTime = solarData.getRiseTime().getTime();
		long setTime = solarData.getSetTime().getTime();
		long currentTime = System.currentTimeMillis();
		double radian = 0;
		if (currentTime > riseTime && currentTime < setTime) {
			radian = Math.cos((double) (currentTime - riseTime) / (double) (setTime - riseTime) * Math.PI * 2.0);
			radian = (-1 * radian + 1) / 2;
		}

		return radian * radiation;
	}

	/**
	 * The day fraction f runs from local midnight to the next midnight via Calendar, so a day with
	 * a daylight-saving shift uses its true length. The -cos(2πf·23/24) curve bottoms out at
	 * midnight and peaks at f = 12/23, about 12:31. With max 25 and min 15, scale is 5, so
	 * midnight gives 15 and the peak gives 25. Up to 5% upward random noise is then added.
	 */
	private double getWAirTemp() {
		Calendar cal = Calendar.getInstance();
		long cur = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long st = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long ed = cal.getTimeInMillis();

		double timeRate = (double) (cur - st) / (double) (ed - st);
		double move = 23.0 / 24.0;
		double cosValue = -1 * Math.cos(timeRate * Math.PI * 2.0 * move);
		double scale = (airTempMax - airTempMin) / 2;
		double temp = scale * cosValue + scale + airTempMin;
		return temp + temp * 0.05 * Math.random();
	}
	/**
	 * Mirrors the temperature curve with +cos and a 22/24 factor, so humidity is at its maximum at
	 * midnight and its minimum at f = 12/22, about 13:05, plus up to 5% upward noise.
	 */
	private double getWAirHumid() {
		Calendar cal = Calendar.getInstance();
		long cur = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long st = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long ed = cal.getTimeInMillis();

		double timeRate = (double) (cur - st) / (double) (ed - st);
		double move = 22.0 / 24.0;
		double cosValue = Math.cos(timeRate * Math.PI * 2.0 * move);
		double scale = (airHumidMax - airHumidMin) / 2;
		double humi = scale * cosValue + scale + airHumidMin;
		return humi + humi * 0.05 * Math.random();
	}

	/**
	 * Starts from the previous step's value, adds 0.1 while the heater port is on and 0.2 per
	 * kW/m2 of radiation, then moves toward the outdoor temperature. For example, at 20 inside and
	 * 15 outside, with the fan on, all four windows at 100 and speed 0: 20 - 0.01 - 0.1 - 4×0.1 =
	 * 19.49.
	 */
	private double getInAirTemp() {
		double temp = envValues != null ? envValues.inAirTemp : getWAirTemp();

		if (airHeatBurnPort.getValue().intValue() > 0) {
			temp += 0.1;
		}

		// 日射による温度上昇
		temp += wRadiationPort.getValue().doubleValue() * 0.2;

		if (temp > wAirTempPort.getValue().doubleValue()) {
			temp -= 0.01;
			// 外気温より高い場合、換気で下げる
			temp -= venFanPort.getValue().intValue() * 0.1;
			temp -= rfWinEPort.getValue().intValue() * 0.001;
			temp -= rfWinWPort.getValue().intValue() * 0.001;
			temp -= sdWinEPort.getValue().intValue() * 0.001;
			temp -= sdWinWPort.getValue().intValue() * 0.001;
			temp -= venSpeedPort.getValue().intValue() * 0.001;
		} else if (temp < wAirTempPort.getValue().doubleValue()) {
			temp += 0.01;
			// 外気温より低い場合、換気で上げる
			temp += venFanPort.getValue().intValue() * 0.1;
			temp += rfWinEPort.getValue().intValue() * 0.001;
			temp += rfWinWPort.getValue().intValue() * 0.001;
			temp += sdWinEPort.getValue().intValue() * 0.001;
			temp += sdWinWPort.getValue().intValue() * 0.001;
			temp += venSpeedPort.getValue().intValue() * 0.001;
		}
		if (temp > IN_AIR_TEMP_MAX) {
			temp = IN_AIR_TEMP_MAX;
		}
		if (temp < IN_AIR_TEMP_MIN) {
			temp = IN_AIR_TEMP_MIN;
		}

		// The result never falls below the configured outdoor minimum, even when the heater is off
		// and ventilation is high.
		return Math.max(temp, airTempMin);
	}

	/**
	 * Compares indoor absolute humidity, taken at the indoor port temperature, with outdoor
	 * absolute humidity, taken at airTempMin and the current outdoor curve. The sign of that
	 * difference decides whether ventilation dries or moistens the air.
	 */
	private double getInAirHumid() {
		double humid = envValues != null ? envValues.inAirHumid : getWAirHumid();

		// 内外の絶対湿度
		double inAH = HortCalculator.getAbsoluteHumidity(
				inAirTempPort.getValue().doubleValue(), humid);
		double outAH = HortCalculator.getAbsoluteHumidity(airTempMin,
				getWAirHumid());

		if (airHeatBurnPort.getValue().intValue() > 0) {
			humid -= 0.8;
		}

		// 換気扇
		if (venFanPort.getValue().intValue() > 0) {
			// The fan moves humidity 0.2 points per step toward the outside in absolute terms.
			humid += (inAH - outAH) >= 0 ? -0.2 : 0.2;
		}

		double degree = rfWinEPort.getValue().intValue(); // 各窓での開閉度
		degree += rfWinWPort.getValue().intValue();
		degree += sdWinEPort.getValue().intValue();
		degree += sdWinWPort.getValue().intValue();
		degree += venSpeedPort.getValue().intValue();

		if (degree > 0) {
			// 外気との気温差
			double iwDiff = inAirTempPort.getValue().doubleValue() - wAirTempPort.getValue().doubleValue();
			// When the inside is warmer, the drying rate grows with the gap. For example, 2°C
			// gives rate 20, and with openings summing to 400 the change is -0.005×400×20/100 =
			// -0.4.
			double rate = 1; // シミュレーション中の係数
			if (iwDiff > 0) {
				rate = iwDiff * 10;
			}
			humid += (inAH - outAH) >= 0 ? -0.005 * degree * rate / 100
					: 0.001 * degree / 100;
		}

		// 蒸散量
		double tr = photosynCalculator.getTranspiration(
				inAirTempPort.getValue().doubleValue(), humid,
				inAirCO2Port.getValue().doubleValue(),
				wRadiationPort.getValue().doubleValue() * 1000d * 0.5);
		// WARNING 0.5は仮の係数
		if (tr > 0) {
			humid += tr * 0.01;
		}

		// Humidity is kept within 10 to 100 percent.
		if (humid < 10) {
			humid = 10;
		}
		if (humid > 100) {
			humid = 100;
		}

		return humid;
	}

	/**
	 * Starts from the previous step's CO2 and adds 10 ppm per step while the generator port is on.
	 */
	private double getInAirCO2() {
		double co2 = envValues != null ? envValues.inAirCo2 : inAirCO2Port.getValue().doubleValue();

		if (co2BurnPort.getValue().intValue() > 0) {
			co2 += 10;
		}

		// 換気扇
		if (venFanPort.getValue().intValue() > 0) {
			// The fan moves CO2 5 ppm per step toward airCO2.
			co2 += (co2 - airCO2) > 0 ? -5 : 5;
		}

		double vent = 10; // 各窓での開閉度
		// The summed openings relax CO2 toward airCO2 by vent/5000 of the gap. For example, four
		// windows at 100 and speed 0 give 400/5000, or 8% per step. Net photosynthesis, times 2.5,
		// is then subtracted.
		vent = rfWinEPort.getValue().intValue();
		vent += rfWinWPort.getValue().intValue();
		vent += sdWinEPort.getValue().intValue();
		vent += sdWinWPort.getValue().intValue();
		vent += venSpeedPort.getValue().intValue();

		// 自然吸排による二酸化炭素の変化
		co2 += (airCO2 - co2) * vent / 5000;

		// 光合成による二酸化炭素の消費
		double ps = photosynCalculator.getNetPhotosynthesis(
				inAirTempPort.getValue().doubleValue(), co2,
				wRadiationPort.getValue().doubleValue() * 1000d * 0.5);
		// WARNING 0.5は仮の係数
		co2 -= ps * 2.5;

		// CO2 is kept between 10 and 3000 ppm.
		if (co2 > IN_AIR_CO2_MAX) {
			co2 = IN_AIR_CO2_MAX;
		}
		if (co2 < IN_AIR_CO2_MIN) {
			co2 = IN_AIR_CO2_MIN;
		}

		return co2;
	}
	/**
	 * Adds 0 to 5% upward noise to the configured value each step, without memory of the previous
	 * step.
	 */
	private double getSoilTemp() {
		// 設定値から最大5%の範囲で変動
		return soilTemp + soilTemp * 0.05 * Math.random();
	}
	/**
	 * Picks a new uniform random speed in [0, windSpeedMax) every 300 seconds and holds it between
	 * picks, which is every 30 calls at 10 seconds each.
	 */
	private double getWindSpeed() {
		windSpeedCounter -= SIMULATE_INTERVAL;
		if (windSpeedCounter <= 0) {
			windSpeed = windSpeedMax * Math.random();
			windSpeedCounter = WIND_SPEED_CHANGE_INTERVAL;
		}
		return windSpeed;
	}

	/**
	 * Every 900 seconds the direction steps forward and wraps to 0 once it passes 360.
	 */
	private int getWindDir360() {
		windDirCounter -= SIMULATE_INTERVAL;
		if (windDirCounter <= 0) {
			// Adding 22.5f to an int and narrowing back truncates, so each step adds 22. For
			// example, 90 becomes 112, then 134.
			windDir360 += 45.0f / 2.0f;
			if (windDir360 > 360) windDir360 = 0;
			windDirCounter = WIND_DIR_CHANGE_INTERVAL;
		}
		return windDir360;
	}
}
