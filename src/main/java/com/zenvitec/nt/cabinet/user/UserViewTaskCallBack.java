/*
 * The base handlers only write a debug line naming the handler, so a subclass overrides just the
 * buttons it needs.
 */
package com.zenvitec.nt.cabinet.user;

import com.zenvitec.cm.CmLog;

import java.io.Serializable;

/**
 * Buttons of the sign-up splash (UserView). Serializable, so it travels in the dialog's
 * arguments; the handlers here only log, subclasses do the work.
 */
public class UserViewTaskCallBack implements Serializable {

	/**
	 * Fixed, so serialized instances in dialog arguments stay compatible with the class as long as
	 * its fields do.
	 */
	private static final long serialVersionUID = 1L;

	public UserViewTaskCallBack() {
	}

	public void OnClickEntryUserButton_UserViewTaskCallBack()
	{
		CmLog.debug("OnClickEntryUserButton_UserViewTaskCallBack");
	}

	public void OnClickLoginUserButton_UserViewTaskCallBack()
	{
		CmLog.debug("OnClickLoginUserButton_UserViewTaskCallBack");
	}

	public void OnClickCancelButton_UserViewTaskCallBack()
	{
		CmLog.debug("OnClickCancelButton_UserViewTaskCallBack");
	}

	public void OnDestroy_UserViewTaskCallBack()
	{
		CmLog.debug("OnDestroy_UserViewTaskCallBack");
	}
}
