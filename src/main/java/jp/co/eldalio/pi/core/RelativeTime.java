/*
 * Holds a time-of-day rule and turns it into a concrete Date for a given day. A FIXED_TIME rule
 * copies the stored hour, minute, second and millisecond onto the date passed to update. Any other
 * type reads the node's solar data for that day and adds the delay to the sunrise, sunset or
 * culmination time. The result stays null until an update sets it, and it keeps its old value when
 * no solar data is available.
 */
package jp.co.eldalio.pi.core;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import jp.co.eldalio.pi.SysRuntime;

public class RelativeTime implements Serializable {
	
	private TimeType type;
	
	private int hour;
	
	private int minute;
	
	private int second;
	
	private int millisecond;
	
	private int delay;
	
	private Date time;

	public RelativeTime(TimeType type) {
		if (type == null) {
			throw new IllegalArgumentException();
		}
		this.type = type;
	}

	public Date getTime() {
		return time;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public int getMillisecond() {
		return millisecond;
	}

	public void setMillisecond(int millisecond) {
		this.millisecond = millisecond;
	}

	
	
	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void update(Date calcDate) {
		if (this.type == null) {
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		// Date fields that are not overwritten below come from calcDate, read in the default time
		// zone.
		cal.setTime(calcDate);
		if (this.type == TimeType.FIXED_TIME) {
			cal.set(Calendar.HOUR_OF_DAY, this.hour);
			cal.set(Calendar.MINUTE, this.minute);
			cal.set(Calendar.SECOND, this.second);
			cal.set(Calendar.MILLISECOND, this.millisecond);

			this.time = cal.getTime();
		} else {
			SolarData solarData = SysRuntime.getNode().getSolarData();
			if (solarData != null) {
				Calendar sol = Calendar.getInstance();
				sol.setTime(solarData.getCulminationTime());
				
				// Only the day of month is compared. The recalculated data is used for this call
				// and is not stored back on the node.
				if (sol.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) {
					// 経過した日付がある場合
					solarData = SolarCalculator.calculate(calcDate, solarData.getTimeZone(), solarData.getLatitude(), solarData.getLongitude(), solarData.getAltitude());
				}

				// 遅延時間を追加 時刻は ms単位
				switch (this.type) {
				case SUNRISE:
					this.time = new Date(solarData.getRiseTime().getTime() + this.delay);
					break;
				case SUNSET:
					this.time = new Date(solarData.getSetTime().getTime() + this.delay);
					break;
				case CULMINATION:
					this.time = new Date(solarData.getCulminationTime().getTime() + this.delay);
					break;
				default:
					break;
				}
			}
		}
	}
}
