/*
 * Shows a caller-built AlertDialog inside a retained DialogFragment and keeps a static reference
 * to the most recently shown instance, so it can be dismissed from anywhere. show refuses to add a
 * second dialog under a tag already held by a UiAlertDialog and commits at once. onCreateDialog
 * builds from the stored builder, or removes the fragment when there is none. onDestroyView clears
 * the static reference.
 */
package com.zenvitec.mazec.purchase.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class UiAlertDialog extends DialogFragment {

    /**
     * Most recently shown instance; set in show and cleared in onDestroyView only while it still
     * points at the instance being destroyed.
     */
    private static UiAlertDialog        sCurrent                    = null;
    public final static int             TYPE_OK                     = 0;
    public final static int             TYPE_SELECT                 = 1;

    AlertDialog.Builder mAlertDialogBuilder = null;
    DialogListener      mListener           = null;

    public interface DialogListener {
        public void onPositiveButtonCLick();
        public void onCancelButtonClick();
    }
    
    public UiAlertDialog () {
        super();
    }

    /**
     * Only this constructor supplies a builder; an instance made with the empty constructor
     * dismisses itself on creation.
     */
    public UiAlertDialog(AlertDialog.Builder alertDialogBuilder) {
        super();
        this.mAlertDialogBuilder = alertDialogBuilder;
    }

    @Override
    public void show(final FragmentManager fm, final String tagName) {
        Fragment prev = fm.findFragmentByTag(tagName);
        // A duplicate tag makes this call a no-op, so the new instance is never shown.
        if (prev != null && prev instanceof UiAlertDialog) {
            return;
        }

        sCurrent = this;
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, tagName);
        ft.commitAllowingStateLoss();
        // Running the transaction now makes the fragment findable by tag at once, so a quick
        // second show with the same tag is rejected.
        fm.executePendingTransactions();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the fragment across configuration changes. The builder holds the previous
        // activity's context, so it is not reused once the activity has been recreated.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            mAlertDialogBuilder = null;
        }

        Dialog dlg = null;

        if (mAlertDialogBuilder != null) {
            dlg = mAlertDialogBuilder.create();
            if(dlg != null){
                dlg.show();
            }
        }
        else {
            // With no builder, turning off showsDialog stops DialogFragment from expecting a
            // dialog for the null return, and dismiss removes the fragment.
            setShowsDialog(false);
            dismiss();
        }
        return dlg;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the view teardown of a retained fragment during a
            // configuration change from dismissing the fragment.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
        if (this == sCurrent) {
            sCurrent = null;
        }
    }

    // 表示中のUIAlertDailogを消す
    static public void dismissAllDialogs() {
        if (sCurrent != null) {
            // Only the latest shown instance is dismissed; state loss is allowed so this also
            // works after onSaveInstanceState.
            sCurrent.dismissAllowingStateLoss();
        }
    }
}
