/*
 * Implemented by the owner of the login page, which gets the entered values as a string-keyed map
 * on login and a plain call for every other button and for the view's destruction.
 */
package com.zenvitec.nt.cabinet.user;

import java.util.Map;

/**
 * Buttons of the company login page (company login id, login name and password).
 */
public interface LoginPageTaskCallBack {
	/** The login button; the map holds "cologinid", "loginname" and "password". */
	public void OnClickLoginButton_LoginPageTaskCallBack(Map<String, Object> paramMap);
	public void OnClickCancelButton_LoginPageTaskCallBack();
	public void OnClickReentryButton_LoginPageTaskCallBack();
	public void OnDestroyView_LoginPageTaskCallBack();
	/** The login finished; a later destroy is then no cancel. */
	public void OnDone_LoginPageTaskcallback();
}
