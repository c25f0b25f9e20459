/*
 * Relays the user view's entry, login and cancel buttons, and its destruction, to
 * CsShowRegisterSplashExecutor. Each override calls the base handler first and then the matching
 * executor method, like the activity-based variant but without an activity argument.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.UserViewTaskCallBack;

import java.io.Serializable;

/**
 * スプラッシュ画面コールバッククラス。
 */
public class CsShowRegisterSplashCallback extends UserViewTaskCallBack implements Serializable {
	private static final long serialVersionUID = 1551354975815518939L;

	public CsShowRegisterSplashCallback() {
	}

	@Override
	public void OnClickEntryUserButton_UserViewTaskCallBack() {
		super.OnClickEntryUserButton_UserViewTaskCallBack();
		CsShowRegisterSplashExecutor.getInstance().onHandleShowRegisterDialog();
	}

	@Override
	public void OnClickLoginUserButton_UserViewTaskCallBack() {
		super.OnClickLoginUserButton_UserViewTaskCallBack();
		CsShowRegisterSplashExecutor.getInstance().onHandleDoLogin();
	}

	@Override
	public void OnClickCancelButton_UserViewTaskCallBack() {
		super.OnClickCancelButton_UserViewTaskCallBack();
		CsShowRegisterSplashExecutor.getInstance().onHandleCancelRegister();
	}

	@Override
	public void OnDestroy_UserViewTaskCallBack() {
		super.OnDestroy_UserViewTaskCallBack();
		// Destruction is reported to the executor even when no button was pressed.
		CsShowRegisterSplashExecutor.getInstance().onDestroyView();
	}
}
