/*
 * Base for a controller that queues sync jobs by service list key and starts them through the
 * shared run manager. The constructor adds an internal handler to its event listener and registers
 * a receiver for its action, which is its class name, replacing any receiver already registered
 * for that action. pushService queues one job class with its params per key, and startServices
 * drains the queue, turning each entry into a runner intent. Events coming back from the receiver
 * pass through fireEvent to the listener and then to dispatchEvent. dispatchEvent hands each one
 * to the run manager's handler for its event key.
 */
package com.zenvitec.dm.fw.sync;

import android.content.Context;
import android.content.Intent;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.ICmEventHandler;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *-----------------------------------------------------------------------------
 * <pre>
 * Sync Controller Class (Primitive)
 * 
 * </pre>
 * 
 */
public abstract class DmIntentServiceController {

	public static enum PushServiceResult{
		/**
		 * The job was queued.
		 */
		Success,
		/**
		 * The key is already queued and not yet started; the new job was not added.
		 */
		DuplicateEntry,
	}
	
	//======================================
	// ATTRIBUTE
	//======================================
	public String getAction(){
		return _action;
	}
	/**
	 * Service list key mapped to a one-entry map of job class to its params; entries live here
	 * only until startServices takes them.
	 */
	private volatile ConcurrentHashMap<String, ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String,Serializable>>> _serviceList = new ConcurrentHashMap<>();

	/**
	 * Reserved param key carrying the force flag; startServices reads it and does not copy it to
	 * the intent.
	 */
	private final static String		INTENTSERVICE_ISFORCE	= "intentservice.isforce";
	//======================================
	// ATTRIBUTE : immutable
	//======================================
	private volatile CmEventListener<DmIntentServiceEventParams> _eventListener = new CmEventListener<>();
	//======================================
	// ATTRIBUTE : none mutable
	//======================================
	protected DmIntentServiceRunManager	_runMgr = DmIntentServiceRunManager.getInstance();
	/**
	 * Field initialisers run before the constructor body, so _action and _runMgr are ready when
	 * the constructor registers the receiver.
	 */
	private String						_action	= getClass().getName();

	//======================================

	protected DmIntentServiceController() {
		
		// Routes every fired event back into dispatchEvent on this controller.
		ICmEventHandler<DmIntentServiceEventParams> eventHandler = new ICmEventHandler<DmIntentServiceEventParams>() {
			
			@Override
			public void invoke(DmIntentServiceEventParams arg) {
				dispatchEvent(arg);
			}
		};
		_eventListener.add(eventHandler);
		
		// Overwrite is true, so a second controller of the same class takes over the receiver for
		// the shared action.
		_runMgr.createAndPustReceiver(this,true);
	}

	protected final PushServiceResult pushService(String serviceListKey, Class<? extends DmIntentService> clazz, ConcurrentHashMap<String, Serializable> hash) {
		return pushService(serviceListKey, clazz, hash, false);
	}
	
	protected final PushServiceResult pushService(String serviceListKey, Class<? extends DmIntentService> clazz, ConcurrentHashMap<String, Serializable> paramHash, boolean isForce) {
		// Only queued keys count as duplicates; once startServices removes a key, it can be pushed
		// again even while that job is running.
		if(_serviceList.containsKey(serviceListKey)){
			return PushServiceResult.DuplicateEntry;
		}
		ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String, Serializable>> hash = new ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String, Serializable>>();
		// A caller-supplied map is used as is and, when forced, receives the force flag itself.
		if(paramHash == null) {
			paramHash = new ConcurrentHashMap<String, Serializable>();
		}
		if(isForce) {
			// Autoboxed to Boolean, which is Serializable, so it fits the param map.
			paramHash.put(INTENTSERVICE_ISFORCE, true);
		}
		hash.put(clazz, paramHash);
		_serviceList.put(serviceListKey, hash);
		return PushServiceResult.Success;
		
	}
	
	public void startServices() {
		Iterator<Map.Entry<String, ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String, Serializable>>>> itre = _serviceList.entrySet().iterator();
		while(itre.hasNext()) {
			Map.Entry<String, ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String, Serializable>>> entry = itre.next();
			String sli = entry.getKey();
			ConcurrentHashMap<Class<? extends DmIntentService>, ConcurrentHashMap<String, Serializable>> hash = entry.getValue();
			// Each entry holds exactly one class, put by pushService.
			Class<? extends DmIntentService> clazz = hash.keySet().iterator().next();
			Intent intent = _runMgr.createIntentForIntentService(clazz);
			
			boolean isForce = false;
			
			// Every param except the force flag is copied to the intent as an extra for the job to
			// read.
			ConcurrentHashMap<String, Serializable> paramHash = hash.get(clazz);
			if(paramHash != null) {
				Iterator<String> itrep = paramHash.keySet().iterator();
				while(itrep.hasNext()) {
					String key = itrep.next();
					if(key.equals(INTENTSERVICE_ISFORCE)) {
						isForce = (Boolean)paramHash.get(key);
					} else {
						Serializable vseri = paramHash.get(key);
						intent.putExtra(key, vseri);
					}
				}
			}
			// Jobs start in the map's iteration order, which need not match push order.
			_runMgr.pushAndStartIntentService(sli, intent, DmIntentServiceController.this, isForce);
			
			// Removes the started entry, so a later startServices does not start it again.
			itre.remove();
			if(_serviceList.containsKey(sli)) {
				_serviceList.remove(sli);
			}
		}
		
	}

	
	protected void onReceiveDmIntentService(Context context, Intent intent) {
		
	}
	
	protected void onReceiveDmIntentServiceBeforeProcess(Context context, Intent intent) {
		
	}
	
	protected void onReceiveDmIntentServiceProcessOne(Context context, Intent intent) {
		
	}
	
	protected void onReceiveDmIntentServiceAfterProcess(Context context, Intent intent) {
		
	}
	
	/**
	 * Final no-op, so subclasses cannot react to the Destoroy lifecycle broadcast.
	 */
	protected final void onReceiveDmIntentServiceDestoroy(Context context, Intent intent) {
		// Overrideさせない為にfianl指定
	}

	public abstract void initIntentServices(DmSyncUserInfoBean userInfo);
	
	/**
	 * Handlers are stored by event key in the process-wide run manager, so a handler under
	 * "dm.system" gets the lifecycle events of every controller.
	 */
	void dispatchEvent(DmIntentServiceEventParams args) {
		String eventKey = args.getEventKey();
		ICmEventHandler<DmIntentServiceEventParams> eventHandler = _runMgr.getEventHandler(eventKey);
		if(eventHandler != null){
			eventHandler.invoke(args);
		}
	}

	/**
	 * The listener holds the handler added in the constructor, so this ends in dispatchEvent.
	 */
	void fireEvent(DmIntentServiceEventParams args){
		_eventListener.fire(args);
	}

}
