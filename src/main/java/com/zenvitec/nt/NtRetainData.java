/*
 * Every method holds the instance lock, so threads may set, read and clear entries concurrently.
 */
package com.zenvitec.nt;

import java.util.HashMap;

/**
 * Objects the editor keeps across a recreation of its activity (document editor, viewport,
 * cursors, soft-input state), stored under string keys.
 */
public class NtRetainData {

	private final HashMap<String, Object> _data = new HashMap<String, Object>();

	public synchronized void set(String key, Object value) {
		// Storing null removes the key, so get gives null both for keys never set and for cleared
		// ones.
		if (value == null) {
			_data.remove(key);
		} else {
			_data.put(key, value);
		}
	}

	public synchronized Object get(String key) {
		return _data.get(key);
	}

	public synchronized void clear() {
		_data.clear();
	}
}
