/*
 * Shows the contact-us dialog from a fixed layout and title with only a close button, then
 * restores any saved state into it, while done and cancel just defer to UiDialog.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.R;

/**
 * 「お問い合わせ」ダイアログ
 */
public class ContactUs extends UiDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mViewId = R.layout.dialog_contactus;
        mTitleId = R.string.Menu_ContactUs;

        mDone  = false;
        mCancel = false;
        mBack = false;
        mClose = true;

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        restoreInstanceStateIfAvailable(dialog);

        return dialog;
    }

    @Override
    public void onDone(View v) {
        super.onDone(v);
    }

    @Override
    public void onCancel(View v) {
        super.onCancel(v);
    }
}
