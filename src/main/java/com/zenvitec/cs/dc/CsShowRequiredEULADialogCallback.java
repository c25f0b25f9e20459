/*
 * Serializable bridge from the RequiredEula dialog to the EULA executor singleton: Yes calls
 * onHandeAgree, No calls onHandleCancel, and destroying the view cancels unless OnDone came first,
 * then calls onDestroyView.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.nt.cabinet.user.RequiredEulaTaskCallBack;

import java.io.Serializable;

public class CsShowRequiredEULADialogCallback implements RequiredEulaTaskCallBack,Serializable {

	private static final long serialVersionUID = -8451445668460995131L;
	
	/**
	 * Set by OnDone; while false, a destroyed view counts as a cancel.
	 */
	private boolean onDone=false;

	@Override
	public void OnClickYesButton_RequiredEulaTaskCallBack() {	
		
		CsShowRequiredEulaDialogExecutor.getInstance().onHandeAgree();
	}

	@Override
	public void OnClickNoButton_RequiredEulaTaskCallBack() {
		CsShowRequiredEulaDialogExecutor.getInstance().onHandleCancel();	
	}

	@Override
	public void OnDestroyView_RequiredEulaTaskCallBack() {		
		if(!onDone){
			CsShowRequiredEulaDialogExecutor.getInstance().onHandleCancel();
		}
		CsShowRequiredEulaDialogExecutor.getInstance().onDestroyView();
		
	}

	@Override
	public void OnDone_RequiredEulaTaskCallBack() {
		onDone = true;
	}

}
