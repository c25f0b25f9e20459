/*
 * Immutable broadcast carrying both the edit mode and the tool mode, so receivers read the whole
 * new state from one event.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.BroadcastContext;

/**
 * Broadcast when the note's edit mode or tool mode changes.
 */
public class NtToolModeChangedContext extends BroadcastContext {
	private final NtDocument.EditMode _editMode;
	private final NtDocument.ToolMode _toolMode;

	public NtToolModeChangedContext(NtDocument.EditMode editMode, NtDocument.ToolMode toolMode) {
		_editMode = editMode;
		_toolMode = toolMode;
	}

	public NtDocument.EditMode getEditMode() {
		return _editMode;
	}

	public NtDocument.ToolMode getToolMode() {
		return _toolMode;
	}
}
