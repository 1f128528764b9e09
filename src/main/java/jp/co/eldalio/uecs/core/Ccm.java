/*
 * Holds one CCM record: its ID, room, region, order, priority, direction, send level, unit and a
 * numeric value, plus a decimal-place count that sets the format pattern. The address setters
 * range-check their input and throw NodeRuntimeException. setCast rebuilds the DecimalFormat
 * pattern that getStringValue and setValue(String) share, so the cast must be set before a value
 * is parsed from text. setLevel also forces priority to 30 for level category B.
 */
package jp.co.eldalio.uecs.core;

import java.text.DecimalFormat;

/**
 * CCMオブジェクト.
 */
public class Ccm {

	private String uecsVersion = "1.00-E10";
	private CcmID type;
	/**
	 * Room, region, order and priority stay -1 until their setters run, so -1 marks an unset
	 * field.
	 */
	private int room = -1;
	private int region = -1;
	private int order = -1;	// CCMの状態種別
	private int priority = -1;
	/**
	 * Holds the char default of zero until setSide accepts 'S' or 'R'.
	 */
	private char side;
	private CcmLevel level;
	private String unit;
	private Number value;
	private int cast;
	private String format;
	
	public Ccm() {
		format = "#0";
		cast = 0;
		unit = "";
	}

	/**
	 * 小数点以下の桁数を取得する.
	 * <p>0=小数点以下の桁数を使用しない.
	 */
	public int getCast() {
		return cast;
	}

	/**
	 * CCM送信間隔レベルを取得する.
	 */
	public CcmLevel getLevel() {
		return level;
	}

	/**
	 * CCMの状態種別を取得する.
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * CCM受信の優先順位を返す.
	 * <p>未設定の場合は-1を返す.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * レギオンアドレスを取得する.
	 */
	public int getRegion() {
		return region;
	}

	/**
	 * ルームアドレスを取得する.
	 */
	public int getRoom() {
		return room;
	}

	/**
	 * CCM方向を取得する.
	 * @return 'S'=送信ccm, 'R'=受信ccm.
	 */
	public char getSide() {
		return side;
	}

	/**
	 * ID(CCM種別)を取得する.
	 */
	public CcmID getType() {
		return type;
	}

	/**
	 * CCM形式のバージョンを取得する.
	 */
	public String getUecsVersion() {
		return uecsVersion;
	}

	/**
	 * 単位を取得する
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * CCMの値を取得する.
	 */
	public Number getNumberValue() {
		return value;
	}
	
	public String getStringValue() {
		if (value == null) {
			return "";
		}
		// A new DecimalFormat is built from the current pattern on each call; with cast 2 the
		// pattern is #0.00, so 3.456 gives "3.46" and 5 gives "5.00".
		DecimalFormat df = new DecimalFormat(this.format);
		return df.format(value);
	}
	
	public String getFormat() {
		return format;
	}

	/**
	 * 小数点以下の桁数を設定する.
	 * <p>0を設定すると小数点以下の桁数を使用しない.
	 */
	public void setCast(int cast) {
		// Cast 3 builds #0.000; zero or a negative cast gives #0, while the given number itself is
		// still stored in cast.
		if (cast <= 0) {
			this.format = "#0";
		} else {
			StringBuilder sb = new StringBuilder("#0.");
			for (int i = 0; i < cast; i++) {
				sb.append('0');
			}
			this.format = sb.toString();
		}
		this.cast = cast;
	}

	public void setLevel(CcmLevel level) {
		this.level = level;
		// Category B pins priority to 30, the top of setPriority's range, replacing any earlier
		// priority; a later setPriority call overrides it again.
		if (level != null && level.getCategory() == 'B') {
			setPriority(30);
		}
	}

	/**
	 * CCMの状態種別を設定する.
	 * 
	 * @param order 0～30000.
	 */
	public void setOrder(int order) {
		if (order < 0 || order > 30000) {
			throw new NodeRuntimeException("order(0 to 30000) : " + order);
		}
		this.order = order;
	}

	/**
	 * CCM受信の優先順位を設定する.
	 */
	public void setPriority(int priority) {
		if (priority < 0 || priority > 30) {
			throw new NodeRuntimeException("priority(0 to 30) : " + priority);
		}
		this.priority = priority;
	}

	/**
	 * レギオンアドレスを設定する.
	 */
	public void setRegion(int region) {
		if (region < 0 || region > 127) {
			throw new NodeRuntimeException("region(0 to 127) : " + region);
		}
		this.region = region;
	}

	/**
	 * ルームアドレスを設定する.
	 */
	public void setRoom(int room) {
		if (room < 0 || room > 127) {
			throw new NodeRuntimeException("room(0 to 127) : " + room);
		}
		this.room = room;
	}

	/**
	 * CCM方向を設定する.
	 * @param side Direction = 'S'=送信ccm / 'R'=受信ccm.
	 */
	public void setSide(char side) {
		if (side != 'S' && side != 'R') {
			throw new NodeRuntimeException("side (S or R) : " + side);
		}
		this.side = side;
	}

	/**
	 * IDを設定する.
	 */
	public void setType(CcmID type) {
		this.type = type;
	}

	/**
	 * CCM形式のバージョンを設定する.
	 */
	public void setUecsVersion(String uecsVersion) {
		this.uecsVersion = uecsVersion;
	}
	
	public void setUnit( String unit ) {
		this.unit = unit;
	}

	/**
	 * CCMの値を設定する.
	 */
	protected void setValue(Number number) {
		this.value = number;
	}
	
	/**
	 * Null or empty text clears the value. Otherwise parse reads the leading number, returning a
	 * Long when it is whole and a Double otherwise, so "12.50" gives 12.5 and "12abc" gives 12;
	 * text with no leading number raises NodeRuntimeException.
	 */
	protected void setValue(String value) {
		if (value == null || value.length() == 0) {
			this.value = null;
		} else {
			try {
				DecimalFormat df = new DecimalFormat(this.format);
				this.value = (Number) df.parse(value);
			} catch (Throwable t) {
				throw new NodeRuntimeException("value format error. format=" + format + ", value=" + value, t);
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o instanceof Ccm == false) {
			return false;
		}
		return false;
	}
}
