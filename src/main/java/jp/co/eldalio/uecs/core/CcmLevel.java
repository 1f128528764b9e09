/*
 * Parses and exposes a CCM send level written as category-cycle-response, such as "A-10S-0" or
 * "B-0". From it the class gives the cycle in milliseconds, a validity time of three cycles and
 * the response flag. Shared constants cover the common levels, and any other text can be parsed
 * through the constructor.
 */
package jp.co.eldalio.uecs.core;

/**
 * CCM送信レベル.
 * <p>"A-10S-0" のように 種別-送信周期-応答 で表記する。B種別は周期を持たない("B-0")。
 */
public class CcmLevel {

	public static final CcmLevel A_1S_0 = new CcmLevel("A-1S-0");
	public static final CcmLevel A_1S_1 = new CcmLevel("A-1S-1");
	public static final CcmLevel A_10S_0 = new CcmLevel("A-10S-0");
	public static final CcmLevel A_10S_1 = new CcmLevel("A-10S-1");
	public static final CcmLevel A_1M_0 = new CcmLevel("A-1M-0");
	public static final CcmLevel A_1M_1 = new CcmLevel("A-1M-1");
	public static final CcmLevel B_0 = new CcmLevel("B-0");
	public static final CcmLevel B_1 = new CcmLevel("B-1");
	public static final CcmLevel S_1S_0 = new CcmLevel("S-1S-0");
	public static final CcmLevel S_1M_0 = new CcmLevel("S-1M-0");

	private String level;
	private char category;
	private long cycleTime;
	private boolean ack;

	/**
	 * 表記からレベルを作成する.
	 * @param level "A-10S-0" 形式の表記.
	 */
	public CcmLevel(String level) {
		String[] parts = level.split("-");
		// Accepts two or three dash-separated parts with a one-character category; for example
		// "AB-1S-0" and "A" are both rejected.
		if (parts.length < 2 || parts.length > 3 || parts[0].length() != 1) {
			throw new NodeRuntimeException("illegal CcmLevel=" + level);
		}
		this.level = level;
		this.category = parts[0].charAt(0);
		// The middle part is the cycle: a number followed by S (seconds) or M (minutes).
		if (parts.length == 3) {
			String cycle = parts[1];
			// A cycle ending in M counts minutes, and any other suffix counts seconds; for example
			// "10S" gives 10 × 1000 = 10000 ms and "1M" gives 60000 ms. A two-part level such as
			// "B-0" keeps a cycle of 0.
			long unit = cycle.endsWith("M") ? 60000L : 1000L;
			try {
				this.cycleTime = Long.parseLong(cycle.substring(0, cycle.length() - 1)) * unit;
			} catch (NumberFormatException e) {
				throw new NodeRuntimeException("illegal CcmLevel=" + level, e);
			}
		}
		// The last part decides the response flag, and only "1" sets it; for example "A-1S-1"
		// gives true and "B-0" gives false.
		this.ack = "1".equals(parts[parts.length - 1]);
	}

	/**
	 * 種別('A','B','S')を取得する.
	 */
	public char getCategory() {
		return category;
	}

	/**
	 * 送信周期(ms)を取得する.
	 * <p>周期を持たない場合は0.
	 */
	public long getCycleTime() {
		return cycleTime;
	}

	/**
	 * 有効時間(ms)を取得する.
	 * <p>送信周期の3倍。周期を持たない場合は0.
	 */
	public long getAvailableTime() {
		// Three cycles; for example "A-10S-0" gives 30000 ms, and a level without a cycle gives 0.
		return cycleTime * 3;
	}

	/**
	 * 値の変化時にも送信するレベル(末尾が1)の場合、trueを返す.
	 */
	public boolean isAck() {
		return ack;
	}

	@Override
	public String toString() {
		return level;
	}
}
