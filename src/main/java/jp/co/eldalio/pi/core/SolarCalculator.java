/*
 * Computes sunrise, sunset and culmination times for one calendar day at a given latitude,
 * longitude and altitude by stepping through the day minute by minute. For each minute,
 * calculateJuliusYear turns the local clock time into a time parameter t. From t come the sun's
 * ecliptic longitude, right ascension, declination, local sidereal angle and distance.
 * calculateSolarAlititude and calculateSolarDirection turn these into altitude and azimuth, and
 * calculate records the minute at which altitude crosses the apparent horizon or azimuth passes
 * 180 degrees. All angles are in degrees and the class holds no state.
 */
package jp.co.eldalio.pi.core;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SolarCalculator {

    private SolarCalculator() {
    }

    /**
     * Degree-based trig helpers convert to radians first, so every angle passed between methods
     * here stays in degrees.
     */
    private static double sind(double d) {
        return Math.sin(d * Math.PI / 180d);
    }

    private static double cosd(double d) {
        return Math.cos(d * Math.PI / 180d);
    }

    private static double tand(double d) {
        return Math.tan(d * Math.PI / 180d);
    }

    /**
     * Counts days with integer terms, subtracts the zone offset td so the count is in universal
     * time, and divides by 365.25 to get years. Example for 2000-01-01 12:00 with td 0: month
     * becomes 13 and year -1, k is 0.5, adding 0.5 day and 64/86400 gives about 1.0007, so t is
     * about 0.00274.
     */
    private static double calculateJuliusYear(int year, int month, int day, int hour, int minute, int second, double td) {

        final double k;
        year -= 2000;
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year.
        if (month <= 2) {
            month += 12;
            year--;
        }
        k = (365 * year + 30 * month + day - 33.5f - (td / 24f) + (3 * (month + 1) / 5) + (year / 4) - (year / 100) +
                (year / 400));
        // Adds the time of day as a fraction of a day plus (year + 65) seconds converted to days.
        return (((k
                + ((second / 60d + minute) / 60d + hour) / 24d)
                + ((year + 65) / 86400d))) / 365.25d;
    }

    /**
     * 太陽黄径算出(平均太陽黄径)
     *
     * @param t
     * @return
     */

    private static double calculateCelestialLongitude(double t) {
        // Sum of periodic terms in t giving the sun's ecliptic longitude, which can leave the 0 to
        // 360 range before the wrap below.
        double l = 280.4603d +
                360.00769d * t +
                (1.9146d - 0.00005d * t)
                * sind(357.538d + 359.991d * t)
                + 0.0200d * sind(355.05d + 719.981d * t)
                + 0.0048d * sind(234.95d + 19.341d * t)
                + 0.0020d * sind(247.1d + 329.64d * t)
                + 0.0018d * sind(297.8d + 4452.67d * t)
                + 0.0018d * sind(251.3d + 0.20d * t)
                + 0.0015d * sind(343.2d + 450.37d * t)
                + 0.0013d * sind(81.4d + 225.18d * t)
                + 0.0008d * sind(132.5d + 659.29d * t)
                + 0.0007d * sind(153.3d + 90.38d * t)
                + 0.0007d * sind(206.8d + 30.35d * t)
                + 0.0006d * sind(29.8d + 337.18d * t)
                + 0.0005d * sind(207.4d + 1.50d * t)
                + 0.0005d * sind(291.2d + 22.81d * t)
                + 0.0004d * sind(234.9d + 315.56d * t)
                + 0.0004d * sind(157.3d + 299.30d * t)
                + 0.0004d * sind(21.1d + 720.02d * t)
                + 0.0003d * sind(352.5d + 1079.97d * t)
                + 0.0003d * sind(329.7d + 44.43d * t);

        // Java's % keeps the sign of the dividend, so a negative remainder needs +360 to land in
        // [0, 360).
        l = l % 360d;
        if (l < 0d) {
            l += 360d;
        }
        return l;
    }

    /**
     * 地球太陽間距離算出（天文単位）
     *
     * @param t
     * @return
     */
    private static double calculateDistance(double t) {
        // The series gives the base-10 logarithm of the distance, so the power of ten below turns
        // it into astronomical units.
        double r = (0.007256d - 0.0000002d * t) * sind(267.54d + 359.991d * t)
                + 0.0000910d * sind(265.1d + 719.98d * t)
                + 0.0000300d * sind(90d)
                + 0.0000130d * sind(27.8d + 4452.67d * t)
                + 0.0000070d * sind(254d + 450.4d * t)
                + 0.0000070d * sind(156d + 329.6d * t);

        r = Math.pow(10d, r);
        return r;

    }

    /**
     * 赤緯・赤経サブ
     *
     * @param t
     * @return
     */
    private static double calculateDeclination(double t) {
        // Returns the right ascension, from tan α = tan λ cos ε, where ep is the obliquity as a
        // linear function of t.
        double ls = calculateCelestialLongitude(t);
        double ep = 23.439291d - 0.000130042d * t;

        double al = Math.atan(
                tand(ls) * cosd(ep)
        ) * 180d / Math.PI;

        // atan only yields (-90, 90), so the result is moved into the same half-circle as the
        // longitude. Example: ls = 200 gives atan of a positive value, about 18.6, and the loop
        // raises it to about 198.6.
        if (ls >= 0d && ls < 180d) {
            al = al % 180d;
            if (al < 0d) {
                al += 180d;
            }
        } else {

            // 180以上360未満に収める
            while (al < 180d) {
                al += 180d;
            }
            while (al >= 360d) {
                al -= 180d;
            }
        }

        return al;
    }

    /**
     * Returns the declination, from sin δ = sin λ sin ε, so it stays within plus or minus the
     * obliquity.
     */
    private static double calculateRightAscension(double t) {
        double ls = calculateCelestialLongitude(t);
        double ep = 23.439291d - 0.000130042d * t;
        double dl;

        // 黄道座標系を赤道座標系に変換
        dl = Math.asin(sind(ls) * sind(ep)) * 180d / Math.PI;

        return dl;
    }

    /**
     * 地方恒星時算出
     *
     * @param t
     * @return
     */
    private static double calculateSiderealHour(double t, double h, double m, double s, double l, double td) {
        double th;
        double d;

        // Fraction of the day from the clock time, e.g. 6:00:00 gives 0.25.
        d = ((s / 60d + m) / 60d + h) / 24d;

        // Subtracting 15 * td converts the zone offset in hours to degrees, so th is measured from
        // universal time.
        th = 100.4606d +
                360.007700536d * t +
                0.00000003879d * (t * t) -
                15d * (td);

        // t_lを求める
        th += l + 360.0d * (d);
        // th % 360 can be negative, which the check below corrects.
        th = th % 360d;

        // {0 <= T <= 360}に変形
        if (th < 0) {
            th += 360d;
        }

        return th;
    }

    /**
     * 見掛けの地平線算出
     * S       = 0.266994444°/r  太陽の視半径
     * R       = 0.585555555°    大気差
     * E       = 0.035333333°*√h 高度hによる眼高差
     * π(視差)  = 0.002442818°/r
     *
     * @param alt
     * @param ds
     * @return
     */
    private static double calculateSeemingHorizonAltitude(double alt, double ds) {
        double s, p;
        double r, e, k;

        // Radius and parallax scale with 1/ds and dip grows with the square root of altitude. At
        // altitude 0 and ds 1, k is about -0.8501 degrees; at altitude 100, about -1.2034.
        s = 0.266994444d / ds;
        r = 0.585555555d;
        e = 0.035333333d * Math.sqrt(alt);
        p = 0.002442818d / ds;

        k = p - e - s - r;

        return k;
    }

    /**
     * 太陽高度角算出
     *
     * @param la
     * @param th
     * @param al
     * @param dl
     * @return
     */
    private static double calculateSolarAlititude(double la, double th, double al, double dl) {
        double h;

        // th - al is the hour angle; asin keeps the altitude in [-90, 90].
        h = sind(dl) * sind(la) + cosd(dl) * cosd(la) * cosd(th - al);

        h = Math.asin(h) * 180d / Math.PI;

        return h;
    }

    /**
     * 太陽方位角算出
     *
     * @param la
     * @param th
     * @param al
     * @param dl
     * @return 北を0度とし南に180度の角度
     */
    private static double calculateSolarDirection(double la, double th, double al, double dl) {
        double dc, dr, dm, d, st;

        // dc and dm are the sine and cosine components of the azimuth, whose ratio atan resolves
        // below.
        d = th - al;
        dc = -cosd(dl) * sind(d);
        dm = sind(dl) * cosd(la) - cosd(dl) * sind(la) * cosd(d);

        // dmが0だと計算不可なので
        if (dm == 0) {
            // With dm zero the azimuth is -90 or 90 by the sign of sin d; when that is also zero
            // the direction is undefined and 9999 is returned.
            st = sind(d);
            if (st > 0) {
                dr = -90;
            } else if (st == 0) {
                dr = 9999;
            } else {
                dr = 90;
            }
        } else {
            dr = Math.atan(dc / dm) * 180d / Math.PI;

            // atan cannot tell opposite directions apart, so a negative dm adds 180 to reach the
            // correct half.
            if (dm < 0) {
                dr += 180d;
            }
        }

        // Brings results into [0, 360), with 180 meaning due south.
        if (dr < 0d) {
            dr += 360d;
        }

        return dr;
    }

    /**
     * @param date
     * @param timezone
     * @param la       緯度
     * @param lo       経度
     * @param alt      高度
     * @return
     */
    public static SolarData calculate(final Date date, final TimeZone timezone, final double la, final double lo,
            final double alt) {

        // Rejects latitude beyond ±90, longitude beyond ±180 and altitude outside 0 to 10000.
        if (Math.abs(la) > 90) {
            throw new IllegalArgumentException("latitude : " + la);
        }
        if (Math.abs(lo) > 180) {
            throw new IllegalArgumentException("longitude : " + lo);
        }
        if (alt > 10000 || alt < 0) {
            throw new IllegalArgumentException("altitude : " + alt);
        }

        // A calendar in the target zone makes year, month and day the local date, and is reused to
        // build the result times.
        Calendar cal = Calendar.getInstance(timezone);

        // 対象日の年月日を取得する
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // 日単位でのタイムゾーンを取得（時単位）
        final double tz_ofs = timezone.getOffset(date.getTime()) / (1000d * 60 * 60);

        // Zone offset in hours at the instant of date, e.g. 9.0 for UTC+9, applied to every minute
        // of the day.
        final double tz_ofs_reg = tz_ofs;
        double th, al, dl, ds, t;

        double pht = 0, ht = 0;
        double pdr = 0, dr = 0;
        double t4;

        int p = 0;
        SolarData solarData;

        // 前日23:59の値を初期値とするため-1にする
        t = calculateJuliusYear(year, month, day - 1, 23, 59, 0, tz_ofs_reg);
        // The t above seeds pht and pdr with the state at 23:59 of the previous day, so a crossing
        // at 00:00 is caught. day - 1 may be 0, which the linear day term in calculateJuliusYear
        // still treats as the day before.
        th = calculateSiderealHour(t, 23, 59, 0, lo, tz_ofs_reg);
        al = calculateDeclination(t);
        dl = calculateRightAscension(t);

        pht = calculateSolarAlititude(la, th, al, dl);
        pdr = calculateSolarDirection(la, th, al, dl);

        // month - 1 stores the Calendar zero-based month in the result.
        solarData = new SolarData(timezone, year, month - 1, day, la, lo, alt);

        // Scans the 1440 minutes of the day, comparing each with the previous minute through pht
        // and pdr.
        for (int h = 0; h < 24; h++) {
            for (int m = 0; m < 60; m++) {

                t = calculateJuliusYear(year, month, day, h, m, 0, tz_ofs_reg);

                // tに対して地方恒星時を算出
                th = calculateSiderealHour(t, h, m, 0, lo, tz_ofs_reg);

                // 地球の日心距離を算出
                ds = calculateDistance(t);

                // 太陽の赤経
                al = calculateDeclination(t);

                // 太陽の赤緯
                dl = calculateRightAscension(t);

                // 時刻h:m の太陽の高度
                ht = calculateSolarAlititude(la, th, al, dl);

                // 時刻h:mでの太陽の方位
                dr = calculateSolarDirection(la, th, al, dl);

                // 時刻 h:m における補正した地平線の高度
                t4 = calculateSeemingHorizonAltitude(alt, ds);

                // 日の出 マイナスからプラスになるタイミング
                if (pht < t4 && ht > t4) {

                    // Records the first minute at which the altitude is above the horizon value
                    // t4, so rise and set are accurate to one minute.
                    cal.set(year, month - 1, day, h, m, 0);
                    solarData.setRiseTime(cal.getTime());
                    p++;
                }

                // 南中 方位が180を通過するタイミング
                if (pdr < 180d && dr > 180d) {

                    // Culmination is taken as the minute the azimuth first exceeds 180 after being
                    // below it.
                    cal.set(year, month - 1, day, h, m, 0);
                    solarData.setCulminationTime(cal.getTime());
                }

                // 日の入り 地平線を上から下に通過するタイミング
                if (pht > t4 && ht < t4) {

                    cal.set(year, month - 1, day, h, m, 0);
                    solarData.setSetTime(cal.getTime());
                    p++;
                }

                // 前回の値を更新
                pht = ht;
                pdr = dr;

                // 日の出を求めた後日の入りを求めたら終了
                if (p == 2) {
                    // p counts rise and set events, so the scan ends once both are found.
                    return solarData;
                }
            }
        }
        // Reached when a rise or set was not found, e.g. when the sun stays above or below t4 all
        // day, leaving that time null.
        return solarData;
    }
}
