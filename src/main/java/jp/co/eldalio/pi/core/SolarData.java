/*
 * Serializable holder for one day's solar results. calculate builds it with the zone, date and
 * site, then fills the rise, set and culmination times through the setters as it finds them. The
 * date parts are stored as given; calculate passes the Calendar zero-based month, so getMonth
 * returns 0 for January.
 */
package jp.co.eldalio.pi.core;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

public class SolarData implements Serializable {
    private Date riseTime;
    private Date setTime;
    private Date culminationTime;

    private TimeZone timeZone;

    private int year, month, day;
    /**
     * Site fields are package-visible and are set only by the constructor.
     */
    double latitude;
    double longitude;
    double altitude;

    public SolarData(TimeZone tz, int year, int month, int day, double la, double lo, double alt) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.latitude = la;
        this.longitude = lo;
        this.altitude = alt;
        this.timeZone = tz;
    }

    /**
     * Stays null when no sunrise crossing was found for the day.
     */
    public Date getRiseTime() {
        return riseTime;
    }

    public Date getSetTime() {
        return setTime;
    }

    public void setRiseTime(Date value) {
        riseTime = value;
    }

    /**
     * Also called at most once per scan; a null set time means no sunset crossing was found.
     */
    public void setSetTime(Date value) {
        setTime = value;
    }

    /** 年 */
    public int getYear() {
        return year;
    }

    /** 月 */
    public int getMonth() {
        return month;
    }

    /** 日 */
    public int getDay() {
        return day;
    }

    /** @return 緯度 */
    public double getLatitude() {
        return latitude;
    }

    /** @return 経度 */
    public double getLongitude() {
        return longitude;
    }

    /** @return 高度 */
    public double getAltitude() {
        return altitude;
    }

    public TimeZone getTimeZone () {
        return this.timeZone;
    }


    /** @return 南中時間 */
    public Date getCulminationTime() {
        return culminationTime;
    }


    public void setCulminationTime(Date culminationTime) {
        this.culminationTime = culminationTime;
    }
}
