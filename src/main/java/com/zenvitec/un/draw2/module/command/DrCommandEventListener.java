/*
 * Observer of command execution, with one ignore check and eight handlers, one per
 * DrCommandEventType. Every handler receives the command and its direction, and the undo and
 * collaboration pairs also receive a model.
 */
package com.zenvitec.un.draw2.module.command;

import com.zenvitec.df.model.IModel;
import com.zenvitec.un.draw2.module.command.direction.DrDirection;

/**
 * Follows the commands that a DrCommandManager executes. Each handler is called only when
 * ignoreCommandEventType returns false for its event.
 */
public interface DrCommandEventListener {
	boolean ignoreCommandEventType(DrCommandEventType type, DrCommand command, DrDirection direction);

	void handleDidBeginCommand(DrCommand command, DrDirection direction);
	void handleWillExecuteCommand(DrCommand command, DrDirection direction);
	void handleDidExecuteCommand(DrCommand command, DrDirection direction);
	/**
	 * The undo pair receives the command model, while the collaboration pair below receives the
	 * direction model instead.
	 */
	void handleWillRegisterUndoModel(IModel commandModel, DrCommand command, DrDirection direction);
	void handleDidRegisterUndoModel(IModel commandModel, DrCommand command, DrDirection direction);
	void handleWillSendCollaborationData(IModel directionModel, DrCommand command, DrDirection direction);
	void handleDidSendCollaborationData(IModel directionModel, DrCommand command, DrDirection direction);
	void handleWillEndCommand(DrCommand command, DrDirection direction);
}
