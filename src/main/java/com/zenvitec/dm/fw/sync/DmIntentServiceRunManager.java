/*
 * Process-wide singleton that coordinates sync runs across controllers and jobs. It holds the
 * global inService flag, the started jobs by service list key with their force flag, one
 * registered receiver per controller action, a shared runtime value map and event handlers by
 * event key. Controllers register receivers and start jobs through it. DmIntentService reads
 * inService and isForce when a job begins and unregisters the job when it ends. stopServices turns
 * inService off and drops jobs that are not forced, and only init turns it back on.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmIntentServiceRunManager {
	//======================================
    // ATTRIBUTE
    //======================================
	private static DmIntentServiceRunManager _mgr = new DmIntentServiceRunManager();
	/**
	 * Starts true; after stopServices it stays false until init is called.
	 */
	private volatile boolean	_inService = true;
	/**
	 * Shared values for any caller; ConcurrentHashMap refuses null keys and values, so putValue
	 * with a null throws.
	 */
	private volatile ConcurrentHashMap<String,Object>	_runtimeContext = new ConcurrentHashMap<String, Object>();
	
	/**
	 * One receiver per controller action, the controller's class name.
	 */
	private ConcurrentHashMap<String,DmIntentServiceBroadcastReceiver>	_recieverMap 	= new ConcurrentHashMap<String, DmIntentServiceBroadcastReceiver>();
	
	/**
	 * One handler per event key; putEventHandler replaces any previous one.
	 */
	private volatile ConcurrentHashMap<String, ICmEventHandler<DmIntentServiceEventParams>>	eventListenerStore  = new ConcurrentHashMap<String, ICmEventHandler<DmIntentServiceEventParams>>();
	
	/**
	 * Jobs started but not yet finished, by service list key; the force flag lets a job outlive
	 * stopServices.
	 */
	private volatile ConcurrentHashMap<String,DmIntent> _startedIntents = new ConcurrentHashMap<>();
	/**
	 * Inner class, so instances are created through an enclosing manager as in
	 * pushAndStartIntentService.
	 */
	class DmIntent {

		Boolean _isForce = false;
		Intent _intent;
		DmIntent(Intent intent, boolean isForce) {
			_intent 	= intent;
			_isForce 	= isForce;
		}
	}
	
	//======================================

	//======================================
	// METHOD
	//======================================
	
	public boolean inService() {
		return _inService;
	}
	
	public Object getValue(String propertyName){
		return _runtimeContext.get(propertyName);
	}
	public void putValue(String propertyName, Object value){
		_runtimeContext.put(propertyName, value);
	}
	
	public Map<String,Object> getReadOnlyContext(){
		// Read-only view of the live map, so later putValue calls show through it.
		return Collections.unmodifiableMap(_runtimeContext);
	}
	
	public static DmIntentServiceRunManager getInstance() {
		return _mgr;
	}

	//======================================
	// METHOD : constructor
	//======================================
	private DmIntentServiceRunManager() {
	}
	
	//======================================
	// METHOD
	//======================================
	@Override
	protected void finalize() throws Throwable {
		terminate();
		super.finalize();
	}
	
	private synchronized void terminate(){
		// Clears the maps without unregistering the receivers from the context.
		_recieverMap.clear();
		_runtimeContext.clear();
	}

	protected synchronized void unregisterReceiver(DmIntentServiceController controller){
		final Context context = CmUtils.getApplicationContext();
		String action = controller.getAction();
		// Does nothing when no receiver is stored for the controller's action.
		if(_recieverMap.containsKey(action)){
			DmIntentServiceBroadcastReceiver receiver 
				= _recieverMap.get(action);
			context.unregisterReceiver(receiver);
			_recieverMap.remove(action);
		}
	}
	
	protected synchronized DmIntentServiceBroadcastReceiver createAndPustReceiver(DmIntentServiceController controller, boolean isOvewrite){
		final Context context = CmUtils.getApplicationContext();
		String action = controller.getAction();
		// With overwrite the old receiver is unregistered and replaced; without it, null is
		// returned and the old one stays.
		if(_recieverMap.containsKey(action)){
			if(isOvewrite){
				DmIntentServiceBroadcastReceiver receiver 
					= _recieverMap.get(action);
				context.unregisterReceiver(receiver);
				_recieverMap.remove(action);
			}else{
				return null;
			}
		}
		
		DmIntentServiceBroadcastReceiver receiver = new DmIntentServiceBroadcastReceiver(controller);
		
		_recieverMap.put(action, receiver);
		// From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED keeps out broadcasts from
		// other apps, matching the setPackage used when jobs broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, receiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, receiver.getIntentFilter());
		}
		
		return receiver;
	}
	
	public boolean isRunningAny() {
		return (_startedIntents.size() > 0);
	}
	
	public boolean isRunning(String serviceListKey) {
		return _startedIntents.containsKey(serviceListKey);
	}
	
	public boolean isForce(String serviceListKey) {
		// False when no entry exists, for example after the job finished or stopServices removed
		// it.
		DmIntent di = _startedIntents.get(serviceListKey);
		if(di != null) {
			return di._isForce;
		}
		return false;
	}

	void pushAndStartIntentService(String servicelistKey, Intent intent, DmIntentServiceController controller) {
		pushAndStartIntentService(servicelistKey, intent, controller, false);
	}
	void pushAndStartIntentService(String servicelistKey, Intent intent, DmIntentServiceController controller, boolean isForce) {
		DmIntentServiceRunManager mgr = DmIntentServiceRunManager.getInstance();
		
		String action = controller.getAction();
        // These extras are what DmIntentService.onHandleIntent reads back as its action and
        // service list key.
        intent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_ACTION, action);
		intent.putExtra(DmIntentServiceBroadcastReceiver.ATTRIBUTE_NAME_SERVICE_LIST_KEY, servicelistKey);
		DmIntent di = mgr.new DmIntent(intent, isForce);
		// Registered before the service starts, so isForce and isRunning already hold when the job
		// checks them; an existing entry with the same key is replaced.
		_startedIntents.put(servicelistKey, di);
		final Context context = CmUtils.getApplicationContext();
		// IntentService handles queued intents one at a time on its worker thread, so jobs run in
		// the order they were started.
		context.startService(intent);
	}
	
	public Intent createIntentForIntentService(Class<? extends DmIntentService> userService) {
		final Context context = CmUtils.getApplicationContext();
		Intent intent = null;
		try {
			// 【インテントサービス作成１】
			intent = new Intent(context, DmIntentServiceRunner.class);
			// 【インテントサービス作成２】
			intent.putExtra("DmIntentService", userService.getName());

		} catch (Exception e) {
			// On an exception the intent stays null and null is returned.
			CmLog.error(e);
		}
		return intent;
	}
	
	public synchronized void init() {
		_inService = true;
		CmLog.debug("DmIntentServiceRunManager : "	+ "----- INIT SERVICE !! -----");
	}
	
	public synchronized void stopServices() {
		// A repeated call returns at once, leaving the map unchanged.
		if(!_inService) {
			return; 
		}
		_inService = false;
		CmLog.debug("DmIntentServiceRunManager : "	+ "----- STOP SERVICE !! -----");
		
		Iterator<Map.Entry<String, DmIntent>> itr = _startedIntents.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, DmIntent> entry = itr.next();
			String sk = entry.getKey();
			DmIntent intent = entry.getValue();
			// Example: with A forced and B not, A keeps its entry and still runs with the
			// "(FORCE)" log, while B's run finds isForce false and returns.
			if(intent._isForce) {
				// 強制実行の場合はなにもしない。
			} else {
				// Iterators over ConcurrentHashMap allow removal while iterating.
				itr.remove();
				if(_startedIntents.containsKey(sk)) {
					_startedIntents.remove(sk);
				}
			}

		}
	}
	
	synchronized void unregistStartedIntent(String action, String servicelistKey) {
		// Removes by key only; nothing here uses the action.
		if(_startedIntents.containsKey(servicelistKey)) {
			_startedIntents.remove(servicelistKey);
		}
	}

	public void putEventHandler(String eventKey, ICmEventHandler<DmIntentServiceEventParams> hEvent) {
		eventListenerStore.put(eventKey, hEvent);
	}
	
	public void removeEventHandler(String eventKey) {
		eventListenerStore.remove(eventKey);
	}
	
	public void clearEventHandler() {
		eventListenerStore.clear();
	}
	
	public ICmEventHandler<DmIntentServiceEventParams> getEventHandler(String eventKey) {
		// Null when no handler is stored for the key, which dispatchEvent checks for.
		return eventListenerStore.get(eventKey);
	}
	
}
