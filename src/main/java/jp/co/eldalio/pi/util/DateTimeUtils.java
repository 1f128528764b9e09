/*
 * Helper that truncates a date to the start of its calendar day.
 */
package jp.co.eldalio.pi.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日時ユーティリティ
 */
public class DateTimeUtils {

	private DateTimeUtils() {}

	/**
	 * 指定日時の当日0時を取得する。
	 */
	public static Date getMidnight(Date date) {
		// Uses the JVM's default time zone and locale, so "midnight" means local midnight; for
		// example 15:42:10.500 becomes 00:00:00.000 of the same local day.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
