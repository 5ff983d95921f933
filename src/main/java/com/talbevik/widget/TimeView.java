/*
 * Shows a countdown to an end time, re-rendered once a second by a Runnable on a Handler while the
 * view is attached. The current time is never read from the device clock: it is the server time
 * given to setServerTime plus the elapsed-realtime that has passed since that call. When
 * flagForTimeBuy is true the whole countdown, days included, goes into this view's text; when
 * false, only the time part goes here and the day count is split across the two TextViews set by
 * setTv_date1 and setTv_date2, which must be set before attaching.
 */
package com.talbevik.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.talbevik.activity.BaseActivity;
import com.talbevik.activity.BaseFragment;
import com.talbevik.util.TimeUtil;

import java.util.Calendar;

public class TimeView extends TextView {
    Calendar mCalendar;   
    private FormatChangeObserver mFormatChangeObserver;
    private BaseActivity mActivity;
    private BaseFragment mFragment;
    String mFormat;
    
    private TextView tv_date1,tv_date2;
    
    private boolean mTickerStopped = false;
    
    /**
     * Units are in milliseconds; the products fit in int (a day is 86,400,000).
     */
    private long DAY_UNIT    = 1000*60*60*24;
    private long HOUR_UNIT   = 1000*60*60;
    private long MINUTE_UNIT = 1000*60;
    
    /**服务器时间**/
    private long serverTime = 0;
    /**设置服务器时间时的系统开机时长**/
    private long distanceBoot = 0;
    /**活动结束时间**/
    private long endTime = 0;
    private int day;

    /**true时只显示天数和时分秒,false时天数显示在tv_date1、tv_date2中**/
    private boolean flagForTimeBuy = true;

    protected static final String TAG = "TimeView";

    public TimeView(Context context) {
        super(context);
        initClock();
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClock();
    }
    public void setActivity(BaseActivity activity){
    	mActivity = activity;
    }
    public void setFragment(BaseFragment fragment){
    	mFragment = fragment;
    }
    
    public TextView getTv_date1() {
		return tv_date1;
	}
	public void setTv_date1(TextView tv_date1) {
		this.tv_date1 = tv_date1;
	}
	public TextView getTv_date2() {
		return tv_date2;
	}
	public void setTv_date2(TextView tv_date2) {
		this.tv_date2 = tv_date2;
	}
	public long getServerTime() {
		return serverTime;
	}
	public void setServerTime(long serverTime) {
		// Records the boot-relative clock at the moment the server time arrives, so later ticks
		// can add only the time passed since then; elapsedRealtime keeps counting in deep sleep
		// and ignores wall-clock changes.
		distanceBoot = SystemClock.elapsedRealtime();
		this.serverTime = serverTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	
	public void setTimeBuyFlag(boolean flagForTimeBuy){
		this.flagForTimeBuy = flagForTimeBuy;
	}

	/**
	 * Creates the calendar once and the observer on all system settings, which only resets the
	 * fixed format string; the observer is registered while the view is attached.
	 */
	private void initClock() {
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        
        mFormatChangeObserver = new FormatChangeObserver();

        setFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        mTickerStopped = false;
        super.onAttachedToWindow();
        // Unregistering first keeps repeated attaches from registering the same observer twice.
        getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mFormatChangeObserver);
        // The Handler binds to the looper of the thread that attaches the view, so ticks and
        // setText calls run on that thread.
        mHandler = new Handler();
         
        mTicker = new Runnable() {
            public void run() {
                if (mTickerStopped) return;
                
                /**当前时间 = 服务器时间 + 设置服务器时间后经过的开机时长**/
                long currentTime = serverTime + SystemClock.elapsedRealtime() - distanceBoot;
                long distanceTime = endTime - currentTime;
                Log.i(TAG, "distanceTime = "+distanceTime);
                /**活动刚好到了结束时间**/
                if( distanceTime == 0 ){
                    TimeView.this.setText("00:00:00");
                    if(!flagForTimeBuy){
                    	setDateZero();
                    }
                    // Sets mTickerStopped, removes pending ticks and unregisters the observer; the
                    // post at the end of this run still happens, but that next run returns at the
                    // stopped check.
                    onDetachedFromWindow();
                }else 
                //小于0，说明已经过了结束时间
                if( distanceTime < 0 ){
                	TimeView.this.setText("00:00:00");
                	if(!flagForTimeBuy){
                    	setDateZero();
                    }
                }else{
                	if(flagForTimeBuy){
                		TimeView.this.setText(dealTimeNoday(distanceTime));
                	}else{
                		// Needs tv_date1 and tv_date2 set, since dealTime writes the day digits
                		// into them.
                		TimeView.this.setText(dealTime(distanceTime));
                	}
                	
                }

                invalidate();
                // One tick per second; a tick posted before detaching is removed on detach.
                mHandler.postDelayed(mTicker, 1000);
            }
        };

        // Runs the first tick at once so the text is filled in without waiting a second.
        mTicker.run();
    }
    
    //到了或者过了活动结束时间，天数也要显示为0
    protected void setDateZero() {
		tv_date1.setText("0");
		tv_date2.setText("0");
	}
	/**处理天数和时间**/
    private CharSequence dealTime(long distanceTime) {
    	
    	CharSequence time = "";
    	
    	// Only more than one full day left counts as having days; exactly one day goes to the else
    	// branch with day 0.
    	long distanceDay = distanceTime - DAY_UNIT;
    	if( distanceDay > 0 ){
    		// Example: 216,000,000 ms gives day 2 and passes the remaining 43,200,000 ms to
    		// TimeUtil.getTime; this writes the day field, which getDay returns.
    		day = (int) (distanceTime/DAY_UNIT);
    		time = TimeUtil.getTime( distanceTime - day*DAY_UNIT );
    	}else{
    		day = 0;
    		time = TimeUtil.getTime(distanceTime);
    	}
    	
    	/**利用两个textview来显示天数**/
    	if( distanceDay < 10 ){
    		tv_date1.setText("0");
    		tv_date2.setText(String.valueOf(day));
    	}else{
    		tv_date1.setText( String.valueOf(day/10) );
    		tv_date2.setText( String.valueOf(day%10) );
    	}
    	
    	return time;
	}
    //显示天数和时分秒
    private CharSequence dealTimeNoday(long distanceTime) {
    	// This local day shadows the field, so this path never updates getDay.
    	int day = (int) (distanceTime/DAY_UNIT);
    	long hour = (long)((distanceTime%DAY_UNIT)/HOUR_UNIT);
    	int min = (int)((distanceTime%DAY_UNIT)%HOUR_UNIT/MINUTE_UNIT);
    	// Example: 90,061,000 ms gives day 1, hour 1, minute 1, second 1, returned as
    	// "1天01:01:01"; the day count gets no zero padding.
    	int ss = (int)((distanceTime%DAY_UNIT)%HOUR_UNIT%MINUTE_UNIT/1000);
    	
    	String dayStr =day+"天";
    	
    	String seconds = null;
        String minutes = null;
        String hours = null;
    	
    	if (hour < 10) {
    		hours = "0" + hour;   
        } else {
        	hours = "" + hour;
        }
        
        if (min < 10) {
        	minutes = "0" + min;
        } else {
        	minutes = "" + min;
        }

        if (ss < 10) {
        	seconds = "0" + ss;
        } else {
        	seconds = "" + ss;
        }
        
        return dayStr + hours + ":" + minutes + ":" + seconds;
	}


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticker and unregisters the observer; attaching again registers it anew.
        mTickerStopped = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mTicker);
        }
        getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
    }

    private void setFormat() {
        mFormat = "yyyy-MM-dd hh:mm, EEEE";
    }

    private class FormatChangeObserver extends ContentObserver {
        public FormatChangeObserver() {
            // The Handler binds to the thread that builds the view, so onChange is delivered on
            // that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            setFormat();
        }
    }

    private Handler mHandler;
    private Runnable mTicker;
}
