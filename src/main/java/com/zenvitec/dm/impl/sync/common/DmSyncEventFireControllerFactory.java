package com.zenvitec.dm.impl.sync.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Event management class. Use at those events
 * Generation of consistency is guaranteed.
 */
public class DmSyncEventFireControllerFactory {
	// instance
	private static DmSyncEventFireControllerFactory _instance = new DmSyncEventFireControllerFactory();
	
	// controller map registered with event key
	/**
	 * event key, controller
	 */
	private volatile ConcurrentHashMap<String, DmSyncEventFireIntentServiceController> _controllerMap 
	= new ConcurrentHashMap<String, DmSyncEventFireIntentServiceController>();
	
	/**
	 * prohibit external instantiation
	 */
	private DmSyncEventFireControllerFactory(){}
	
	/**
	 * Get instance.
	 */
	public static DmSyncEventFireControllerFactory getInstance(){
		// The single instance is created eagerly when the class loads.
		return _instance;
	}
	
	/**
	 * Create a controller.
	 * If eventName is the key and already exists, do not generate
	 * @param eventName event name used as key
	 */
	public final synchronized DmSyncEventFireIntentServiceController createController(String eventName){
		// The method is synchronized so that two callers with the same event name receive one
		// shared controller. The containsKey/put pair on its own would not be atomic.
		DmSyncEventFireIntentServiceController controller = null;
		if(_controllerMap.containsKey(eventName)){
			controller = _controllerMap.get(eventName);
		}else{
			controller = new DmSyncEventFireIntentServiceController();
			_controllerMap.put(eventName, controller);
		}
		return controller;
	}
	
	/**
	 * Initialization process.
	 */
	public synchronized void init(){
		// Drops every registered controller, so later createController calls build new ones.
		// Callers already holding an old controller keep using it.
		_controllerMap.clear();
	}
	
}
