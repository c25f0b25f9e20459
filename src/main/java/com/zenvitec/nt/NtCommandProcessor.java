/*
 * Default ICommandProcessor that changes nothing: performCommand only logs, and every hook returns
 * false. With it, NtCommandManager.execCommand always reports failure, and AUTO grayout always
 * enables commands.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;

public class NtCommandProcessor implements ICommandProcessor {

	@Override
	public boolean performCommand(NtCommand commandId, CmContext option) {
		CmLog.info("performCommand( " + commandId + ")");
		return false;
	}

	@Override
	public boolean processInhibitCommand(NtCommand commandId) {
		// 今は常になにもせず
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand commandId, boolean enable) {
		// 今は常になにもせず
		return false;
	}

	@Override
	public boolean processSelectCommand(NtCommand commandId, int select) {
		// NTでは、選択状態変更のみなにもせず。
		return false;
	}

}
