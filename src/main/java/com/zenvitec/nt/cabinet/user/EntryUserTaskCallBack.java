/*
 * Implemented by the dialog's owner, which gets one call per button, one on dismiss, and OnDone so
 * it can tell success from cancelling.
 */
package com.zenvitec.nt.cabinet.user;

import java.util.Map;

/**
 * Buttons of the user registration dialog (EntryUser).
 */
public interface EntryUserTaskCallBack {
	/** The register button, with the values typed in the dialog. */
	public void OnClickEntryButton_EntryUserTaskCallBack(Map<String, Object> param);
	public void OnClickCancelButton_EntryUserTaskCallBack();
	public void OnDismiss_EntryUserTaskCallBack();
	/** The registration finished; a later dismiss is then no cancel. */
	public void OnDone_EntryUserTaskCallBack();
}
