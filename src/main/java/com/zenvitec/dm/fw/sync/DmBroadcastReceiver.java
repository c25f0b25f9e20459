/*
 * Base broadcast receiver bound to a single action string given at construction. getIntentFilter
 * builds a filter matching only that action, for use when the receiver is registered. getString
 * reads one string extra from a received intent.
 */
package com.zenvitec.dm.fw.sync;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public abstract class DmBroadcastReceiver extends BroadcastReceiver {
    //======================================
    // ATTRIBUTE
    //======================================
    protected String	_action = "";

    //======================================
    // METHOD
    //======================================
    protected DmBroadcastReceiver(String action) {
    	_action = action;
    }

	protected IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // One action only, so the receiver sees just broadcasts sent with exactly this action.
        intentFilter.addAction(_action);
        return intentFilter;
    }
	
    protected String getString(Intent intent, String key) {
        Bundle extras = intent.getExtras();
        String str;
        // The intent must carry extras: getExtras returns null when it has none, and this call
        // would then throw.
        str = extras.getString(key);
        return str;
    }
}
