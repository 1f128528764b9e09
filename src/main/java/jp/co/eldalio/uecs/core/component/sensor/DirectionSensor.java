package jp.co.eldalio.uecs.core.component.sensor;

import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.util.Direction;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * 風向センサー。 
 * 
 *
 */
public class DirectionSensor extends SensorComponent {

	/** 風向北方向オフセット。 */
	public static final String KEY_DIR_OFFSET = "DirOffset";
	
	/** 方角の単位。 */
	private static final double DIR_UNIT = 360d / 16d;
	
	/** 北方向オフセット。 */
	private int offset;
	
	/**
	 * コンストラクタ。
	 * 
	 * @param id 一意なID。
	 */
	public DirectionSensor(Long id) {
		super(id);
		
		MapParams config = getConfig();
		config.setInt("CcmCast", 0);
		config.setString("CcmLevel", CcmLevel.A_10S_0.toString());
		config.setInt(KEY_LIMIT_MIN, 0);
		config.setInt(KEY_LIMIT_MAX, 15);
		config.setInt(KEY_DIR_OFFSET, 0);
	}
	
	@Override
	protected void onInit() throws Exception {
		MapParams config = getConfig();
		// The offset is added in degrees by setDir360Value, and only there.
		offset = config.getInt(KEY_DIR_OFFSET, 0);
		super.onInit();
	}

	@Override
	protected Number convert(Number value) {
		//setValueでは変換しない（変換はsetDirRealValueで行う）
		return value;
	}
	
	/**
	 * 実値をこれにセットします。
	 * 変換処理後の値がCCMに載せられます。
	 * @param value 実値。
	 */
	public void setDirRealValue(Number value) {
		// The base conversion runs once here, and setValue then passes the result through
		// unchanged.
		Number cnvVal = super.convert(value);
		setValue(cnvVal);
	}
	
	/**
	 * 360度表現（調整済角度）をこれにセットします。
	 * CCMには0-15で載せられます。
	 * @param value 角度。範囲外またはnullの場合はnullをセットする。
	 */
	public void setDir360Value(Number value) {
		// Null or out-of-range input sets null rather than leaving the old direction in place.
		if (value == null || value.doubleValue() < 0 || value.doubleValue() > 360) {
			setValue(null);
			return;
		}
		
		// Adding half a sector centres each of the 16 sectors on its direction: 350 gives 361.25 /
		// 22.5 = 16.05, which is 0 after % 16.
		double dir = value.doubleValue() + DIR_UNIT / 2 + offset;
		dir = ((dir % 360d) + 360d) % 360d;
		int dir16 = (int) ((dir / DIR_UNIT) % 16);
		// The angle is wrapped into 0-360 first, so a negative offset still gives an index from
		// 0 to 15. For example, 0 with offset -40 gives 14.
		if (dir16 >= 0) {
			setValue(dir16);
		}
	}
	
	public Direction getDirection() {
		Number value = getValue();
		// Null when no direction has been set or the last value was null.
		if (value == null) {
			return null;
		}
		return Direction.get(value.intValue());
	}
}
