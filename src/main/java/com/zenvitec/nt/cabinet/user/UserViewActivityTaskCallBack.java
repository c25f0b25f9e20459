/*
 * Gives a serializable set of handlers for a user view's entry, login and cancel buttons and for
 * its destruction. Each handler writes only its own method name to the error log and does nothing
 * with the activity it receives, so calling them has no effect beyond that log line.
 */
package com.zenvitec.nt.cabinet.user;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;

import java.io.Serializable;

public class UserViewActivityTaskCallBack implements Serializable {

	/**
	 * コンストラクタ
	 */
	public UserViewActivityTaskCallBack() {
	}

	public void OnClickEntryUserButton_UserViewActivityTaskCallBack(final FragmentActivity activity)
	{
		CmLog.error("OnClickEntryUserButton_UserViewActivityTaskCallBack");
	}

	public void OnClickLoginUserButton_UserViewActivityTaskCallBack(final FragmentActivity activity)
	{
		CmLog.error("OnClickLoginUserButton_UserViewActivityTaskCallBack");
	}

	public void OnClickCancelButton_UserViewActivityTaskCallBack(final FragmentActivity activity)
	{
		CmLog.error("OnClickCancelButton_UserViewActivityTaskCallBack");
	}

	public void OnDestroy_UserViewActivityTaskCallBack()
	{
		CmLog.error("OnDestroy_UserViewActivityTaskCallBack");
	}
}
