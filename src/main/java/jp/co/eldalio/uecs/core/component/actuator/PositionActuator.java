/*
 * Estimates and drives the opening of a positioning actuator, given as a percentage inferred from
 * elapsed run time rather than sensed. On the sending side, setPosition converts a target into a
 * run time using the full open and close times. The up and down methods set the direction and the
 * counters, and a timer advances the estimate and stops the run when its counter expires. On the
 * receiving side, commands go out as RcA and RcM values, and received values become the position.
 * The sender reloads its last position from work data on start, and the position is saved on each
 * effective stop.
 */
package jp.co.eldalio.uecs.core.component.actuator;

import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.behavior.IPositioner;
import jp.co.eldalio.uecs.core.component.IComponentListener;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 開度調整アクチュエータのコンポーネントです。
 *
 */
public class PositionActuator extends ActuatorComponent 
	implements IPositioner {

    public static final String KEY_FULL_OPEN_TIME = "FullOpenTime";
    public static final String KEY_FULL_CLOSE_TIME = "FullCloseTime";
    public static final String KEY_GAP_CORRECTION = "GapCorrection";
    public static final String KEY_GAP_CORRECTION_TIME = "GapCorrectionTime";
    public static final String KEY_REVERSE_WAIT_TIME = "ReverseWaitTime";
    
    public static final String KEY_OPEN_OVERLAP_TIME = "OpenOverlapTime";
    public static final String KEY_CLOSE_OVERLAP_TIME = "CloseOverlapTime";
    
    /**
     * 既定値：FW/REV切替待ち時間[s] 
     */
	public static final int DEFAULT_REVERSE_WAIT_TIME = 3;
	
	/**
	 * 作業データのキー: 最終位置
	 */
	private static final String WORK_LAST_POS = "-LastPos";

	/**
	 * 開閉動作をこの割合毎に区切り、位置算出や動作停止判断を行う。
	 */
    private static final double ACTION_STEP = 0.0025;
    
    private static final Log LOGGER = LogFactory.getLog(PositionActuator.class);
    
    /**
     * 全開時間
     */
    private long openTime;
    /**
     * 全閉時間
     */
    private long closeTime;
    
    /**
     * Overlap times in ms, removed from the travel span when percent is converted to time. The
     * open overlap is spent without moving the estimate when opening from 0%, and the close
     * overlap is added to a run down to 0%.
     */
    private long openOverlapTime;
    private long closeOverlapTime;
    
    /**
     * 内部処理用タイマ
     */
    private ScheduledExecutorService executor;
    
    /**
     * 動作状態
     * -1: 閉動作中, 0:停止中, 1:開動作中
     */
    private int actionState;

    /**
     * 推定現在位置[%]
     */
    private double currentPosition;
    
    /**
     * 目標位置[%]
     */
    private int targetPosition;

    /**
     * 位置補正の有無
     */
    private boolean correctionEnabled;
    /**
     * 位置補正時間
     */
    private long correctionTime;
    /**
     * 正逆切替待ち時間
     */
    private long reverseWait;

    /**
     * DB保存のためのキー
     */
    private String workKey;
    
    /**
     * 動作変化チェックカウンタ
     */
    private long actionCounter;
    
    /**
     * Milliseconds of the current opening still to pass before the estimate starts to rise; the
     * timer drains this before it spends actionCounter.
     */
    private long overlapCounter;
    
    /**
     * Timer period in ms: the time needed to travel 0.25% of the effective close span.
     */
    private long execInterval;
    
    /**
     * Ratio of effective close time to effective open time; it scales each opening step so both
     * directions share one timer period.
     */
    private double ocRate;
    
	public PositionActuator(Long id) {
		super(id);
        // Positions are reported as whole percent values.
        getConfig().setString("CcmUnit", "\u0025");
        getConfig().setInt("CcmCast", 0);
	}

	@Override
	public int getActionState() {
		return this.actionState;
	}
	
    @Override
    protected void onInit() throws Exception {
        super.onInit();

        MapParams config = getConfig();
        // 位置補正の処理
        this.correctionEnabled = config.getBoolean(KEY_GAP_CORRECTION, false);
        // Configured times are given in seconds and kept in milliseconds.
        this.correctionTime = config.getLong(KEY_GAP_CORRECTION_TIME, 0) * 1000L;
        // 正逆の切り替え待ち
        this.reverseWait = config.getLong(KEY_REVERSE_WAIT_TIME, DEFAULT_REVERSE_WAIT_TIME) * 1000L;
        
        this.actionState = 0;
        // オーバーラップ時間
        this.openOverlapTime = config.getLong(KEY_OPEN_OVERLAP_TIME, 0) * 1000L;
        this.closeOverlapTime = config.getLong(KEY_CLOSE_OVERLAP_TIME, 0) * 1000L;
        // 全開・全閉時間
        this.openTime = config.getLong(KEY_FULL_OPEN_TIME, 0) * 1000L;
        this.closeTime = config.getLong(KEY_FULL_CLOSE_TIME, 0) * 1000L;
        
        // Web操作
        FixedPositionAction webAction = new FixedPositionAction(); 
        webAction.setPosition(getConfig().getInt("DefaultValue", 0));
        // Web mode holds a fixed position taken from DefaultValue; autonomous and standalone modes
        // get an EmptyAction.
        setAction(ActionMode.WEB, webAction);
        // 自律モード
        ActuatorActionBase autoAction = new EmptyAction();
        setAction(ActionMode.Autonomy, autoAction);
        // スタンドアロン
        ActuatorActionBase stdAction = new EmptyAction();
        setAction(ActionMode.Standalone, stdAction);
        
        // Work-data key under which the last estimated position is stored, one per component id.
        this.workKey = getId() + WORK_LAST_POS;
    }
    
    @Override
    protected void onStart() throws Exception {
        // Only the sender restores its estimate; a receiver takes its position from received
        // values in setValue.
        if (isSender()) {
        	WorkDataEntity wd = WorkDao.getWorkData(this.workKey);
        	if (wd != null) {
        		this.currentPosition = wd.getValue();
        	}
        }
        // 全開・全閉時間が未設定の場合は開始しない
        if (openTime > 0 && closeTime > 0) {
        // 経過時間によって位置を推定し、アクションを停止させる
        this.execInterval = (long)((this.closeTime - this.closeOverlapTime) * ACTION_STEP);
        // Both effective times must be positive. An execInterval of 0 makes scheduleWithFixedDelay
        // throw IllegalArgumentException.
        this.ocRate = (double)(this.closeTime - this.closeOverlapTime) / 
        					(this.openTime - this.openOverlapTime);
		// Example: a 100 s close time with no overlap gives a 250 ms period. With a 50 s open
		// time, ocRate is 2, so each opening tick adds 0.5% and full travel takes 50 s either way.
		if (isSender()) {
	        this.executor = Executors.newSingleThreadScheduledExecutor();
	        this.executor.scheduleWithFixedDelay(
	        	() -> {
	        		// Uses the same monitor as the synchronized methods, so a tick never
	        		// interleaves with a command and blocks while waitReverse sleeps under that
	        		// lock.
	        		synchronized (this) {
	        			// 停止中は何もしない
    					if (this.actionState == 0) {
    						return;
    					}
    					// During an opening overlap the estimate is frozen and actionCounter is
    					// not spent, so the overlap lengthens the run.
    					if (this.overlapCounter > 0) {
    						if (LOGGER.isDebugEnabled()) {
    							LOGGER.debug(String.format("name=%s, overlapCounter=%d."
    									, getConfig().getString("ComponentName"), this.overlapCounter));
    						}
    						this.overlapCounter -= PositionActuator.this.execInterval;
    					} else if (this.actionCounter > 0) {
        					this.actionCounter -= PositionActuator.this.execInterval;
	    					// When the run time is used up, stopPosition publishes the final
	    					// estimate without another step, because detectPosition moves only
	    					// while actionCounter is positive.
	    					if (this.actionCounter <= 0) {
	    						stopPosition();
	    					} else {
	    						detectPosition();
	    					}
    					}
	        		}
	        	}, 0, this.execInterval, TimeUnit.MILLISECONDS);
		}
        // The parent start step, like the timer, runs only when both full travel times are
        // positive.
        super.onStart();
        }
    }

    @Override
    protected void onStop() throws Exception {
    	if (this.executor != null && !this.executor.isShutdown()) {
			// The timer is shut down first, with a wait of up to 5 s, so no tick runs after the
			// final stop and save below.
			this.executor.shutdown();
			this.executor.awaitTermination(5, TimeUnit.SECONDS);
			this.executor = null;
	    }
    	
    	stopPosition();
        super.onStop();
    }
    
    @Override
	public void setValue(Number value) {
        // 受信機の場合は値を現在位置として保持する
        if (!isSender() && value != null) {
        	// A receiver has no timer, so the value it receives becomes its position estimate.
        	this.currentPosition = value.doubleValue();
        }
        super.setValue(value);
    }
    
    /**
     * ウィンドウの現在の開度を返します。この値は推測値となります(実際の開度を取得する
     * センシングは実現していないので)。アクチュエータへの指示とは
     * 完全には同期していません。
     * @return 0-100までの整数
     */
    @Override
    public int getPosition() {
        // Rounds half up, so 49.5 becomes 50.
        return Math.round((float)this.currentPosition);
    }
    
    /**
     * ウィンドウの開度を指定します。具体的には現在の値と設定値を比較して、
     * 実行中のアクションの継続時間を算出しスケジューラーに登録します。
     * アクチュエータが現在の開度の計算値と設定された開度が同じだった場合は、
     * アクチュエータへの指示は行いませんが、コンポーネントのステータスは更新します。
     * @param position
     */
    @Override
    public synchronized void setPosition(int position) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(String.format("name=%s, position=%d, current=%.1f", 
    				getConfig().getString("ComponentName"), position, this.currentPosition));
    	}
        if (isSender()) {
        	int cur = getPosition();
        	// While at 0% and moving in a direction that has an overlap time, new targets are
        	// ignored until the position leaves 0% or the movement stops.
        	if (cur <= 0 && ((this.openOverlapTime > 0) && (getActionState() == 1) || 
        						(this.closeOverlapTime > 0) && (getActionState() == -1)) ) {
        		return;
        	}
    		// A target equal to the rounded estimate only republishes the value; no movement
    		// starts.
    		if (cur == position) {
    			setValue(position);
    		} else {
            	this.targetPosition = position;
            	double cp = this.currentPosition;
            	// 0-100の範囲に補正
            	if (cp < 0.0) cp = 0.0;
            	if (cp > 100.0) cp = 100.0;
            	// diff is positive for opening and negative for closing, measured from the
            	// estimate clamped to 0..100.
            	double diff = (double)position - cp;
    			if (this.targetPosition == 0) {
            		// 0%指示の場合は全閉時間からptp時間を差し引いた値で計算
    				double offset = (double)(this.closeTime - this.closeOverlapTime) / 100.0;
    				// The cast truncates before the sign flips. Example: a 100 s close time with
    				// no overlap and an estimate of 40% gives 1000 ms per percent and a 40000 ms
    				// run; with correction on and a 30 s correction time, the run is 70000 ms.
    				long executeTime = (long)(offset * diff) * -1L;
	            	if (this.correctionEnabled) {
	            		// 補正の設定時は指定時間を加算
	            		executeTime = executeTime + this.correctionTime + this.closeOverlapTime;
	            	} else {
	            		// The close overlap is added back only for a run to 0%.
	            		executeTime = executeTime + this.closeOverlapTime;
	            	}
					downPosition(executeTime);
            	} else if (this.targetPosition == 100) {
    				double offset = (double)(this.openTime - this.openOverlapTime) / 100.0;
    				// Runs to 100% add the correction time but not the open overlap; that overlap
    				// is spent through overlapCounter when upPosition starts from 0%.
    				long executeTime = (long)(offset * diff);
	            	if (this.correctionEnabled) {
	            		// 補正の設定時は指定時間を加算
		            	executeTime = executeTime + this.correctionTime;
	            	}
					upPosition(executeTime);
            	} else {
            		// Intermediate targets get neither correction nor overlap time.
            		if (diff > 0.0) {
        				double offset = (double)(this.openTime - this.openOverlapTime) / 100.0;
        				long executeTime = (long)(offset * diff);
						upPosition(executeTime);
            		} else if (diff < 0.0) {
        				double offset = (double)(this.closeTime - this.closeOverlapTime) / 100.0;
        				long executeTime = (long)(offset * diff) * -1L;
						downPosition(executeTime);
            		}
            	}
    		}
        } else {
        	// RcMのクリア
        	setRcMValue(null);
        	// RcAへの設定＝アクチュエータへの指示
        	setRcAValue(position);
        }
    }
    
    @Override
	public synchronized void upPosition() {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(String.format("name=%s [up]",getConfig().getString("ComponentName")));
    	}
        if (isSender()) {
        	// Reversing out of a closing movement stops it, which saves the estimate, then sleeps
        	// for reverseWait while holding the lock.
        	switch (this.actionState) {
        	case -1:
            	stopPosition();
            	waitReverse();
            	break;
        	case 0:
        		break;
        	case 1:
        		break;
        	}
    		// Starting from 0% loads the open overlap once; an overlap that is still pending is
    		// not restarted.
    		if (getPosition() == 0 && this.overlapCounter <= 0) {
    			this.overlapCounter = this.openOverlapTime;
    		}
        	// Long.MAX_VALUE keeps the run going until stopPosition is called, while
        	// detectPosition clamps the estimate at 100%.
        	this.actionCounter = Long.MAX_VALUE;
        	updateState(1);
        } else {
        	// RcMへの設定
        	setRcMValue(1);
        	setRcAValue(null);
        }
    }

    protected synchronized void upPosition(long executeTime) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(String.format("name=%s [up] executeTime=%d"
    				,getConfig().getString("ComponentName"), executeTime));
    	}
        if (isSender()) {
        	// Case -1 falls through to case 0, so a reversal ends in state 1; when already
        	// opening, only the run time is replaced.
        	switch (this.actionState) {
        	case -1:
            	stopPosition();
            	waitReverse();
        	case 0:
            	updateState(1);
        		break;
        	case 1:
        		break;
        	}
    		// The overlap is loaded only for a run that targets more than 0%.
    		if (getPosition() == 0 && this.targetPosition > 0 && this.overlapCounter <= 0) {
    			this.overlapCounter = this.openOverlapTime;
    		}
        	// The run time restarts from executeTime and is not added to what remains.
        	this.actionCounter = executeTime;
        }
    }

    @Override
	public synchronized void downPosition() {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(String.format("name=%s [down]",getConfig().getString("ComponentName")));
    	}
        if (isSender()) {
        	// Closing has no overlap phase; a reversal from opening first stops, saves and waits.
        	switch (this.actionState) {
        	case 1:
            	stopPosition();
            	waitReverse();
            	break;
        	case -1:
        		break;
        	case 0:
        		break;
        	}
        	this.actionCounter = Long.MAX_VALUE;
        	updateState(-1);
        } else {
        	// RcMへの設定
        	setRcMValue(-1);
        	setRcAValue(null);
        }
    }

    protected synchronized void downPosition(long executeTime) {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(String.format("name=%s [down] executeTime=%d"
    				,getConfig().getString("ComponentName"), executeTime));
    	}
        if (isSender()) {
        	// Case 1 falls through to set state -1 after the reversal wait.
        	switch (this.actionState) {
        	case 1:
            	stopPosition();
            	waitReverse();
        	case 0:
            	updateState(-1);
        		break;
        	case -1:
        		break;
        	}
        	this.actionCounter = executeTime;
        }
    }

	private void waitReverse() {
        // 反対方向の場合は切替待ちを行う
        try {
			// Blocks the calling thread, and any timer tick, for reverseWait ms, because every
			// caller holds the lock.
			Thread.sleep(this.reverseWait);
		} catch (InterruptedException e) {
			LOGGER.warn("wait error.",e);
		}
	}

	@Override
	public synchronized void stopPosition() {
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug(String.format("name=%s [stop]",getConfig().getString("ComponentName")));
    	}
		if (isSender()) {
			// A moving sender takes one last estimate step (none if its run time is spent) before
			// stopping; an already stopped sender returns without saving.
			switch (this.actionState) {
			case -1:
			case 1:
				detectPosition();
				break;
			case 0:
				return;
			}
        	updateState(0);
    		this.actionCounter = 0;
		} else {
			// A receiver sends a stop as RcM 0 only when the active RcM service currently holds a
			// value.
			CcmService rcMSrv = getActiveRcMService();
			if (rcMSrv != null) {
				if (rcMSrv.getCcm().getNumberValue() != null) {  
					setRcMValue(0);
				}
			}
		}
		// A database failure is logged at debug level and otherwise ignored.
		try {
			WorkDao.saveWorkData(this.workKey, System.currentTimeMillis(), this.currentPosition);
		} catch (SQLException e) {
			LOGGER.debug(String.format("name=%s, data saving failed."
					, getConfig().getString("ComponentName")));
		}
    }

    private void detectPosition() {
        // One tick moves the estimate 0.25 percentage points when closing and 0.25 times ocRate
        // when opening, with no step while an opening overlap remains.
        if (this.actionCounter > 0) {
    		switch (this.actionState) {
    		case -1:
    			this.currentPosition -= ACTION_STEP * 100;
    			break;
    		case 0:
    			return;
    		case 1:
    			if (this.overlapCounter <= 0) {
    				this.currentPosition += ACTION_STEP * 100 * this.ocRate;
    			}
    			break;
    		}
        }
        // Clamping keeps the estimate within 0..100 for open-ended runs and restored values.
        if (this.currentPosition < 0.0) this.currentPosition = 0.0;
        if (this.currentPosition > 100.0) this.currentPosition = 100.0;
		int pos = Math.round((float)this.currentPosition);
		// The value is republished and listeners notified only when the rounded percent changes.
		if (getValue() == null || getValue().intValue() != pos) {
			if (LOGGER.isDebugEnabled()) {
	    		LOGGER.debug(String.format("name=%s, detect position=%d, actionCounter=%d"
	    				, getConfig().getString("ComponentName"), pos, this.actionCounter));
			}
			// 値に変化があれば更新する
			setValue(pos);
			updateState(this.getActionState());
		}
    }
    
    private void updateState(int state) {
    	if (LOGGER.isDebugEnabled()) {
    		if (this.actionState != state) {
        		LOGGER.debug(String.format("name=%s, state=%d", 
        				getConfig().getString("ComponentName"), state));
    		}
    	}
    	this.actionState = state;
    	// Every IPositionerListener is notified on each call, even when the state is unchanged;
    	// only the debug log is limited to changes.
    	for (IComponentListener lsn : getListeners()) {
			if (lsn instanceof IPositionerListener) {
				((IPositionerListener)lsn).positionerStateUpdated(state);
			}
		}
    }
}
