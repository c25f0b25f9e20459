/*
 * Eight event points, declared in the same order as the matching DrCommandEventListener handlers.
 */
package com.zenvitec.un.draw2.module.command;

/**
 * Points in DrCommandManager's execution of a command at which the event listener is called.
 */
public enum DrCommandEventType {
	DID_BEGIN_COMMAND,
	WILL_EXECUTE_COMMAND,
	DID_EXECUTE_COMMAND,
	WILL_REGISTER_UNDO_MODEL,
	DID_REGISTER_UNDO_MODEL,
	WILL_SEND_COLLABORATION_DATA,
	DID_SEND_COLLABORATION_DATA,
	WILL_END_COMMAND,
}
