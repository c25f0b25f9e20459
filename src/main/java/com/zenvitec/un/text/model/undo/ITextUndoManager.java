/*
 * Interface through which text edits group their undo data into named tasks; calls are bracketed
 * as start, any number of adds, then end.
 */
package com.zenvitec.un.text.model.undo;

import java.util.Map;

/**
 * Collects the undo data of a text edit. Data added between startEditTextTask and endEditTextTask
 * is undone and redone as one step.
 */
public interface ITextUndoManager {
	void startEditTextTask(String taskName);
	void endEditTextTask();

	/** Adds one piece of undo data (made by TextUndoDataCreator) to the current task. */
	void addUndoData(Map<String, Object> undoData);
}
