/*
 * Base for one sync job that DmIntentServiceRunner creates by reflection and runs on its worker
 * thread. onHandleIntent reads the controller action and service list key from the intent and
 * checks the shared run manager. Then it calls beforeProcess, processOne and afterProcess in that
 * order, sending a lifecycle broadcast before each. The broadcasts go out with the controller's
 * action, so that controller's receiver turns them into hook calls and events. Only the status
 * from processOne changes any state: it can stop the run manager and set the shared
 * DmDCSyncManager error flag.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 同期の基本処理モジュール.
 * 
 * 同期処理を行うモジュールを作成する場合は、こちらを継承して実装ください.
 */
public abstract class DmIntentService{
	
	//======================================
    // INNNER CLASS
    //======================================
    public enum StatusCode {
        /**
         * No effect on the run: nothing is stopped and no error flag is set.
         */
        Success,
        /**
         * Sets the shared error flag and logs a warning, but later queued runs still proceed.
         */
        FailSkipNext,
        /**
         * Also stops the run manager, so later runs that are not forced return without processing.
         */
        FatalStopError,
    }
    
	//======================================
    // ATTRIBUTE
    //======================================
	private Context		_baseContext;
	/**
	 * Starts empty and is replaced by the extra in onHandleIntent; it becomes null if the extra is
	 * missing.
	 */
	private String		_action 	= "";
	private String		_servicelistKey = "";
	
	//======================================
    // METHOD : child must be overriden
    //======================================
	public abstract StatusCode beforeProcess(Intent primitiveIntent);

	/**
	 * The only hook whose returned status is acted on; null is treated like Success.
	 */
	public abstract StatusCode processOne(Intent primitiveIntent);
	
	public abstract StatusCode afterProcess(Intent primitiveIntent);
	

	//======================================
    // METHOD
    //======================================
    protected DmIntentService(){
    }

	protected final void onHandleIntent(Intent primitiveIntent, Context baseContext) {

		// Must be set before any broadcast, because sendBroadcast reads _action and _baseContext
		// to address the intent.
		_baseContext 	= baseContext;
		_action 		= primitiveIntent.getStringExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_ACTION);
		_servicelistKey = primitiveIntent.getStringExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_SERVICE_LIST_KEY);

		DmIntentServiceRunManager mgr = DmIntentServiceRunManager.getInstance();		
		// True only if pushAndStartIntentService registered this key as forced and the entry is
		// still present.
		boolean isForce = mgr.isForce(_servicelistKey);
		if(mgr.inService()) {
			if(isForce) {
				CmLog.debug("DmIntentService : %s : %s : %s", _action, _servicelistKey, "(FORCE) START");
			} else {
				CmLog.debug("DmIntentService : %s : %s : %s", _action, _servicelistKey, "START");
			}
		} else {
			if(isForce) {
				CmLog.debug("DmIntentService : %s : %s : %s", _action, _servicelistKey, "(FORCE) START <Stop instruction is normal service...>");
			} else {
				// When the manager is stopped and the run is not forced, it returns with no
				// broadcasts or hooks; stopServices has already dropped the non-forced entry.
				return;
			}
		}

		StatusCode sc;
		
		// Each lifecycle broadcast carries kind, event "dm.system" and message "dm.start", the
		// exact triple the receiver needs to route it to a lifecycle hook.
		sendBroadcast("BeforeProcess", "dm.system", "dm.start", null);
		// This status is overwritten by processOne's result before it is read.
		sc = beforeProcess(primitiveIntent);

		sendBroadcast("ProcessOne", "dm.system", "dm.start", null);
		sc = processOne(primitiveIntent);
        if(sc != null) {
                switch(sc){
                case FatalStopError:
            		// Stops the run manager first, so runs that are queued later and not forced
            		// see inService false and return.
            		mgr.stopServices();
            		DmDCSyncManager._errorOccurred = true;
                    CmLog.error("DmIntentService : FatalStopError !! : %s : %s", _action, _servicelistKey);
                    break;
                case FailSkipNext:
            		DmDCSyncManager._errorOccurred = true;
                    CmLog.warn("DmIntentService : FailSkipNext !! : %s : %s", _action, _servicelistKey);
                    break;
                case Success:
                default:
                    break;
                }
        }

		sendBroadcast("AfterProcess", "dm.system", "dm.start", null);
		sc = afterProcess(primitiveIntent);
		
		// Removes the tracking entry only after afterProcess, so isRunning stays true for the
		// whole run; if a hook throws, this line is not reached and the entry stays.
		mgr.unregistStartedIntent(_action, _servicelistKey);

		if(isForce) {
			CmLog.debug("DmIntentService : %s : %s : %s", _action, _servicelistKey, "(FORCE) END");
		} else {
			CmLog.debug("DmIntentService : %s : %s : %s", _action, _servicelistKey, "END");
		}

	}	
	
    protected String getActionName() {
    	return _action;
    }

    protected String getServiceKey() {
    	return _servicelistKey;
    }
    
	protected Context getBaseContext() {
		return _baseContext;
	}

	public void onDestroy() {
		// The kind is spelled "Destoroy" because the receiver compares against exactly this
		// string.
		sendBroadcast("Destoroy", "dm.system", "dm.start", null);		
	}
	
	/**
	 * The shorter overloads send a null kind, so the receiver routes them to the general
	 * onReceiveDmIntentService hook, not a lifecycle hook.
	 */
	protected void sendBroadcast(String eventKey, String message) {
		sendBroadcast(
				null, 
				eventKey, 
				message, 
				null);
	}
	protected void sendBroadcast(String eventKey, String message, HashMap<String, Serializable> exparams) {
		sendBroadcast(
				null, 
				eventKey, 
				message, 
				exparams);
	}

	protected void sendBroadcast(String intentKind, String eventKey, String message, HashMap<String, Serializable> exparams) {
		final Intent intent = new Intent();
		// Uses the controller action taken from the incoming intent, the one action its receiver
		// filters on; setPackage keeps delivery inside this app.
		intent.setAction(_action);
		intent.setPackage(_baseContext.getPackageName());
		
		intent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_SERVICE_LIST_KEY, 	_servicelistKey);
		intent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_KIND_KEY, 	intentKind);
		intent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_EVENT_KEY, 	eventKey);
		intent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_MESSAGE_KEY, 	message);
		// Extra params go out as plain extras; a key equal to a reserved name would overwrite that
		// value.
		if(exparams != null){
			Iterator<String> itr = exparams.keySet().iterator();
			while(itr.hasNext()){
				String key = itr.next();
				intent.putExtra(key, exparams.get(key));
			}
		}
		_baseContext.sendBroadcast(intent);
	}
	
}
