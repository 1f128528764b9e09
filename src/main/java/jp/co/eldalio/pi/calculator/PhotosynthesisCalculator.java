/*
 * Estimates leaf-level photosynthesis figures for a greenhouse from temperature, humidity, CO2 and
 * radiation sensor components, and returns the one output chosen by the configured CalcType. The
 * constructor writes default settings into the config, and onInit copies them into fields. onStart
 * resolves the sensor and curtain components by id through the runtime node. calculate then reads
 * the current sensor values, turns radiation into PAR reduced by house and curtain transmission,
 * and feeds it to the model methods. Those model methods depend only on their arguments and the
 * ps/pr/dr fields, so main can call them without starting the component.
 */
package jp.co.eldalio.pi.calculator;

import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.HortCalculator;
import jp.co.eldalio.uecs.core.util.MapParams;

public class PhotosynthesisCalculator extends CalculatorComponent implements ILicensee {
    public static final String KEY_CALC_TYPE = "CalcType";
    public static final String KEY_TEMP_SENSOR_ID = "TempSensorId";
    public static final String KEY_HUMID_SENSOR_ID = "HumidSensorId";
    public static final String KEY_CO2_SENSOR_ID = "Co2SensorId";
    public static final String KEY_RAD_SENSOR_ID = "RadSensorId";
    public static final String KEY_HOUSE_TF = "HouseTF";
    public static final String KEY_CRTN_ID_1 = "CrtnId1";
    public static final String KEY_CRTN_ID_2 = "CrtnId2";
    public static final String KEY_CRTN_LTF_1 = "CrtnLTF1";
    public static final String KEY_CRTN_LTF_2 = "CrtnLTF2";
    public static final String KEY_CRTN_CLOSE = "CrtnClose";
    public static final String KEY_PS_OPTIMUM_TEMP = "PsOptimumTemp";
    public static final String KEY_PS_DARK_RESP_20C = "PsDarkResp20C";

    /**
     * Share of radiation treated as PAR, both in calculate and in main.
     */
    public static final double RAD_PAR_RATIO = 0.5;

    /**
     * Selects which quantity calculate returns; onInit parses it by name from the CalcType config
     * string.
     */
    private enum CalcType {
        NetPhotosynthesis,
        Photosynthesis,
        Photorespiration,
        DarkRespiration,
        Transpiration,
    }

    /**
     * Of these model parameters, only psTm and dr20 are overwritten in onInit. psA shifts
     * temperatures in the gt curve, drQ10 is the factor per 10 °C, and psAp scales CO2 by pressure
     * relative to 1013.
     */
    private double psTm = 30.0;
    private double dr20 = 0.065;
    private double drQ10 = 2.0;
    private double psAp = 1013.0;

    private double psPmax = 2.0;

    /**
     * Endpoints of three piecewise-linear stomatal resistances: the wind position psWr against
     * psWrmax/psWrmin, PAR against psIprmax/psIprmin, and CO2 against psCrmax/psCrmin, each mapped
     * onto its paired resistance max/min.
     */
    private double psKc = 491.0;
    private double psKi = 150.0;
    private double psA = 5.0;
    private double psWr = 0.3;
    private double psWrmax = 0.0;
    private double psWrmin = 0.5;
    private double psRavmin = 20.0;
    private double psRavmax = 100.0;
    private double psIprmax = 20.0;
    private double psIprmin = 150.0;
    private double psRsvmax = 1200.0;
    private double psRsvmin = 100.0;
    private double psCrmax = 1500.0;
    private double psCrmin = 200.0;
    private double psRcvmax = 400.0;
    private double psRcvmin = 0.0;

    /**
     * The photorespiration rate equals prCoeffMax at prCo2Max ppm and prCoeffMin at prCo2Min ppm,
     * and is interpolated linearly between them.
     */
    private double prCo2Min = 1200.0;
    private double prCo2Max = 40.0;
    private double prCoeffMin = 0.0;
    private double prCoeffMax = 0.5;

    /**
     * These are resolved in onStart; any one left null makes calculate return null for the
     * calculation types that need it.
     */
    private SensorComponent tempSensor;
    private SensorComponent humidSensor;
    private SensorComponent co2Sensor;
    private SensorComponent radSensor;
    private IComponent curtain1;
    private IComponent curtain2;

    /**
     * houseTF always scales PAR. curtainTF1 and curtainTF2 hold 1 minus the configured CrtnLTF
     * values and apply only while the matching curtain value is at or below curtainCloseThreshold.
     */
    private double houseTF = 1.0;
    private double curtainTF1 = 1.0;
    private double curtainTF2 = 1.0;
    private int curtainCloseThreshold = 50;

    private CalcType calcType;

    /**
     * Seeds the config with display settings and model defaults; onInit reads these keys later, so
     * it uses whatever the config holds at that time.
     */
    public PhotosynthesisCalculator(Long id) {
        super(id);
        MapParams config = getConfig();
        // CCMの名称、単位、精度設定
        config.setString("CcmInfoName", "Photosyn");
        config.setString("CcmUnit", "mg m-2 s-1");
        config.setInt("CcmCast", 3);
        // CCM登録
        config.setString("Unit", "mg/m2/s");
        config.setDouble("Max", 1.0);
        config.setDouble("Min", -0.5);

        // 環境系パラメータ
        config.setDouble(KEY_HOUSE_TF, 0.85);
        config.setDouble(KEY_CRTN_LTF_1, 0.35);
        config.setDouble(KEY_CRTN_LTF_2, 0.35);
        config.setInt(KEY_CRTN_CLOSE, 50);

        // 植物系パラメータ
        config.setDouble(KEY_PS_OPTIMUM_TEMP, 30.0);
        config.setDouble(KEY_PS_DARK_RESP_20C, 0.065);

        // 計算系パラメータ
        config.setString(KEY_CALC_TYPE, CalcType.NetPhotosynthesis.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInit() throws Exception {
        super.onInit();
        MapParams conf = getConfig();

        // valueOf throws IllegalArgumentException for a name that is not a CalcType constant.
        // calcType must be set before calculate runs, because switching on a null enum throws
        // NullPointerException.
        calcType = CalcType.valueOf(conf.getString(KEY_CALC_TYPE));
        houseTF = conf.getDouble(KEY_HOUSE_TF);
        // The stored factor is 1 minus the configured CrtnLTF value, so the default 0.35 yields
        // 0.65.
        curtainTF1 = 1.0 - conf.getDouble(KEY_CRTN_LTF_1);
        curtainTF2 = 1.0 - conf.getDouble(KEY_CRTN_LTF_2);
        curtainCloseThreshold = conf.getInt(KEY_CRTN_CLOSE, 50);
        // The second arguments are used only when the key is missing, and they differ from the
        // constructor defaults of 30.0 and 0.065.
        psTm = conf.getDouble(KEY_PS_OPTIMUM_TEMP, 20.0);
        dr20 = conf.getDouble(KEY_PS_DARK_RESP_20C, 0.06);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() throws Exception {
        MapParams conf = getConfig();
        // Each sensor is reset to null before lookup, so a removed id clears an earlier binding.
        // The cast throws ClassCastException if the id names a component that is not a
        // SensorComponent.
        tempSensor = null;
        Long tempId = conf.getLongObj(KEY_TEMP_SENSOR_ID);
        if (tempId != null) {
            tempSensor = (SensorComponent) SysRuntime.getNode().getComponent(tempId);
        }
        humidSensor = null;
        Long humidId = conf.getLongObj(KEY_HUMID_SENSOR_ID);
        if (humidId != null) {
            humidSensor = (SensorComponent) SysRuntime.getNode().getComponent(humidId);
        }

        co2Sensor = null;
        Long co2Id = conf.getLongObj(KEY_CO2_SENSOR_ID);
        if (co2Id != null) {
            co2Sensor = (SensorComponent) SysRuntime.getNode().getComponent(co2Id);
        }
        radSensor = null;
        Long radId = conf.getLongObj(KEY_RAD_SENSOR_ID);
        if (radId != null) {
            radSensor = (SensorComponent) SysRuntime.getNode().getComponent(radId);
        }
        Long crtnId1 = conf.getLongObj(KEY_CRTN_ID_1);
        if (crtnId1 != null) {
            curtain1 = SysRuntime.getNode().getComponent(crtnId1);
        }
        Long crtnId2 = conf.getLongObj(KEY_CRTN_ID_2);
        if (crtnId2 != null) {
            curtain2 = SysRuntime.getNode().getComponent(crtnId2);
        }

        // super.onStart runs only after all inputs have been resolved.
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Number calculate() throws Exception {
        Number temp = getTemperature();
        Number humid = getHumidity();
        Number co2 = getCo2();
        Number rad = getRadiation();
        double parW = 0.0;
        if (rad != null) {
            // Example: a radiation value of 0.5 with houseTF 0.85 gives 0.5 × 1000 × 0.85 × 0.5 =
            // 212.5. Without a radiation value, parW stays 0.
            parW = rad.doubleValue() * 1000.0 * houseTF * RAD_PAR_RATIO;
        }
        if (curtain1 != null) {
            if (curtain1.getValue() != null) {
                // A curtain value at or below the threshold counts as closed, and both curtains
                // can apply at once, e.g. 212.5 × 0.65 × 0.65 ≈ 89.8.
                if (curtain1.getValue().intValue() <= curtainCloseThreshold) {
                    parW = parW * curtainTF1;
                }
            }
        }
        if (curtain2 != null) {
            if (curtain2.getValue() != null) {
                if (curtain2.getValue().intValue() <= curtainCloseThreshold) {
                    parW = parW * curtainTF2;
                }
            }
        }

        // Every type except DarkRespiration needs temperature, CO2 and radiation values, and
        // Transpiration also needs humidity. If any required value is missing, null is returned
        // instead of a number.
        switch (calcType) {
            case NetPhotosynthesis:
                return (temp != null && co2 != null && rad != null) ?
                    getNetPhotosynthesis(temp.doubleValue(), co2.doubleValue(), parW) : null;
            case Photosynthesis:
                return (temp != null && co2 != null && rad != null) ?
                    getPhotosynthesis(temp.doubleValue(), co2.doubleValue(), parW) : null;
            case Photorespiration:
                return (temp != null && co2 != null && rad != null) ?
                    (getPhotosynthesis(temp.doubleValue(), co2.doubleValue(), parW)
                    * getPhotorespirationRate(co2.doubleValue())) : null;
            case DarkRespiration:
                return (temp != null) ? getDarkRespiration(temp.doubleValue()) : null;
            case Transpiration:
                return (temp != null && humid != null && co2 != null && rad != null) ?
                    getTranspiration(temp.doubleValue(), humid.doubleValue(), co2.doubleValue(), parW) : null;
            default:
                break;
        }
        return null;
    }

    @Override
    public int getFunctionCode() {
        return 2;
    }

    /**
     * 計算源の温度.
     * @return
     */
    public Number getTemperature() {
        return (tempSensor != null) ? tempSensor.getValue() : null;
    }

    /**
     * 計算源の湿度.
     * @return
     */
    public Number getHumidity() {
        return (humidSensor != null) ? humidSensor.getValue() : null;
    }

    /**
     * 計算源のCO2濃度.
     * @return
     */
    public Number getCo2() {
        return (co2Sensor != null) ? co2Sensor.getValue() : null;
    }

    /**
     * 計算源の日射量.
     * @return
     */
    public Number getRadiation() {
        return (radSensor != null) ? radSensor.getValue() : null;
    }

    /**
     * 温度・CO2濃度・PAR強度から葉面での純光合成速度を計算.<br>
     * @param tempC 気温（℃）
     * @param co2ppm CO2濃度（ppm）
     * @param parW 日射量（W/m2）
     * @return 純光合成速度（mg/m2/s）
     */
    public double getNetPhotosynthesis(double tempC, double co2ppm, double parW) {
        // Net = gross × (1 − photorespiration fraction) − dark respiration. At 400 ppm the
        // fraction is about 0.345, so that share of the gross rate is removed before dark
        // respiration is subtracted.
        double ps = getPhotosynthesis(tempC, co2ppm, parW);
        double pr = getPhotorespirationRate(co2ppm);
        double dr = getDarkRespiration(tempC);
        return ps - (ps * pr + dr);
    }

    /**
     * 葉面の蒸散量を計算.<br>
     * @param tempC 気温（℃）
     * @param humRH 気相湿度（%rh）
     * @param co2ppm CO2濃度（ppm）
     * @param parW 日射量（W/m2）
     * @return 蒸散量（g/m2/h）
     */
    public double getTranspiration(double tempC, double humRH, double co2ppm, double parW) {
        // Divides the value from HortCalculator.getHumidityDeficit by the summed wind, PAR and CO2
        // resistances, then scales by 1000. For example, at 400 ppm and PAR 85 the resistances sum
        // to 52 + 650 + 61.5 ≈ 763.5.
        double hd = HortCalculator.getHumidityDeficit(tempC, humRH);
        double rav = getResistanceWind();
        double rsv = getResistancePAR(parW);
        double rcv = getResistanceCO2(co2ppm);

        return hd / (rav + rsv + rcv) * 1000.0;
    }

    /**
     * 温度・CO2濃度・PAR強度から葉面での光合成速度（単位：mg/m2/s）を計算.<br>
     * @param tempC 気温（℃）
     * @param co2ppm CO2濃度（ppm）
     * @param parW 日射量（W/m2）
     * @return 光合成速度（mg/m2/s）
     */
    public double getPhotosynthesis(double tempC, double co2ppm, double parW) {
        // The light factor approaches 1 as PAR grows and is 0.5 at parW 150. At parW 0 the double
        // division yields Infinity, so gi becomes 0 and the method returns 0.
        double gi = 1.0 / (1 + psKi / parW); // PAR強度に対して
        // The temperature factor is exactly 1 when tempC equals psTm (with psA 5 and psTm 30 both
        // terms use 35^4). It reaches 0 when (tempC + psA)^2 equals 2(psTm + psA)^2, about 44.5
        // °C, and the max keeps negative values at 0.
        double gt = ((2.0 * Math.pow(tempC + psA, 2.0) * Math.pow(psTm + psA, 2.0) -
                     Math.pow(tempC + psA, 4.0)) / Math.pow(psTm + psA, 4.0));
        gt = Math.max(gt, 0.0);
        double pm = psPmax * gi * gt;

        double rav = getResistanceWind();
        double rsv = getResistancePAR(parW);
        double rcv = getResistanceCO2(co2ppm);
        // The combined resistance weights the wind term by 1.65 and the PAR and CO2 terms by 1.4.
        double rc = 1.65 * rav + 1.4 * (rsv + rcv);

        // Converts ppm to a mass concentration with the fixed factor, corrected by 273.15/(273.15
        // + tempC) and by psAp relative to 1013.
        double co2mg = co2ppm * 1.9642857142857144 * (273.15 / (273.15 + tempC)) * (psAp / 1013.0);

        // The result is the smaller root of rc·P² − px·P + co2mg·pm = 0, so the rate is bounded by
        // both CO2 supply and the light/temperature capacity pm. When pm is 0, the root is 0.
        double px = co2mg + psKc + rc * pm;
        return (px - Math.pow((Math.pow(px, 2.0) - 4.0 * co2mg * rc * pm), 0.5)) / (2.0 * rc);
    }

    /**
     * 風速による気孔抵抗を算出.<br>
     * @return 風速による気孔抵抗（/s/m）
     */
    public double getResistanceWind() {
        // Wind resistance is psRavmax at or below psWrmax, psRavmin at or above psWrmin, and
        // linear between them; with psWr 0.3 it is 0.3 × 80 / −0.5 + 100 = 52.
        double rav = psRavmin;
        if (psWr > psWrmax && psWr < psWrmin) {
            rav = (psWr - psWrmax) * (psRavmax - psRavmin) / (psWrmax - psWrmin) + psRavmax;
        } else if (psWr <= psWrmax) {
            rav = psRavmax;
        }
        return rav;
    }

    /**
     * 放射強度による気孔抵抗を算出.<br>
     * @param parW 日射強度（W/m2）
     * @return 放射強度による気孔抵抗（/s/m）
     */
    public double getResistancePAR(double parW) {
        // Resistance is 1200 at PAR ≤ 20, 100 at PAR ≥ 150, and linear between them; PAR 85 gives
        // −1100/130 × 65 + 1200 = 650.
        double rsv = psRsvmin;
        if (parW > psIprmax && parW < psIprmin) {
            rsv = ((psRsvmax - psRsvmin) / (psIprmax - psIprmin)) * (parW - psIprmax) + psRsvmax;
        } else if (parW <= psIprmax) {
            rsv = psRsvmax;
        }
        return rsv;
    }

    /**
     * CO2濃度による気孔抵抗を算出.<br>
     * @param co2ppm CO2濃度（ppm）
     * @return CO2濃度による気孔抵抗（/s/m）
     */
    public double getResistanceCO2(double co2ppm) {
        // Resistance is 0 at or below 200 ppm, 400 at or above 1500 ppm, and linear between them;
        // 400 ppm gives 400/1300 × −1100 + 400 ≈ 61.5.
        double rcv = psRcvmin;
        if (co2ppm < psCrmax && co2ppm > psCrmin) {
            rcv = ((psRcvmax - psRcvmin) / (psCrmax - psCrmin)) * (co2ppm - psCrmax) + psRcvmax;
        } else if (co2ppm >= psCrmax) {
            rcv = psRcvmax;
        }
        return rcv;
    }

    /**
     * 光呼吸率を算出.<br>
     * @param co2ppm CO2濃度（ppm）
     * @return 光呼吸率
     */
    public double getPhotorespirationRate(double co2ppm) {
        // A straight line through (40 ppm, 0.5) and (1200 ppm, 0) with no clamping. 400 ppm gives
        // 360 × 0.5 / −1160 + 0.5 ≈ 0.345; values go negative above 1200 ppm and exceed 0.5 below
        // 40 ppm.
        double prCoeff = (co2ppm - prCo2Max) * (prCoeffMax - prCoeffMin) / (prCo2Max - prCo2Min) + prCoeffMax;
        return prCoeff;
    }

    /**
     * 呼吸速度を算出.<br>
     * @param tempC 気温（℃）
     * @return 呼吸速度（mg/m2/s）
     */
    public double getDarkRespiration(double tempC) {
        // Q10 model: with drQ10 2 the rate doubles every 10 °C, so 30 °C gives 0.065 × 2 = 0.13.
        return dr20 * Math.pow(drQ10, (tempC - 20.0) / 10.0);
    }

    public static void main(String[] args) throws Exception {
        // onInit is never called here, so the model uses the fields' initial values, with psTm set
        // directly. The loop builds comma-separated series of net, gross, photorespiration and
        // dark respiration for 0 to 50 °C at 400 ppm and PAR 250.
        PhotosynthesisCalculator calc = new PhotosynthesisCalculator(0L);
        calc.psTm = 30.0;
        double co2ppm = 400.0;
        double radW = 500.0;
        double par = radW * RAD_PAR_RATIO;
        StringBuilder temp = new StringBuilder();
        StringBuilder net = new StringBuilder();
        StringBuilder ps = new StringBuilder();
        StringBuilder pr = new StringBuilder();
        StringBuilder dr = new StringBuilder();

        for (int tempC = 0; tempC <= 50 ; tempC++) {
            temp.append(tempC).append(',');
            net.append(calc.getNetPhotosynthesis(tempC, co2ppm, par)).append(',');
            double psRaw = calc.getPhotosynthesis(tempC, co2ppm, par);
            ps.append(psRaw).append(',');
            pr.append(psRaw * calc.getPhotorespirationRate(co2ppm)).append(',');
            dr.append(calc.getDarkRespiration(tempC)).append(',');
        }
    }
}
