/*
 * Receives broadcasts for one controller's action and turns them into controller calls and events.
 * It splits the extras into the four reserved values and a map of all other params. A broadcast
 * whose event is "dm.system" and message is "dm.start" goes to the lifecycle hook named by its
 * kind; any other goes to the general hook. In both cases it then fires an event built from the
 * same values through the controller.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DmIntentServiceBroadcastReceiver extends DmBroadcastReceiver {

	//======================================
	// ATTRIBUTE
	//======================================
	public final static  String ATTRIBUTE_NAME_ACTION 		= "DmIntentServiceBroadcastReceiver.action";
	/**
	 * These key names are shared with DmIntentService and DmIntentServiceRunManager, which write
	 * the extras this class reads.
	 */
	public final static  String ATTRIBUTE_NAME_SERVICE_LIST_KEY 	= "DmIntentServiceBroadcastReceiver.servicelistKey";
	public final static  String ATTRIBUTE_NAME_KIND_KEY 	= "DmIntentServiceBroadcastReceiver.kindKey";
	public final static  String ATTRIBUTE_NAME_EVENT_KEY 	= "DmIntentServiceBroadcastReceiver.eventKey";
	public final static  String ATTRIBUTE_NAME_MESSAGE_KEY 	= "DmIntentServiceBroadcastReceiver.messageKey";

	//======================================
	// ATTRIBUTE : none mutable
	//======================================
	private DmIntentServiceController _ctrl;

	//======================================

	protected void setDmIntentServiceController(DmIntentServiceController ctrl) {
		// Replaces the controller only; the action, and so the registered filter, stays the one
		// given at construction.
		_ctrl = ctrl;
	}
	
	public DmIntentServiceBroadcastReceiver(DmIntentServiceController ctrl) {
		// The action is the controller's class name, which is also the action DmIntentService
		// broadcasts with.
		super(ctrl.getAction());
		_ctrl = ctrl;
	}

	//======================================
	// METHOD
	//======================================

	@Override
	public final void onReceive(Context context, Intent intent) {

		// extras other than the reserved keys are passed on as extra params
		ConcurrentHashMap<String, Serializable> exparams = new ConcurrentHashMap<String, Serializable>();

	    // The loop needs extras: getExtras returns null when the intent has none.
	    Bundle extras = intent.getExtras();

		// These defaults stay "" only if the key is absent; an extra stored as null, such as the
		// null kind from the short sendBroadcast overloads, sets them to null.
		String sk = "";
		String kindKey = "";
		String eventKey = "";
		String messageKey = "";

		for( String key: extras.keySet()) {
			if( key.equals(ATTRIBUTE_NAME_SERVICE_LIST_KEY) ) {
				sk = extras.getString(key);
			} else if( key.equals(ATTRIBUTE_NAME_KIND_KEY) ) {
				kindKey = extras.getString(key);
			} else if( key.equals(ATTRIBUTE_NAME_EVENT_KEY) ) {
				eventKey = extras.getString(key);
			} else if( key.equals(ATTRIBUTE_NAME_MESSAGE_KEY) ) {
				messageKey = extras.getString(key);
			} else {
				// ConcurrentHashMap refuses null values, so a non-reserved extra with a null value
				// throws here.
				exparams.put(key, extras.getSerializable(key));
			}
		}
		
		// Example: kind "ProcessOne", event "dm.system", message "dm.start" reaches the ProcessOne
		// hook; the same kind with any other event goes to the general hook.
		if(kindKey != null && eventKey != null && eventKey.equals("dm.system") 
				&& messageKey != null && messageKey.equals("dm.start")){
			
			if(kindKey.equals("BeforeProcess")) {
				_ctrl.onReceiveDmIntentServiceBeforeProcess(context, intent);
			} 
			else if(kindKey.equals("ProcessOne")) {
				_ctrl.onReceiveDmIntentServiceProcessOne(context, intent);
			}
			else if(kindKey.equals("AfterProcess")) {
				_ctrl.onReceiveDmIntentServiceAfterProcess(context, intent);
			}
			else if(kindKey.equals("Destoroy")) {
				_ctrl.onReceiveDmIntentServiceDestoroy(context, intent);
			}
			
			// イベント配信*** ここから
			_ctrl.fireEvent(DmIntentServiceEventParams.newDmBackgroundContext(_action, sk, kindKey, eventKey, messageKey, exparams));
			// イベント配信*** ここまで
			
			return;
		}
		// Reached by every broadcast that is not a lifecycle triple; the event is still fired
		// afterwards.
		_ctrl.onReceiveDmIntentService(context, intent);
		
		// イベント配信*** ここから
		_ctrl.fireEvent(DmIntentServiceEventParams.newDmBackgroundContext(_action, sk, kindKey, eventKey, messageKey, exparams));
		// イベント配信*** ここまで
		
	}
}
