/*
 * Checks each serializable class once by reflection, walking ids upward from 1 and asking
 * ListUtils for each class name until it returns null, so ids after the first gap are never
 * checked. A class must load, implement ISerializable and declare a no-argument constructor.
 * Failures are only logged. A synchronized flag makes repeated initialize calls do nothing.
 */
package com.zenvitec.noteanytime;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ISerializable;
import com.zenvitec.cm.ListUtils;

/**
 * The classes that serialized lists in documents name by id (see ListUtils) are made by
 * reflection when a document is read. At start each of them is loaded and checked once, so that
 * a class that is missing or cannot be made shows in the log then, not as a broken document.
 */
public final class SerializableClasses {

	private static boolean sInitialized = false;

	private SerializableClasses() {
	}

	public static synchronized void initialize() {
		if (sInitialized) {
			return;
		}
		// The flag is set before the loop, so later callers return at once even if a check throws.
		sInitialized = true;
		for (int id = 1; ; ++id) {
			String name = ListUtils.classNameById(id);
			if (name == null) {
				break;
			}
			check(id, name);
		}
	}

	/**
	 * Returns whether the class of the id can be read from a document: it exists, is
	 * ISerializable and has a constructor without arguments.
	 */
	static boolean check(int id, String name) {
		try {
			Class<?> cls = Class.forName(name);
			if (!ISerializable.class.isAssignableFrom(cls)) {
				CmLog.error("SerializableClasses: class " + id + " is not ISerializable: " + name);
				return false;
			}
			cls.getDeclaredConstructor();
			return true;
		} catch (ClassNotFoundException e) {
			CmLog.error("SerializableClasses: class " + id + " is missing: " + name);
		} catch (NoSuchMethodException e) {
			CmLog.error("SerializableClasses: class " + id + " has no default constructor: " + name);
		}
		return false;
	}
}
