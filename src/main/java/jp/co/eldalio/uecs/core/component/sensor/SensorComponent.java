/*
 * Base sensor component that converts raw readings, stores the result and publishes it through a
 * CcmService. onInit must run before setValue, since it parses the settings and creates and
 * registers the service. convert applies the polynomial, then a difference method, then the limit
 * rule, then an averaging method. When CcmSide is 'R', incoming CCM values take the same convert
 * path via InnerListener but are stored without being sent back.
 */
package jp.co.eldalio.uecs.core.component.sensor;

import java.util.LinkedList;
import java.util.List;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.ICcmServiceListener;
import jp.co.eldalio.uecs.core.component.AbstractComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * センサーコンポーネント。ADC値を変換し、CCMを自動発行する。
 * 
 * コンバートタイプ：
 * 変換処理の種類を設定する。下記のいずれか。デフォルトはPOLYNOMIAL。
 * ・POLYNOMIAL
 *   多項式で変換。Coeffと組み合わせる。
 * ・THERMISTOR
 *   サーミスタ値から温度を算出。Pullup、Std、B、Powerと組み合わせる。
 * 
 * Coeff3、Coeff2、Coeff1、Coeff0で3次多項式の係数を表します。Coeff3に40がセットされている場合は40x^3の意。定義されていないパラメータについてはCoeff1は1、他は0とみなします。
 * Coeff1にのみ1がセットされ、他は未設定の場合はxの一次式となることから実際にはADC値がそのまま換算されるだけとなります。
 * 
 * リミット超過処理：
 * 下記のいずれか。デフォルトはNONE。
 * ・NONE：超過しても何もしない。
 * ・ROUND：Maxを超えた場合はMax値を、Minを下回った場合はMin値で値を送信する。
 * ・IGNORE：範囲外の場合はCCMを出さない（無視する）。
 * ・NULL：未接続とみなしnullを送信する。
 * Max/Minのデフォルトは正負の無限大です。超過しても特にエラーは発生しません。
 * 
 * 検出方式：
 * 変換後の値を加工します。
 * ・DIF,DIF_SM,SMA,WMA,DIR
 * 参照先はそれぞれ微分(直前差)、微分(検出間隔内の差)、SMA(単純移動平均)、WMA(加重移動平均)、移動平均(DIR)となります。
 * DIR方式は風向センサーの値から単位時間の平均風向を算出します。使用する際は値範囲が16となります（風向センサー定義）。
 * 単位時間は"DetectionInterval"に秒単位でセットします。
 * defaultでは検出方式MOMENT=スルー出力（微分なし）と解釈されます。
 * 
 * 
 *
 */
public class SensorComponent extends AbstractComponent {

	/** コンバートタイプ。String。 */
	public static final String	KEY_CONV_TYPE	= "ConversionType";
	
	/** 係数0。double。 */
	public static final String	KEY_COEFF_0		= "Coeff0";
	
	/** 係数1。double。 */
	public static final String	KEY_COEFF_1		= "Coeff1";
	
	/** 係数2。double。 */
	public static final String	KEY_COEFF_2		= "Coeff2";
	
	/** 係数3。double。 */
	public static final String	KEY_COEFF_3		= "Coeff3";

	/** 下限値。 */
	public static final String	KEY_LIMIT_MIN	= "Min";
	
	/** 上限値。 */
	public static final String	KEY_LIMIT_MAX	= "Max";
	
	/** リミット超過処理設定。string。NONE, IGNORE, ROUND, NULL。 */
	public static final String	KEY_LIMIT_OVER_RULE	= "LimitOverRule";
	
	/** 検出タイプ。string。 */
	public static final String	KEY_DETECTION_METHOD	= "DetectionMethod";
	
	/** 検出間隔。秒単位。long。 */
	public static final String	KEY_DETECTION_INTERVAL	= "DetectionInterval";
	
	/**
	 * コンバートタイプ。
	 * 
	 *
	 */
	public static enum ConversionType {
		/** 多項式。係数0-3を使用し、計算する。xは変換前の値。 */
		POLYNOMIAL,
		/** サーミスタ。 */
		THERMISTOR
	}
	
	/**
	 * 検出タイプ。
	 * 
	 *
	 */
	public static enum DetectionMethod {
		/** そのまま。 */
		MOMENT,
		/** 単純移動平均(Simple Moving Average)。 */
		SMA,
		/** 加重移動平均(Weighted Moving Average)。 */
		WMA,
		/** 検出間隔内の差分。 */
		DIF_SM,
		/** 差分。 */
		DIF,
		/** 方向センサーの平均。 */
		DIR
	}
	
	/**
	 * リミット超過処理。
	 * 
	 *
	 */
	public static enum LimiOverRule {
		/** 超過解析を行わない。 */
		NONE,
		/** 範囲内に収める。 */
		ROUND,
		/** 超過した際に値を無視する。 */
		IGNORE,
		/** nullを送信。 */
		NULL
	}

	/** コンバートタイプ。 */
	private ConversionType conversionType;
	
	/** 係数3 */
	private double coeffA;
	
	/** 係数2 */
	private double coeffB;
	
	/** 係数1 */
	private double coeffC;
	
	/** 係数0 */
	private double coeffD;
	
	/** 下限値。 */
	private double limitMin = Double.NEGATIVE_INFINITY;
	
	/** 上限値。 */
	private double limitMax = Double.POSITIVE_INFINITY;
	
	/** リミット超過処理。 */
	private LimiOverRule limitOverRule;
	
	/** 検出間隔(ms)。 */
	private long detectInterval;
	
	/** キャッシュしたTS値。 */
	private List<TsValue> cashValues = new LinkedList<TsValue>();
	
	/** 直前のTS値。 */
	private TsValue preValue;
	
	/** 直前の差分。 */
	private double preDiff;
	
	/** キャッシュした方向値。 */
	private List<DirValue> dirValues = new LinkedList<DirValue>();
	
	/** 16方位の単位ベクトルx。 */
	private static final double[] X;
	
	/** 16方位の単位ベクトルy。 */
	private static final double[] Y;
	
	/** CCMサービス。 */
	private CcmService ccmService;

	/** 検出タイプ。 */
	private DetectionMethod detectMethod;
	
	static {
		// Cosines of i×22.5 degrees, since 22.5*2*i*π/360 is that angle in radians. Together with
		// Y, each direction index becomes a unit vector, so meanDir averages 15 and 1 to 0 rather
		// than 8.
		X = new double[] {
			Math.cos(22.5 * 2 * 0 * Math.PI / 360),
			Math.cos(22.5 * 2 * 1 * Math.PI / 360),
			Math.cos(22.5 * 2 * 2 * Math.PI / 360),
			
			Math.cos(22.5 * 2 * 3 * Math.PI / 360),
			Math.cos(22.5 * 2 * 4 * Math.PI / 360),
			Math.cos(22.5 * 2 * 5 * Math.PI / 360),
			Math.cos(22.5 * 2 * 6 * Math.PI / 360),
			Math.cos(22.5 * 2 * 7 * Math.PI / 360),
			
			Math.cos(22.5 * 2 * 8 * Math.PI / 360),
			Math.cos(22.5 * 2 * 9 * Math.PI / 360),
			Math.cos(22.5 * 2 * 10 * Math.PI / 360),
			Math.cos(22.5 * 2 * 11 * Math.PI / 360),
			
			Math.cos(22.5 * 2 * 12 * Math.PI / 360),
			Math.cos(22.5 * 2 * 13 * Math.PI / 360),
			Math.cos(22.5 * 2 * 14 * Math.PI / 360),
			Math.cos(22.5 * 2 * 15 * Math.PI / 360),
		};
		
		Y = new double[] {
			Math.sin(22.5 * 2 * 0 * Math.PI / 360),
			Math.sin(22.5 * 2 * 1 * Math.PI / 360),
			Math.sin(22.5 * 2 * 2 * Math.PI / 360),
			
			Math.sin(22.5 * 2 * 3 * Math.PI / 360),
			Math.sin(22.5 * 2 * 4 * Math.PI / 360),
			Math.sin(22.5 * 2 * 5 * Math.PI / 360),
			Math.sin(22.5 * 2 * 6 * Math.PI / 360),
			Math.sin(22.5 * 2 * 7 * Math.PI / 360),
			
			Math.sin(22.5 * 2 * 8 * Math.PI / 360),
			Math.sin(22.5 * 2 * 9 * Math.PI / 360),
			Math.sin(22.5 * 2 * 10 * Math.PI / 360),
			Math.sin(22.5 * 2 * 11 * Math.PI / 360),
			
			Math.sin(22.5 * 2 * 12 * Math.PI / 360),
			Math.sin(22.5 * 2 * 13 * Math.PI / 360),
			Math.sin(22.5 * 2 * 14 * Math.PI / 360),
			Math.sin(22.5 * 2 * 15 * Math.PI / 360),
		};
	}
	
	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public SensorComponent(Long id) {
		super(id);
		
		MapParams config = getConfig();

		// onInit attaches InnerListener only for side 'R', which is the default set here.
		config.setString("CcmSide", Character.toString('R'));
		config.setString(KEY_DETECTION_METHOD, DetectionMethod.MOMENT.name());
		config.setString("CcmLevel", CcmLevel.A_10S_0.toString());
		config.setString(KEY_LIMIT_OVER_RULE, LimiOverRule.NONE.name());
		config.setString(KEY_CONV_TYPE, ConversionType.POLYNOMIAL.name());
		
	}
	
	@Override
	protected void onInit() throws Exception {
		MapParams config = getConfig();
		
		// valueOf throws IllegalArgumentException on an unknown name, so a misspelled method, type
		// or rule makes onInit fail.
		detectMethod = DetectionMethod.valueOf(config.getString(KEY_DETECTION_METHOD,
				DetectionMethod.MOMENT.name()));
		// Seconds become milliseconds: DetectionInterval 10 gives 10000. With the default 0, DIF
		// refreshes its difference on every call.
		detectInterval = config.getLong(KEY_DETECTION_INTERVAL, 0) * 1000;
		
		conversionType = ConversionType.valueOf(config.getString(KEY_CONV_TYPE,
				ConversionType.POLYNOMIAL.name()));
		coeffA = config.getDouble(KEY_COEFF_3, 0);
		coeffB = config.getDouble(KEY_COEFF_2, 0);
		coeffC = config.getDouble(KEY_COEFF_1, 1);
		coeffD = config.getDouble(KEY_COEFF_0, 0);
		
		// These keys are read after the subclass constructors stored their presets, so a preset
		// such as Min 0 applies here. Missing keys leave the range unbounded.
		limitMin = config.getDouble(KEY_LIMIT_MIN, Double.NEGATIVE_INFINITY);
		limitMax = config.getDouble(KEY_LIMIT_MAX, Double.POSITIVE_INFINITY);
		limitOverRule = LimiOverRule.valueOf(config.getString(KEY_LIMIT_OVER_RULE,
				LimiOverRule.NONE.name()));
		
		String name = config.getString("ComponentName");
		
		String ccmInfoName = config.getString("CcmInfoName", "");
		String ccmNodeType = config.getString("CcmNodeType", "");
		String ccmLevel = config.getString("CcmLevel");

		String unit = config.getString("CcmUnit");
		char side = config.getString("CcmSide", "R").charAt(0);
		int ccmRoom = config.getInt("CcmRoom", 0);
		int ccmRegion = config.getInt("CcmRegion", 0);
		int ccmOrder = config.getInt("CcmOrder", 0);
		int ccmPriority = config.getInt("CcmPriority", 0);
		int ccmCast = config.getInt("CcmCast", 0);

		//NodeTypeがあれば結合
		String ccmId = ccmInfoName;
		// The CCM type is the info name plus the node type after a dot, when one is set. For
		// example, Abc with x gives Abc.x, and Abc with an empty node type gives just Abc.
		if (ccmNodeType != null && ccmNodeType.length() > 0) {
			ccmId = ccmId + "." + ccmNodeType;
		}
		
		Ccm ccm = new Ccm();
		ccm.setSide(side);
		ccm.setType(new CcmID(ccmId));
		ccm.setUnit(unit);
		ccm.setCast(ccmCast);
		ccm.setRoom(ccmRoom);
		ccm.setRegion(ccmRegion);
		ccm.setOrder(ccmOrder);
		ccm.setPriority(ccmPriority);
		ccm.setLevel(new CcmLevel(ccmLevel));
		
		ccmService = new CcmService(ccm);

		ccmService.setName(name);
		// Without this listener, incoming CCM values never reach convert through this class.
		if (side == 'R') {
			ccmService.addListener(new InnerListener());
		}
		
		getNode().addCcmService(ccmService);
	}
	
	@Override
	protected void onStart() throws Exception {
		ccmService.updateValue(getValue());
	}
	
	@Override
	protected void onStop() throws Exception {
		// ccmService is null if onInit never created it. Otherwise the service is disabled before
		// it is removed from the node.
		if (ccmService != null) {
			ccmService.setEnable(false);
			getNode().removeCcmService(ccmService);
		}
	}
	
	/**
	 * コンバートタイプを取得する。
	 * 
	 * @return コンバートタイプ。
	 */
	protected ConversionType getConversionType() {
		return conversionType;
	}
	
	@Override
	public synchronized void setValue(Number value) {
		// onInit must have run first: convert reads the parsed settings, and the service used
		// below is created there.
		Number convVal = convert(value);
		
		//変換後nullでIGNOREの場合、処理しない
		if (value != null && convVal == null
				&& limitOverRule == LimiOverRule.IGNORE) {
			// An out-of-range reading under IGNORE is dropped here, leaving the stored and
			// published value as it was. A null input is never dropped and goes out as null.
			return;
		}
		
		super.setValue(convVal);
		getCcmService().updateValue(convVal);
	}
	
	/**
	 * CcmServiceを取得する。
	 * 
	 * @return CcmService。
	 */
	public CcmService getCcmService() {
		return ccmService;
	}
	
	/**
	 * 値を変換する。実装側でオーバーライドする。
	 * @param value 変換前の値。
	 * @return 変換後の値。範囲外などの場合はnull。
	 */
	protected Number convert(Number value) {
		if (value == null) {
			return null;
		}
		
		double dvalue = value.doubleValue();
		// THERMISTOR skips the polynomial and leaves the conversion to a subclass such as
		// TemperatureSensor. Example: Coeff1 0.1, Coeff0 -40 and x 600 give 20.
		if (conversionType == ConversionType.POLYNOMIAL) {
			//3次まで実装
			dvalue = coeffA * dvalue * dvalue * dvalue
					+ coeffB * dvalue * dvalue
					+ coeffC * dvalue
					+ coeffD;
		}
		
		// Differences are taken before the limit check, so Min and Max bound the difference, not
		// the raw reading.
		if (detectMethod == DetectionMethod.DIF) {
			dvalue = diff(dvalue);
		} else if (detectMethod == DetectionMethod.DIF_SM) {
			dvalue = diffSM(dvalue);
			// NaN means no window is long enough yet. Returning null lets setValue drop it under
			// IGNORE or publish null otherwise.
			if (Double.isNaN(dvalue)) {
				return null;
			}
		}
		
		// limitOverRule is null only before onInit. Under NONE, an out-of-range value falls
		// through the switch unchanged.
		if (limitOverRule != null) {
			if (dvalue > limitMax || dvalue < limitMin) {
				switch (limitOverRule) {
				case IGNORE:
				case NULL:
					return null;
				case ROUND:
					// Example with Min 0 and Max 100: 104 becomes 100 and -3 becomes 0.
					if (dvalue > limitMax) {
						dvalue = limitMax;
					} else if (dvalue < limitMin) {
						dvalue = limitMin;
					}
				}
			}
		}
		
		// Samples rejected by IGNORE or NULL have already returned, so they never enter the
		// averaging caches. ROUND samples enter at their clamped value.
		if (detectMethod == DetectionMethod.SMA
				|| detectMethod == DetectionMethod.WMA) {
			dvalue = mean(dvalue);
		} else if (detectMethod == DetectionMethod.DIR) {
			// The value is truncated to a direction index. meanDir ignores indexes outside 0 to 15
			// but still averages the ones already cached.
			dvalue = meanDir((int) dvalue);
		}
		
		return dvalue;
	}
	
	/**
	 * 直前値との差分（プラスマイナスあり）を取得する。
	 * 
	 * @param newValue 新しい値。
	 * @return 直前値との差分。
	 */
	private double diff(double newValue) {
		TsValue curVal = new TsValue();
		curVal.time = System.currentTimeMillis();
		curVal.value = newValue;
		
		// The first sample only becomes the baseline, so DIF reports 0 once.
		if (preValue == null) {
			preValue = curVal;
			return 0;
		}
		
		//インターバル間隔から、差分更新。
		//差分計算はこの間隔を満たさない場合は更新しない。
		if (curVal.time - preValue.time >= detectInterval) {
			// The difference is refreshed only after detectInterval has passed since the baseline;
			// earlier calls return the last difference. Example with interval 10 s: baseline 5 at
			// 0 s, then 7 at 4 s returns 0, and 9 at 11 s returns 4.
			preDiff = curVal.value - preValue.value;
			//差分更新後、比較pre値を進める
			preValue = curVal;
		}
		
		return preDiff;
	}
	
	/**
	 * 検出間隔内の最古値との差分を取得する。
	 * 
	 * @param newValue 新しい値。
	 * @return 最古値との差分。算出できない場合はNaN。
	 */
	private double diffSM(double newValue) {
		//除外された値も差分計算に使う
		TsValue purge = updateCash(newValue);

		//最古値との差
		if (cashValues.size() > 0) {
			TsValue start = cashValues.get(0);
			TsValue end = cashValues.get(cashValues.size() - 1);
			// The window counts as full when it falls at most 500 ms short of the interval. With
			// interval 10 s, samples at 0 and 9.6 s qualify.
			if (end.time - start.time >= detectInterval - 500) {
				System.out.println("interval=" + (end.time - start.time));
				preDiff = end.value - start.value;
				return preDiff;
			} else if (purge != null) {
				// If the kept samples span too little time, the newest purged sample, which lies
				// just outside the interval, becomes the start.
				System.out.println("interval=" + (end.time - purge.time));
				preDiff = end.value - purge.value;
				return preDiff;
			}
		}
		
		// Reached when the span is short and nothing was purged, as with the first samples.
		return Double.NaN;
	}
	
	/**
	 * 移動平均を取得する。
	 * 
	 * @param newValue 新しい値。
	 * @return 移動平均。
	 */
	private double mean(double newValue) {
		// The new sample is added before averaging. With a non-negative interval, the cache is
		// therefore never empty when the divisions below run.
		updateCash(newValue);
		
		//SMA
		if (detectMethod == DetectionMethod.SMA) {
			newValue = 0;
			for (TsValue tv : cashValues) {
				newValue += tv.value;
			}
			newValue /= cashValues.size();
		//WMA
		} else if (detectMethod == DetectionMethod.WMA) {
			newValue = 0;
			int div = 0;
			int n = 0;
			for (TsValue tv : cashValues) {
				// Weights run 1, 2, 3 from oldest to newest. For example, 10, 20 and 30 give
				// (10+40+90)/6 ≈ 23.3, while SMA gives 20.
				newValue += tv.value * ++n;
				div += n;
			}
			newValue /= div;
		}
		return newValue;
	}
	
	/**
	 * キャッシュを更新する。
	 * 
	 * @param newValue 新しい値。
	 * @return 除外された値。
	 */
	private TsValue updateCash(double newValue) {
		TsValue curVal = new TsValue();
		curVal.time = System.currentTimeMillis();
		curVal.value = newValue;
		cashValues.add(curVal);
		
		//検出間隔より古い値を除外する
		TsValue purge = null;
		// The loop iterates over a copy because it removes entries from the list. The list is in
		// time order, so the loop stops at the first entry young enough to keep, and purge ends as
		// the newest removed entry.
		for (TsValue tv : cashValues.toArray(new TsValue[0])) {
			if (tv.time < curVal.time - detectInterval) {
				cashValues.remove(tv);
				purge = tv;
			} else {
				break;
			}
		}
		return purge;
	}
	
	/**
	 * 方向の移動平均を取得する。
	 * 
	 * @param dir 方向値。
	 * @return 平均。
	 */
	private int meanDir(int dir) {
		long currentTime = System.currentTimeMillis();
		
		if (dir >= 0 && dir < 16) {
			DirValue dirVal = new DirValue();
			dirVal.time = currentTime;
			dirVal.x = X[dir];
			dirVal.y = Y[dir];
			dirValues.add(dirVal);
		}
		
		double dirAve = 0;
		int count = 0;
		double xtotal = 0;
		double ytotal = 0;
		for (DirValue dirValue : dirValues.toArray(new DirValue[0])) {
			// Entries at least detectInterval old are removed while summing, so only recent
			// directions count.
			if (currentTime - dirValue.time < detectInterval) {
				xtotal += dirValue.x;
				ytotal += dirValue.y;
				count++;
			} else {
				dirValues.remove(dirValue);
			}
		}
		
		if (count > 0) {
			// The mean vector's angle, expressed as a multiple of 22.5 degrees, rounds to an index
			// from -8 to 8.
			double rad = Math.atan2(ytotal / count, xtotal / count);
			dirAve = (int) Math.round(rad * 180 / Math.PI / 22.5);
			// Negative indexes wrap: -22.5 degrees gives -1, which becomes 15. The result is
			// therefore 0 to 15, or 0 when no entries remain.
			if (dirAve < 0) dirAve = 16 + dirAve;
		}
		
		return (int) (dirAve + 0.5);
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
 	 * @return サーミスタにより変換された温度。℃
 	 */
	private static double calcTemperature(double vth, double r, double r0, double t0, double b, double vp) {
		// With the pull-up r to vp, the divider gives rth = r·vth/(vp−vth), and the B equation
		// then yields Celsius. Invalid inputs throw IllegalArgumentException.
		if (vth > 0 && vp - vth > 0 && r > 0 && r0 > 0 && t0 > -273.15 && b > 0 && vp > 0) {
			double rth = r * vth / (vp - vth);
			double tth = 1 / (1 / b * Math.log(rth / r0) + 1 / (t0 * 1d + 273.15)) - 273.15;
			return tth;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * 方向値用。
	 * 
	 * 
	 */
	private static class DirValue {
		/** x座標。 */
		public double x;
		/** y座標。 */
		public double y;
		/** 時刻。 */
		public long time;
	}
	
	/**
	 * タイムスタンプ付き値。
	 * 
	 * 
	 */
	private static class TsValue {
		/** 値。 */
		public double value;
		/** 時刻。 */
		public long time;
	}
	
	/**
	 * インターナルリスナー。
	 * 
	 *
	 */
	private class InnerListener implements ICcmServiceListener {
		@Override
		public void ccmValueChanged(CcmService source, Ccm value) {
			// Through convert, incoming values also update the difference and averaging state.
			Number val = convert(value.getNumberValue());
			
			//変換後nullでIGNOREの場合、処理しない
			if (val == null && limitOverRule == LimiOverRule.IGNORE) {
				// Unlike setValue, this drops any null result under IGNORE, even when the incoming
				// value was itself null.
				return;
			}
			
			//super.setValueで直接値を入れる（CcmServiceへ値を戻さないようにするため）
			SensorComponent.super.setValue(val);
		}
		@Override
		public void ccmExpired(CcmService source, Ccm value) {
			//Ccm時間切れ時は即時nullとする。
			SensorComponent.super.setValue(null);
		}
		@Override
		public void ccmSent(CcmService source, Ccm value) {
		}
		@Override
		public void ccmReceived(CcmService source, Ccm value) {
		}
	}
}
