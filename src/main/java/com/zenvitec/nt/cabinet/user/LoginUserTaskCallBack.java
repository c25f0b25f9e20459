/*
 * Implemented by the owner of the login dialog; values arrive as string-keyed maps for login and
 * for a forgotten password, while the other buttons and the view's destruction come as plain
 * calls.
 */
package com.zenvitec.nt.cabinet.user;

import java.util.Map;

/**
 * Buttons of the login dialog for a mail address and password (LoginUser).
 */
public interface LoginUserTaskCallBack {
	/** The login button; the map holds "mailaddress" and "password". */
	public void OnClickLoginButton_LoginUserTaskCallBack(Map<String, Object> paramMap);
	public void OnClickCancelButton_LoginUserTaskCallBack();
	public void OnClickReentryButton_LoginUserTaskCallBack();
	public void OnDestroyView_LoginUserTaskCallBack();
	/** The forgot-password button; the map holds "mailaddress". */
	public void OnClickForgotPassButton_LoginUserTaskCallBack(Map<String, Object> paramMap);
	/** The login finished; a later destroy is then no cancel. */
	public void OnDone_LoginUserTaskcallback();
}
