/*
 * Temperature sensor that turns a thermistor voltage into Celsius before the inherited convert
 * when ConversionType is THERMISTOR. onInit runs the parent setup and then reads the thermistor
 * parameters. convert applies the formula and passes the result on, and the THERMISTOR type makes
 * the parent skip its polynomial.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 温度センサー。
 * 
 *
 */
public class TemperatureSensor extends SensorComponent {
	
	public static final String CONV_TYPE_THERMISTOR	= "THERMISTOR";

	public static final String KEY_PULLUP_R		= "PullupR";
	public static final String KEY_STD_R		= "StdR";
	public static final String KEY_STD_TEMP		= "StdTemp";
	public static final String KEY_CONST_B		= "ConstB";
	public static final String KEY_POWER_V		= "PowerV";

	private String convType;
	private double pullupR;
	private double stdR;
	private double stdTemp;
	private double constB;
	private double powerV;
	
	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public TemperatureSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setString("Unit", "℃");
		config.setString("CcmUnit", "C");
		config.setInt("CcmCast", 1);
		config.setFloat(KEY_LIMIT_MIN, -273.15f);
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		MapParams config = getConfig();
		// The key is read again as a raw string, so convert can compare it with
		// CONV_TYPE_THERMISTOR; the parent has already parsed it into its enum.
		convType = config.getString(KEY_CONV_TYPE, ConversionType.POLYNOMIAL.name());
		pullupR = config.getDouble(KEY_PULLUP_R, 0);
		stdR = config.getDouble(KEY_STD_R, 0);
		stdTemp = config.getDouble(KEY_STD_TEMP, 0);
		constB = config.getDouble(KEY_CONST_B, 0);
		powerV = config.getDouble(KEY_POWER_V, 0);
	}
	
	@Override
	protected Number convert(Number value) {
		// An invalid parameter set, including unset parameters (which default to 0), makes
		// calcTemperature return null. The parent then returns null, so setValue publishes null
		// unless the rule is IGNORE.
		if (value != null && CONV_TYPE_THERMISTOR.equals(convType)) {
			double vth = value.doubleValue();
			value = calcTemperature(vth, pullupR, stdR, stdTemp, constB, powerV);
		}
		return super.convert(value);
	}
	
	/**
	 * サーミスタを使った温度変換。
	 * 
	 * @param vth サーミスタ電圧。
	 * @param r プルアップ抵抗値。Ω
	 * @param r0 基準サーミスタ抵抗値。Ω
	 * @param t0 基準サーミスタ温度。℃
	 * @param b B定数。K
	 * @param vp 電源電圧。V
 	 * @return サーミスタにより変換された温度。℃ 引数が不正な場合はnull。
 	 */
	private static Number calcTemperature(double vth, double r, double r0, double t0, double b, double vp) {
		// The divider gives rth, and the B equation then gives the temperature. For example, vth
		// 2.5, vp 5 and r 10000 give rth 10000; with r0 10000 and t0 25 the log is 0, so the
		// result is 25.
		if (vth > 0 && vp - vth > 0 && r > 0 && r0 > 0 && t0 > -273.15 && b > 0 && vp > 0) {
			double rth = r * vth / (vp - vth);
			double tth = 1 / (1 / b * Math.log(rth / r0) + 1 / (t0 * 1d + 273.15)) - 273.15;
			return tth;
		}
		return null;
	}
}
