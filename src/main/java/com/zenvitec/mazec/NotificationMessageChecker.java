/*
 * Manages at most one live NotificationMessageChecker thread, started through a class-locked
 * startChecking. A new thread is started only if none is alive, at least CHECK_TIME_SPAN has
 * passed since the stored "last_notifed_datetime" preference, and the active network is connected.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * 通知メッセージのチェッククラス
 */
public class NotificationMessageChecker extends Thread {
	
	private static NotificationMessageChecker instance_;
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int SOCKET_TIMEOUT = 3000;
	private static final String RESPONSE_CHAR_SET = "UTF-8";
	private static final String NOTIFY_TAG = "mazec-msg";
	private static final String KEY_SEQ = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MSG = "msg";
	private static final String KEY_URL = "url";
	/**
	 * 86400000 * 7 = 604800000 ms, which still fits in an int before being widened to long.
	 */
	public static final long CHECK_TIME_SPAN = 86400000 * 7; // 一週間
	
    /**
     * メッセージのチェックを開始する
     */
    public static void startChecking() {
    	
    	synchronized(NotificationMessageChecker.class) {
    	    // Returns while a previous checker is still running, so two checks never run together
    	    // through this method.
    	    if( (instance_ != null) && (instance_.isAlive() == true) ) {
        		return;
    	    }
    	    
    	    // A finished thread is dropped here, so every early return below leaves instance_
    	    // null.
    	    instance_ = null;
    	    
    	    Context applicationContext = MazecIms.getInstance();
    	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
    	    
    	    // -1 means the preference was never stored. The lastCheckTime > 0 test below then lets
    	    // the check proceed immediately. With a stored value T, checks are skipped until now
    	    // reaches T + 604800000.
    	    long lastCheckTime = pref.getLong("last_notifed_datetime", -1);
    	    long now = System.currentTimeMillis();
    		
    		// 前回からCHECK_TIME_SPAN以上経過しているかチェックする
    		if( (lastCheckTime > 0) && (now < (lastCheckTime + CHECK_TIME_SPAN))) {
    			return;
    		}
    		
    		ConnectivityManager cmgr =
    			(ConnectivityManager)(applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE));
    		NetworkInfo activeInfo = cmgr.getActiveNetworkInfo();
    		if( (activeInfo == null) || (activeInfo.isConnected() == false) ) {
    			// ネットワークに繋がっていないときはチェックしない
    			return;
    		}
    		
    		instance_ = new NotificationMessageChecker();
    		instance_.start();
    	}
    }
    
    public static void stopChecking() {
    	
    	synchronized(NotificationMessageChecker.class) {
    		// Only drops the reference and does not interrupt a running thread. The next
    		// startChecking then sees null and may start another one.
    		instance_ = null;
    	}
    }

    @Override
    public void run() {
    }
}
