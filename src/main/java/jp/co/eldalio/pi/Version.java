/*
 * Parses "major.minor.build" text into three ints and compares versions part by part. of(String)
 * splits on dots and keeps the first digit run of each part, and ge orders by major, then minor,
 * then build.
 */
package jp.co.eldalio.pi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * バージョン番号を管理
 *
 */
public class Version {

	/** メジャー版番号 */
	private int majorNo;

	/** マイナー版番号 */
	private int minorNo;

	/** ビルド版番号 */
	private int buildNo;

	/**
	 * 文字からVersionインスタンスを生成する
	 * @param s 例1.2.7
	 */
	public static Version of(String s) {
		if (s == null || s.isBlank())
			return null;
		Version retval = null;
		try {
			String[] array = s.split("\\.");
			int majorNo = toInt(array[0]);
			int minorNo = toInt(array[1]);
			int buildNo = toInt(array[2]);
			retval = Version.of(majorNo, minorNo, buildNo);
		} catch (Exception e) {
			retval = null;
		}
		return retval;
	}

	/**
	 * バージョン 1.2.3 の <i>major</i> には1、 <i>minor</i> には2、<i>build</i> には3 があてはまります。
	 *
	 * @param majorNo major コンポーネント
	 * @param minorNo minor コンポーネント
	 * @param buildNo build コンポーネント
	 * @return version インスタンス
	 */
	public static Version of(int majorNo, int minorNo, int buildNo) {
		Version version = new Version();
		version.setMajorNo(majorNo);
		version.setMinorNo(minorNo);
		version.setBuildNo(buildNo);
		return version;
	}

	/**
	 * 文字から整数値を返す
	 * @param s 文字. 例 11a
	 */
	private static int toInt(String s) {
		// Only the first run of digits counts: "11a" gives 11, "a" gives 0, and a run too large
		// for int also gives 0.
		Pattern pattern = Pattern.compile("\\d+");
		Matcher matcher = pattern.matcher(s);
		if(matcher.find()) {
			String n = matcher.group();
			try {
				return Integer.parseInt(n);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * バージョン 1.2.3 ➔ メジャー値 1 を取得
	 */
	public int getMajorNo() {
		return majorNo;
	}

	public void setMajorNo(int majorNo) {
		this.majorNo = majorNo;
	}

	/**
	 * バージョン 1.2.3 ➔ マイナー値 2 を取得
	 */
	public int getMinorNo() {
		return minorNo;
	}

	public void setMinorNo(int minorNo) {
		this.minorNo = minorNo;
	}

	/**
	 * バージョン 1.2.3 ➔ ビルド値 3 を取得
	 */
	public int getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(int buildNo) {
		this.buildNo = buildNo;
	}

	/**
	 * 比較結果として以上の場合true
	 */
	public boolean ge(Version other) {
		// Parts compare in order and equal versions count as greater-or-equal: 1.21.4 ge 1.21.0 is
		// true, 1.20.9 ge 1.21.0 is false, and 1.21.0 ge 1.21.0 is true.
		if (this.getMajorNo() > other.getMajorNo())
			return true;
		if (this.getMajorNo() == other.getMajorNo()) {
			if (this.getMinorNo() > other.getMinorNo())
				return true;
			else if (this.getMinorNo() == other.getMinorNo()) {
				if (this.getBuildNo() >= other.getBuildNo())
					return true;
			}
		}
		return false;
	}

	/**
	 * バージョン情報を構成する major 値、minor 値、build 値を <i>major</i>.<i>minor</i>.<i>build</i> という文字列として返します。
	 */
	@Override
	public String toString() {
		return this.getMajorNo() + "." + this.getMinorNo() + "." + this.getBuildNo();
	}

}
