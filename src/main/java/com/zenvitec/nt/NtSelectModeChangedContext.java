/*
 * Immutable broadcast carrying the new select mode, an int fixed at construction that receivers
 * read through getSelectMode.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * Broadcast when the select tool's mode (its index in the select tool settings) changes.
 */
public class NtSelectModeChangedContext extends BroadcastContext {
	private final int _selectMode;

	public NtSelectModeChangedContext(int selectMode) {
		_selectMode = selectMode;
	}

	public int getSelectMode() {
		return _selectMode;
	}
}
