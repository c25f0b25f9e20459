/*
 * Clears the drive managers' static instances and the initialised flag by reflection, then runs
 * both initialisers again. Tests call reset before signing in or making notes.
 */
package com.zenvitec.dm;

import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.sd.SdDriveManagerInitializer;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.SdPrivateDriveManagerInitializer;

import java.lang.reflect.Field;

/**
 * Test helper: each Robolectric test is a new app process with a new data folder, but the drive managers' singletons
 * live on in the JVM with the databases of an earlier test. This drops them and initialises the drives as the app's
 * start (NtStartup) does.
 */
public final class FreshDrives {
	private FreshDrives() { }

	public static void reset() throws Exception {
		set(SdPrivateDriveManager.class, "_instance", null);
		set(SdPrivateDriveManager.class, "_isInitialized", false);
		set(DvmDriveManager.class, "_instance", null);
		SdPrivateDriveManagerInitializer.doInitialize();
		SdDriveManagerInitializer.doInitialize();
	}

	/**
	 * Writes a static field by name, so null is passed as the target object; setAccessible allows
	 * writing the private field.
	 */
	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
