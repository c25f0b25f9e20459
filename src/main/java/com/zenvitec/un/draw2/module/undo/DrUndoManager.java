/*
 * Declares the undo hooks the drawing module calls: command models are created in the family given
 * by undoModel() and handed over between a pair of bracketing registration calls.
 */
package com.zenvitec.un.draw2.module.undo;

import com.zenvitec.df.model.IModel;

/**
 * Keeps the undo models of executed commands. Registration happens between beginRegistration and
 * endRegistration; the command models are created in the family of undoModel().
 */
public interface DrUndoManager {
	void beginRegistration();
	void endRegistration();

	/** Model under which command models are created while registering. */
	IModel undoModel();

	void registerUndoModel(IModel commandModel);
}
