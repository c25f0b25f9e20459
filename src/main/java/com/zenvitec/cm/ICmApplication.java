/*
 * Services the host application provides to the cm code: a UI provider, the low-memory manager, a
 * debug flag and a tablet-size test.
 */
package com.zenvitec.cm;

import android.content.Context;

/**
 * What the cm package needs from the application.
 */
public interface ICmApplication {
	ICmUIProvider getUIProvider();

	ICmAppLowMemory getLowMemoryManager();

	boolean isDebug();

	/**
	 * @param context the context to judge; null for the current activity
	 */
	boolean isTabletSize(Context context);
}
