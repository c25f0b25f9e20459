/*
 * Lets code register and unregister listeners for a low-memory signal. onApplicationLowMemory is
 * the call that passes that signal on to every listener registered at that moment.
 */
package com.zenvitec.cm;

/**
 * The application-wide low memory event.
 */
public interface ICmAppLowMemory {

	/**
	 * Receives the low memory event.
	 */
	interface ILowMemoryListener {
		void didReceiveMemoryWarning();
	}

	/** Fires the low memory event to every listener. */
	void onApplicationLowMemory();

	void addLowMemoryEventListener(ILowMemoryListener listener);

	void removeLowMemoryEventListener(ILowMemoryListener listener);
}
