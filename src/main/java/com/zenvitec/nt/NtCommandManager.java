/*
 * Tracks per-command enabled and selected states and sends each command, with its state changes,
 * to an ICommandProcessor given at construction. execCommand runs a command only when its stored
 * enabled flag allows it, and execCommandOnBackground queues that same path on a background task.
 * enableCommand and selectCommand record the new state in this manager's maps before asking the
 * processor to apply it, so the stored state stands even if the processor throws. Exceptions from
 * the processor are logged and reported as a false result; they are not rethrown.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;

import java.util.HashMap;
import java.util.Map;

public class NtCommandManager {
	public static final NtCommand SEND_COMMAND_IDS[] = {
			NtCommand.CMD_OPEN_PAGELIST,
			NtCommand.CMD_OPEN_JUMPLIST,
			NtCommand.CMD_CUT,
			NtCommand.CMD_COPY,
			NtCommand.CMD_VC_AUDIO_COPY,
			NtCommand.CMD_COLLABO_NEW_NORMAL_DOCUMENT,
			NtCommand.CMD_COLLABO_NEW_COLLABO_DOCUMENT,
			NtCommand.CMD_COLLABO_DISTRIBUTE,
			NtCommand.CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE,
			NtCommand.CMD_COLLABO_DISTRIBUTE_BY_APPLICATION,
			NtCommand.CMD_COLLABO_DISTRIBUTE_BY_FILE,
			NtCommand.CMD_COLLABO_DISTRIBUTE_BY_CUSTOMAPP,
			NtCommand.CMD_SEND_TARGET_SERVICE_APPLICATION,
			NtCommand.CMD_SEND_TARGET_SERVICE_FILE,
			NtCommand.CMD_SEND_TARGET_SERVICE_WEBDAV,
			NtCommand.CMD_SEND_TARGET_SERVICE_ALBUM,
			NtCommand.CMD_SEND_TARGET_SERVICE_PRINTER,
			NtCommand.CMD_SEND_TARGET_SERVICE_PDFPREVIEW,
			NtCommand.CMD_SEND_TARGET_SERVICE_MAIL,
			NtCommand.CMD_SEND_TARGET_SERVICE_ITUNES,
			NtCommand.CMD_SEND,
			NtCommand.CMD_SEND_ALBUM,
			NtCommand.CMD_SEND_FILE_FORMAT_JPEG,
			NtCommand.CMD_SEND_FILE_FORMAT_JPEG_ALL,
			NtCommand.CMD_SEND_FILE_FORMAT_PDF,
			NtCommand.CMD_SEND_FILE_FORMAT_HAYABUSADOC,
			NtCommand.CMD_SEND_APL_FORMAT_JPEG,
			NtCommand.CMD_SEND_APL_FORMAT_PDF,
			NtCommand.CMD_SEND_APL_FORMAT_JPEG_ALL,
			NtCommand.CMD_SEND_APL_FORMAT_HAYABUSADOC,
			NtCommand.CMD_SAVE_ALBUM_SELECTION,
			NtCommand.CMD_SAVE_ALBUM_THISPAGE,
			NtCommand.CMD_SAVE_ALBUM_ALLPAGE,
			NtCommand.CMD_SHOW_PREVIEW_DOCUMENT,
			NtCommand.CMD_PRINT_DOCUMENT,
	};
	static final public String CANCEL_KEY_PAGERESTORE = "RestoringPage";
	
	private ICommandProcessor _processor;
	private Map<NtCommand, Boolean> _enableStates;
	private Map<NtCommand, Integer> _selectStates;
	
	public NtCommandManager(ICommandProcessor processor) {
		_processor = processor;
		_enableStates = new HashMap<NtCommand, Boolean>();
		_selectStates = new HashMap<NtCommand, Integer>();
	}

	public enum Grayout {
		AUTO,
		DISABLE,
		ENABLE
	}

	/**
	 * Returns true only when the command is enabled and the processor reports success; a disabled
	 * command returns false without logging or touching the task manager. Commands never passed to
	 * enableCommand count as enabled.
	 */
	public boolean execCommand(final NtCommand command, final CmContext options) {
		boolean ret = false;
		try {
			if (isCommandEnabled(command)) {
					CmLog.info("executing command %s.", command.toString());
					CmTaskManager.getInstance().touch();
					if (_processor.performCommand(command, options)) {
						ret = true;
					}

				
			}
			
		} catch (Exception e) {
			CmLog.error(e, "NsCommandManager.execCommand");
		}
		return ret;
	}

	public void execCommandOnBackground(NtCommand command,
			CmContext options) {
		final NtCommand cmd = command;
		
		final CmContext opt = options;
		// The result of execCommand is discarded here, so background callers cannot learn whether
		// the command ran.
		CmTaskManager.getInstance().ensureRunOnBackground((new Runnable() {
			
			@Override
			public void run() {
				execCommand(cmd, opt);
			}
		}), null, null);
	}
	
	public boolean enableCommand(NtCommand command,
			Grayout grayoutRequest) {
		// ENABLE and DISABLE map directly to true and false; AUTO asks the processor instead. For
		// example, AUTO with processInhibitCommand returning true gives enable = false, and later
		// execCommand calls on that command return false.
		boolean enable = (grayoutRequest == Grayout.ENABLE);
		if (grayoutRequest == Grayout.AUTO) {
			enable = !_processor.processInhibitCommand(command);
		}
		
		boolean ret = false;
		try {
			// The state is stored before the processor call, so isCommandEnabled reflects it even
			// when processEnableCommand throws.
			_enableStates.put(command, Boolean.valueOf(enable));
			ret = _processor.processEnableCommand(command, enable);
			
		} catch (Exception e) {
			CmLog.error(e, "NsCommandManager.enableCommand");
		}
		return ret;
	}
	public boolean isCommandEnabled(NtCommand command) {
		Boolean enable = _enableStates.get(command);
		return (enable != null)?enable:true;
	}
	/**
	 * Reruns the AUTO rule, which overwrites any state set earlier with ENABLE or DISABLE.
	 */
	public boolean isCommandSurelyEnabled(NtCommand command) {
		enableCommand(command, Grayout.AUTO);
		return isCommandEnabled(command);
	}

	public boolean selectCommand(NtCommand command,
			boolean select) {
		// true is stored as 1 and false as 0 in the selection map.
		return selectCommand(command, (select)?1:0);
	}

	public boolean selectCommand(NtCommand command,
			int selected) {
		boolean ret = false;
		try {
			_selectStates.put(command, selected);
			ret = _processor.processSelectCommand(command, selected);
		} catch (Exception e) {
			CmLog.error(e, "NsCommandManager.selectCommand");
		}
		return ret;
	}

	/**
	 * Unboxes the stored value directly, so selectCommand must have been called for this command
	 * first; otherwise this throws NullPointerException.
	 */
	public int getCommandSelected(NtCommand command) {
		return _selectStates.get(command).intValue();
	}

	private boolean isPageRestoringCommand(NtCommand commandId) {
		switch (commandId) {
			case CMD_PAGE_BACKW:
			case CMD_PAGE_FORW:
			case CMD_PAGE_JUMP:
			case CMD_NEW_PAGE:
			case CMD_CLOSE_DOCUMENT:
				return true;
			default:
				return false;
		}
	}
	
	public void init() {

	}
}
