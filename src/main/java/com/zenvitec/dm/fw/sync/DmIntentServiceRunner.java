/*
 * IntentService that runs one sync job per intent on its worker thread. It reads the job class
 * name from the "DmIntentService" extra, creates the job by reflection and calls its
 * onHandleIntent with the intent and base context. Any exception is logged and the next intent is
 * handled.
 */
package com.zenvitec.dm.fw.sync;

import android.app.IntentService;
import android.content.Intent;

import com.zenvitec.cm.CmLog;

public class DmIntentServiceRunner extends IntentService {

	//======================================
    // METHOD
    //======================================
	public DmIntentServiceRunner() {
		super(DmIntentServiceRunner.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String userClassName = intent.getStringExtra("DmIntentService");
			// A missing extra gives a null name, and the call throws; the catch below logs it.
			Class<?> userClass  = Class.forName(userClassName);
			// newInstance needs an accessible no-argument constructor on the job class.
			Object	 userService = userClass.newInstance();
			// A class that is not a DmIntentService is created but never run, and nothing is
			// logged.
			if(userService instanceof DmIntentService) {
				((DmIntentService)userService).onHandleIntent(intent, getBaseContext());
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
	}

}
