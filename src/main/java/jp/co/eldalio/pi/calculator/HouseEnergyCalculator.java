/*
 * Turns greenhouse temperature and solar-radiation sensor readings into one heat quantity per
 * square metre of floor, and the configured calc type picks which of five formulas is used. The
 * constructor writes default settings into the config. onInit reads the settings into fields and
 * derives the floor and surface areas. onStart looks up the sensor and curtain components by their
 * configured IDs. calculate then reads current values, reduces radiation for house and curtain
 * transmittance, and divides the chosen formula's result by floorArea, so it relies on the fields
 * set by both earlier phases.
 */
package jp.co.eldalio.pi.calculator;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 熱量計算コンポーネント。温度・日射量から各種熱量を計算するコンポーネントです。<br>
 * 室温(I)、外気温(W)、下側境界温度(G)、日射量(R)のセンサー値を使用します。
 */
public class HouseEnergyCalculator extends CalculatorComponent {

    /** 熱量計算タイプ：HeaterLoad=暖房負荷、HeatTransfer=熱貫流損失、VentTransfer=隙間風損失、GroundTransfer=地熱損失、AbsorptionRadiation=吸収日射量 */
    public static final String KEY_CALC_TYPE = "CalcType";
    /** 温室幅 */
    public static final String KEY_HOUSE_WIDTH = "HouseWidth";
    /** 温室長 */
    public static final String KEY_HOUSE_LENGTH = "HouseLength";
    /** 温室高さ */
    public static final String KEY_HOUSE_HEIGHT = "HouseHeight";
    /** 熱貫流率 */
    public static final String KEY_HEAT_FLOW_THROUGH_RATE = "HeatFlowThroughRate";
    /** カーテン熱貫流減少率 */
    public static final String KEY_CURTAIN_HEAT_REDUCTION_RATE = "CurtainHeatReductionRate";
    /** 隙間換気熱伝達係数 */
    public static final String KEY_VENT_HEAT_TRANSFER_COEFF = "VentHeatTransferCoeff";
    /**
     * 温室内空気温度センサーID
     */
    public static final String KEY_IN_TEMP_SENSOR_ID = "InAirTempSensorId";
    /**
     * 屋外気温センサーID
     */
    public static final String KEY_W_TEMP_SENSOR_ID = "WAirTempSensorId";
    /**
     * 土壌温度センサーID
     */
    public static final String KEY_SOIL_TEMP_SENSOR_ID = "SoilTempSensorId";
    /**
     * 日射量センサーID
     */
    public static final String KEY_RAD_SENSOR_ID = "RadSensorId";
    /**
     * 温室光透過率
     */
    public static final String KEY_HOUSE_TF = "HouseTF";
    /**
     * カーテン１
     */
    public static final String KEY_CRTN_ID_1 = "CrtnId1";
    /**
     * カーテン２
     */
    public static final String KEY_CRTN_ID_2 = "CrtnId2";
    /**
     * カーテン１光透過率
     */
    public static final String KEY_CRTN_LTF_1 = "CrtnLTF1";
    /**
     * カーテン２光透過率
     */
    public static final String KEY_CRTN_LTF_2 = "CrtnLTF2";
    /**
     * カーテン閉動作閾値
     */
    public static final String KEY_CRTN_CLOSE = "CrtnClose";

    /** 熱量計算タイプ */
    private enum CalcType {
        HeaterLoad,         // 暖房負荷Qh
        HeatTransfer,       // 熱貫流失Qt
        VentTransfer,       // 隙間換気熱損失Qv
        GroundTransfer,     // 地中からの取得熱量Qs
        AbsorptionRadiation // 吸収日射量Qi
    }

    // 建物寸法
    /** 温室幅 */
    private double houseWidth;
    /** 温室長 */
    private double houseLength;
    /** 温室高さ */
    private double houseHeight;

    // 係数
    /** 熱貫流率 */
    private double heatFlowThroughRate;
    /** カーテン熱貫流減少率 */
    private double curtainHeatReductionRate;
    /** 隙間換気熱伝達係数 */
    private double ventHeatTransferCoeff;
    /** 地中熱伝達係数 */
    private double groundHeatTransferCoeff = 2;
    /** 風速補正係数 */
    private double windCorrectCoeff = 1;
    /** 吸収率 */
    private double radAbsorptance = 0.8;
    /**
     * 温室光透過率
     */
    private double houseTF = 1;
    /**
     * カーテン１光透過率
     */
    private double curtainTF1 = 1;
    /**
     * カーテン２光透過率
     */
    private double curtainTF2 = 1;

    // 床面積
    private double floorArea;

    // 表面積
    private double surfaceArea;

    // センサー
    /**
     * 室温センサー
     */
    private SensorComponent inAirTempSensor;

    /**
     * 外気温センサー
     */
    private SensorComponent wAirTempSensor;

    /**
     * 土壌温度センサー
     */
    private SensorComponent soilTempSensor;

    /**
     * 日射量センサー
     */
    private SensorComponent radSensor;

    /**
     * カーテン１
     */
    private IComponent curtain1;

    /**
     * カーテン２
     */
    private IComponent curtain2;

    /**
     * カーテン閉動作閾値
     */
    private int curtainCloseThreshold = 50;

    /**
     * 計算タイプ
     */
    private CalcType calcType;

    /**
     * コンストラクタ
     *
     * @param id コンポーネントID
     */
    public HouseEnergyCalculator(Long id) {
        super(id);

        MapParams config = getConfig();
        // onInit parses this string with CalcType.valueOf, so a configured value must match an
        // enum constant name exactly, or initialisation throws IllegalArgumentException.
        config.setString(KEY_CALC_TYPE, CalcType.HeaterLoad.toString());
        config.setString("CcmInfoName", "HouseEnergy");
        config.setString("CcmUnit", "kW m-2");
        config.setString("Unit", "kW/m2");
        config.setInt("CcmCast", 3);
        config.setDouble(KEY_HOUSE_WIDTH, 20);
        config.setDouble(KEY_HOUSE_LENGTH, 25);
        config.setDouble(KEY_HOUSE_HEIGHT, 4);
        config.setDouble("Max", 1000);
        config.setDouble("Min", -500);
        config.setDouble(KEY_HEAT_FLOW_THROUGH_RATE, 6.4);
        config.setDouble(KEY_CURTAIN_HEAT_REDUCTION_RATE, 0.4);
        config.setDouble(KEY_VENT_HEAT_TRANSFER_COEFF, 0.4);
        config.setDouble(KEY_HOUSE_TF, 0.85);
        // These are not used directly: onInit stores one minus each value, so with 0.35 a closed
        // curtain multiplies radiation by 0.65.
        config.setDouble(KEY_CRTN_LTF_1, 0.35);
        config.setDouble(KEY_CRTN_LTF_2, 0.35);
        // calculate treats a curtain as closed when its integer value is at or below this
        // threshold, e.g. 0 to 50 with the default.
        config.setInt(KEY_CRTN_CLOSE, 50);
    }

    @Override
    protected void onInit() throws Exception {
        super.onInit();

        MapParams config = getConfig();

        // Parsed once here; changing CalcType later has no effect until onInit runs again.
        calcType = CalcType.valueOf(config.getString(KEY_CALC_TYPE));

        // 建物寸法取得
        this.houseWidth = config.getDouble(KEY_HOUSE_WIDTH);
        // floorArea is width times length, and it is the divisor of every calculate result; the
        // defaults give 20 × 25 = 500 m², and a zero dimension makes that double division yield
        // Infinity or NaN.
        this.houseLength = config.getDouble(KEY_HOUSE_LENGTH);
        // Height only enters surfaceArea, which counts the floor area once plus two walls of width
        // × height and two of length × height; the defaults give 500 + 160 + 200 = 860 m².
        this.houseHeight = config.getDouble(KEY_HOUSE_HEIGHT);

        // 係数取得
        this.heatFlowThroughRate = config.getDouble(KEY_HEAT_FLOW_THROUGH_RATE);
        this.curtainHeatReductionRate = config.getDouble(KEY_CURTAIN_HEAT_REDUCTION_RATE);
        this.ventHeatTransferCoeff = config.getDouble(KEY_VENT_HEAT_TRANSFER_COEFF);

        // 床面積計算
        this.floorArea = this.houseWidth * this.houseLength;

        // 表面積計算
        this.surfaceArea = this.floorArea + 2 * this.houseWidth * this. houseHeight
                + 2 * this.houseLength * this. houseHeight;

        // houseTF is used as given, while the curtain factors below are stored as one minus the
        // configured value.
        houseTF = config.getDouble(KEY_HOUSE_TF);
        curtainTF1 = 1 - config.getDouble(KEY_CRTN_LTF_1);
        curtainTF2 = 1 - config.getDouble(KEY_CRTN_LTF_2);
        curtainCloseThreshold = config.getInt(KEY_CRTN_CLOSE);
    }

    /**
     * 処理開始
     *
     * 各センサーおよびカーテンのコンポーネントを取得する。<br>
     * 設定からIDが取得できない場合は無視する。
     *
     */
    @Override
    protected void onStart() throws Exception {
        MapParams conf = getConfig();

        inAirTempSensor = null;
        Long inTempId = conf.getLongObj(KEY_IN_TEMP_SENSOR_ID);
        if (inTempId != null) {
            // A configured component that is not a SensorComponent makes this cast throw
            // ClassCastException, which aborts onStart before super.onStart runs.
            inAirTempSensor = (SensorComponent)SysRuntime.getNode().getComponent(inTempId);
        }

        wAirTempSensor = null;
        Long wTempId = conf.getLongObj(KEY_W_TEMP_SENSOR_ID);
        if (wTempId != null) {
            wAirTempSensor = (SensorComponent)SysRuntime.getNode().getComponent(wTempId);
        }

        soilTempSensor = null;
        Long gTempId = conf.getLongObj(KEY_SOIL_TEMP_SENSOR_ID);
        if (gTempId != null) {
            soilTempSensor = (SensorComponent)SysRuntime.getNode().getComponent(gTempId);
        }

        radSensor = null;
        Long radId = conf.getLongObj(KEY_RAD_SENSOR_ID);
        if (radId != null) {
            radSensor = (SensorComponent)SysRuntime.getNode().getComponent(radId);
        }

        // Curtains are kept as plain IComponent because only getValue is read from them.
        Long crtnId1 = conf.getLongObj(KEY_CRTN_ID_1);
        if (crtnId1 != null) {
            curtain1 = SysRuntime.getNode().getComponent(crtnId1);
        }

        Long crtnId2 = conf.getLongObj(KEY_CRTN_ID_2);
        if (crtnId2 != null) {
            curtain2 = SysRuntime.getNode().getComponent(crtnId2);
        }

        super.onStart();
    }

    /**
     * 室温を取得
     *
     * @return 室温
     */
    public Number getInTemperature() {
        // These getters return null for an unconfigured sensor, and calculate treats null as a
        // missing input.
        return inAirTempSensor != null ? inAirTempSensor.getValue() : null;
    }

    /**
     * 外気温温度を取得
     *
     * @return 外気温温度
     */
    public Number getWTemperature() {
        return wAirTempSensor != null ? wAirTempSensor.getValue() : null;
    }

    /**
     * 下側境界温度を取得
     *
     * @return 下側境界温度
     */
    public Number getSoilTemperature() {
        return soilTempSensor != null ? soilTempSensor.getValue() : null;
    }

    /**
     * 外部日射量を取得
     *
     * @return 外部日射量
     */
    public Number getRadiation() {
        return radSensor != null ? radSensor.getValue() : null;
    }

    @Override
    protected Number calculate() throws Exception {
        // 温度・日射量取得
        Number inTemp = getInTemperature();
        Number wTemp = getWTemperature();
        Number gTemp = getSoilTemperature();
        Number rad = getRadiation();
        // Raw radiation is scaled by house transmittance, and a missing reading becomes 0; for
        // example, 600 × 0.85 gives 510.
        double radW = rad != null ? rad.doubleValue() * houseTF : 0;

        // カーテン状態に合わせて日射量を補正
        if (curtain1 != null &&
            curtain1.getValue() != null &&
            curtain1.getValue().intValue() <= curtainCloseThreshold) {

            // Each closed curtain multiplies radiation again; with both closed and default
            // settings, 510 × 0.65 × 0.65 gives 215.475. intValue truncates a fractional curtain
            // value before the comparison.
            radW *= curtainTF1;
        }

        if (curtain2 != null &&
            curtain2.getValue() != null &&
            curtain2.getValue().intValue() <= curtainCloseThreshold) {

            radW *= curtainTF2;
        }

        switch (calcType) {
            case HeaterLoad:           // 暖房負荷Qh
                // Every input must be present, and the raw rad is checked for null even though the
                // curtain-adjusted radW is what gets passed on.
                return inTemp == null || wTemp == null || gTemp == null || rad == null ?
                            null :
                            calcQh(
                                    inTemp.doubleValue(),
                                    wTemp.doubleValue(),
                                    gTemp.doubleValue(),
                                    radW
                            ) / floorArea;

            // Each single-term case needs only the inputs its formula uses, and returns null when
            // one of them is missing.
            case HeatTransfer:         // 熱貫流失Qt
                return inTemp == null || wTemp == null ?
                        null :
                        calcQt(inTemp.doubleValue(), wTemp.doubleValue()) / floorArea;

            case VentTransfer:         // 隙間換気熱損失Qv
                return inTemp == null || wTemp == null ?
                        null :
                        calcQv(inTemp.doubleValue(), wTemp.doubleValue()) / floorArea;

            case GroundTransfer:       // 地中からの取得熱量Qs
                return inTemp == null || gTemp == null ?
                        null :
                        calcQs(inTemp.doubleValue(), gTemp.doubleValue()) / floorArea;

            // Because calcQi also multiplies by floorArea, the area cancels here, so the result is
            // just -0.8 × radW, for example -408 for radW 510.
            case AbsorptionRadiation:  // 吸収日射量Qi
                return rad == null ?
                        null :
                        calcQi(radW) / floorArea;

            default:
                return null;
        }
    }

    /**
     * Qh計算
     *
     * @param inTemp 室温
     * @param wTemp 外気温
     * @param gTemp 下側境界温度
     * @param rad 日射量
     * @return 暖房負荷
     */
    public double calcQh(double inTemp, double wTemp, double gTemp, double rad) {
        // 熱貫流失Qt計算
        double qt = calcQt(inTemp, wTemp);
        // 隙間換気熱損失Qv
        double qv = calcQv(inTemp, wTemp);
        // 地中からの取得熱量Qs
        double qs = calcQs(inTemp, gTemp);
        // 吸収日射量Qi
        double qi = calcQi(rad);

        // 各熱量を合計する
        double qh = (qt + qv + qs) * windCorrectCoeff + qi;

        // The loss terms are scaled by windCorrectCoeff, which is fixed at 1, and Qi is negative,
        // so sunlight lowers the load. With inTemp 15, wTemp 5, gTemp 12, rad 0 and the defaults,
        // Qt 33024 + Qv 3440 + Qs 3000 gives 39464, which calculate divides by 500 to get 78.928.
        return qh;
    }

    /**
     * 熱貫流失Qt計算。外気温と室温の差を考慮したヒータの暖房発生負荷を算出する
     *
     * @param inTemp 室温
     * @param wTemp 外気温
     * @return 熱貫流失
     */
    public double calcQt(double inTemp, double wTemp) {
        // カーテン熱損失低減を加味した熱貫流損失Qtを算出する
        double qt = heatFlowThroughRate * (inTemp - wTemp) * (1 - curtainHeatReductionRate);
        // The curtain reduction rate is always applied, whatever the curtain position, and the
        // result is scaled by the whole envelope surfaceArea, not by the floor area.
        return qt * surfaceArea;
    }

    /**
     * 隙間換気熱損失Qv
     *
     * <p>ヒータが温めた空気が外部に逃げていく損失熱量を算出する。</p>
     *
     * @param inTemp 室温
     * @param wTemp 外気温
     * @return 隙間換気熱損失
     */
    public double calcQv(double inTemp, double wTemp) {
        double qv = ventHeatTransferCoeff * (inTemp - wTemp);
        // Like Qt, this scales by surfaceArea, so 10 degrees of difference at the defaults gives
        // 0.4 × 10 × 860 = 3440.
        return qv * surfaceArea;
    }

    /**
     * 地中からの取得熱量Qs
     *
     * <p>地中からの伝導熱による熱量を算出する。<br>
     * ここでは、下側境界条件として、土壌の温度を使用する。</p>
     *
     * @param inTemp 室温
     * @param gTemp 土壌温度
     * @return 地中からの取得熱量
     */
    public double calcQs(double inTemp, double gTemp) {
        double qs = groundHeatTransferCoeff * (inTemp - gTemp);
        // Only the floor exchanges heat with the soil, so this uses floorArea; the result is
        // positive when the room is warmer than the soil and negative when it is colder.
        return qs * floorArea;
    }

    /**
     * 吸収日射量Qi
     *
     * <p>外部日射量のうちハウスに吸収される熱量を算出する。</p>
     *
     * @param rad 日射量
     * @return 吸収日射量
     */
    public double calcQi(double rad) {
        // 吸収日射量Qi = -α * 日射量 * 床面積
        // α = 吸収日射熱取得率:0.8
        double qi = -1 * rad * radAbsorptance;
        // The sign is negated so that absorbed sunlight subtracts from the loss terms in calcQh.
        return qi * floorArea;
    }
}
