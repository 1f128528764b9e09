/*
 * Drives a switch actuator in a repeating on/off cycle: it turns the output on at the start of
 * each period and off once the on time has passed, with both times measured in milliseconds from
 * the system clock. Each call to execute first checks an optional daily rest window. Inside that
 * window the output is forced off and the cycle timing is left untouched.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import java.util.Calendar;

/**
 * 繰り返しON/OFFを実行するアクションです。
 * 
 */
public class PeriodicSwitchAction extends AbstractCyclicAction {

	private long periodicInterval;
	private long onInterval;

	private int inactiveStart = -1;
	private int inactiveEnd = -1;

	private long lastOnTime;
	
	public PeriodicSwitchAction() {
		super(1000);
	}
	
	/**
	 * 周期を取得
	 * @return
	 */
	public long getPeriodicInterval() {
		return periodicInterval;
	}

	/**
	 * 周期を設定
	 * @param periodicInterval
	 */
	public void setPeriodicInterval(long periodicInterval) {
		this.periodicInterval = periodicInterval;
	}

	/**
	 * オンの時間を取得
	 * @return
	 */
	public long getOnInterval() {
		return onInterval;
	}
	
	/**
	 * オンの時間を設定
	 * @param interval オンの時間
	 */
	public void setOnInterval(long interval) {
		this.onInterval = interval;
	}

    /**
     * 休止時間[開始]を設定します。
     * @param hour 時
     * @param min 分
     */
    public void setInactiveStartTime(int hour, int min) {
    	// Times are packed as HHMMSS integers so they compare as plain numbers; 06:30 becomes
    	// 63000.
    	this.inactiveStart = (hour * 10000) + (min * 100);
    }
    
    /**
     * 休止時間[終了]を設定します。
     * @param hour 時
     * @param min 分
     */
    public void setInactiveEndTime(int hour, int min) {
    	this.inactiveEnd = (hour * 10000) + (min * 100);
    }
    
	@Override
	public void execute(ActuatorComponent component) throws Exception {
		// A rest window needs both ends set, and -1 disables it. Equal start and end match neither
		// branch below, so no rest applies.
		if (this.inactiveStart >= 0 && this.inactiveEnd >= 0) {
	    	Calendar cal = Calendar.getInstance();
	    	int time = (cal.get(Calendar.HOUR_OF_DAY) * 10000) + (cal.get(Calendar.MINUTE) * 100) + cal.get(Calendar.SECOND);
	    	if (this.inactiveStart < this.inactiveEnd && 
	    			time >= this.inactiveStart && time <= this.inactiveEnd) {
	    		if (component.getValue() == null || component.getValue().intValue() != 0) {
	    			component.setValue(0);
	    		}
	    		return;
	    	} 
	    	// A start after the end means the window wraps past midnight; 220000 to 50000 covers
	    	// 22:00 through 05:00.
	    	if (this.inactiveStart > this.inactiveEnd &&
	    			((time >= this.inactiveStart && time <= 235959) || (time >= 0 && time <= this.inactiveEnd))) {
	    		if (component.getValue() == null || component.getValue().intValue() != 0) {
	    			component.setValue(0);
	    		}
	    		return;
	    	} 
		} 
		long current = System.currentTimeMillis();
		long delay = current - this.lastOnTime;
		// lastOnTime starts at 0, so the first active call sees a huge delay and turns the output
		// on. With a 60000 ms period and a 10000 ms on time, the output goes on at 0, off just
		// after 10000 ms, and on again at 60000.
		if (delay >= this.periodicInterval) {
			if (this.lastOnTime == 0 ||
					component.getValue() == null || component.getValue().intValue() != 1) {
		        component.setValue(1);
			}
			this.lastOnTime = current;
		} else if (delay > this.onInterval && 
				(component.getValue() == null || component.getValue().intValue() != 0)) {
	        component.setValue(0);
		}
	}

}
