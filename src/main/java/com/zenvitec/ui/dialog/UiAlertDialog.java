/*
 * Shows a dialog built from an AlertDialog.Builder inside a retained DialogFragment, and keeps the
 * most recently shown instance in a static field so dismissAllDialogs can close it. show skips a
 * tag already held by a UiAlertDialog, records the instance and commits at once; onCreateDialog
 * then builds the dialog, or closes the fragment when there is nothing to build.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * AlertDialog.Builder から生成した AlertDialog を表示する DialogFragment です。<br>
 */

public class UiAlertDialog extends DialogFragment {

	AlertDialog.Builder mAlertDialogBuilder = null;
	private boolean mIsLightDismiss = false;
	private DialogInterface.OnDismissListener mOnDissmissListener = null;

	public UiAlertDialog() {
		super();
	}
	
	public UiAlertDialog(AlertDialog.Builder builder) {
		super();
		mAlertDialogBuilder = builder;
	}

	public UiAlertDialog(AlertDialog.Builder builder, boolean isLightDismiss) {
	    super();
	    mAlertDialogBuilder = builder;
	    mIsLightDismiss = isLightDismiss;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		Fragment alertDialog = manager.findFragmentByTag(tag);
		if (alertDialog != null && alertDialog instanceof UiAlertDialog) {
			// 既に出ている場合は無視します
			return;
		}
		// Recorded before committing, so dismissAllDialogs can reach this instance.
		sCurrent = this;
		super.show(manager, tag);
		manager.executePendingTransactions();
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDissmissListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		setRetainInstance(true);
		
		// With light dismiss, a dialog is built only on first creation; when restored with saved
		// state, it falls through and the fragment closes itself.
		if(!mIsLightDismiss || savedInstanceState == null) {
			if(mAlertDialogBuilder != null) {
				Dialog dialog = mAlertDialogBuilder.create();
				if(dialog != null){
				    dialog.show();
				}
				return dialog;
			}
		}
		// 表示するダイアログがない場合は自身を閉じます
		setShowsDialog(false);
		dismiss();
		return null;
    }

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if ((dialog != null) && getRetainInstance()) {
			// Keeps the retained fragment from being dismissed when its dialog is torn down with
			// the view.
			dialog.setDismissMessage(null);
		} else if (this == sCurrent) {
			sCurrent = null;
		}
		super.onDestroyView();
	}

	private static UiAlertDialog sCurrent;	// 最後に表示されたDialog

	/**
	 * Only the instance last passed through show is dismissed.
	 */
	public static void dismissAllDialogs() {
		if (null != sCurrent) {
			sCurrent.dismissAllowingStateLoss();
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mOnDissmissListener != null)
			mOnDissmissListener.onDismiss(dialog);
	}
}
