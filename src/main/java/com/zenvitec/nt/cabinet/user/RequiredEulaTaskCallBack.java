/*
 * Implemented by the owner of the agreement dialog, which gets one call per answer and one when
 * the view is destroyed.
 */
package com.zenvitec.nt.cabinet.user;

/**
 * Buttons of the licence agreement dialog (RequiredEula).
 */
public interface RequiredEulaTaskCallBack {
	/** The user agrees. */
	public void OnClickYesButton_RequiredEulaTaskCallBack();
	/** The user declines. */
	public void OnClickNoButton_RequiredEulaTaskCallBack();
	public void OnDestroyView_RequiredEulaTaskCallBack();
	/** The agreement was sent; a later destroy is then no refusal. */
	public void OnDone_RequiredEulaTaskCallBack();
}
