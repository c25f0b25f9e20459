/*
 * Each method receives the command being run or queried; performCommand also gets the options, and
 * the enable and select methods get the current enabled flag and selection index.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;

/**
 * A handler that NtCommandManager asks to run a command and to work out its menu state.
 * Each method returns true when it handled the step (for processInhibitCommand: when the
 * command must be disabled).
 */
public interface ICommandProcessor {
	public boolean performCommand(NtCommand command, CmContext options);
	public boolean processInhibitCommand(NtCommand command);
	public boolean processEnableCommand(NtCommand command, boolean enable);
	public boolean processSelectCommand(NtCommand command, int select);
}
