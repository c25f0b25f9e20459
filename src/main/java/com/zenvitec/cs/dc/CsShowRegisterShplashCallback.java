/*
 * Relays the user-view activity's entry, login and cancel buttons, and its destruction, to
 * CsShowRegisterSplashExecutor. Each override first lets the base class handle the event with the
 * activity, then informs the executor, so the base behaviour runs before the executor's result
 * changes.
 */
package com.zenvitec.cs.dc;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.nt.cabinet.user.UserViewActivityTaskCallBack;

import java.io.Serializable;

public class CsShowRegisterShplashCallback extends UserViewActivityTaskCallBack implements Serializable {
	private static final long serialVersionUID = 1551354975815518939L;

	@Override
	public void OnClickEntryUserButton_UserViewActivityTaskCallBack(FragmentActivity activity) {
		super.OnClickEntryUserButton_UserViewActivityTaskCallBack(activity);
		CsShowRegisterSplashExecutor.getInstance().onHandleShowRegisterDialog();
	}

	@Override
	public void OnClickLoginUserButton_UserViewActivityTaskCallBack(FragmentActivity activity) {
		super.OnClickLoginUserButton_UserViewActivityTaskCallBack(activity);
		CsShowRegisterSplashExecutor.getInstance().onHandleDoLogin();
	}

	@Override
	public void OnClickCancelButton_UserViewActivityTaskCallBack(FragmentActivity activity) {
		super.OnClickCancelButton_UserViewActivityTaskCallBack(activity);
		CsShowRegisterSplashExecutor.getInstance().onHandleCancelRegister();
	}

	@Override
	public void OnDestroy_UserViewActivityTaskCallBack() {
		super.OnDestroy_UserViewActivityTaskCallBack();
		// Destruction goes through onDestroyView whichever button, if any, was pressed before.
		CsShowRegisterSplashExecutor.getInstance().onDestroyView();
	}

}
