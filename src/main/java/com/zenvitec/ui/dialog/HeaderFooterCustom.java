/*
 * Edits a free header or footer text in an EditText, prefilled from set_text or from saved state.
 * Done passes the typed text to the HeaderFooter dialog found under its tag through
 * set_customString, and cancel asks that dialog to re-check its previous button via
 * back_fromCustom. set_dlgtitleid and set_text take effect only if called before the dialog is
 * created, since onCreateDialog reads those fields.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

    public class HeaderFooterCustom extends UiDialog {
    private int _dlgtitleid;
    private EditText _editText;
    private String _text;

    public void set_dlgtitleid(int _dlgtitleid) {
        this._dlgtitleid = _dlgtitleid;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            _dlgtitleid = savedInstanceState.getInt("DialogTitleId");
            // On recreation, the saved title and the text last in the edit box replace whatever
            // the setters gave.
            _text = savedInstanceState.getString("EditString");
        }
        mViewId = R.layout.dialog_header_footer_custom;
        mTitleId = _dlgtitleid;
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        _editText = (EditText) dialog.findViewById(R.id.dlg_hed_cst_edit);
        if ( _editText != null) {
            _editText.setText(_text);
        }
        dialog.findViewById(R.id.dlg_hed_cst_msg7).setVisibility(View.VISIBLE);
        restoreInstanceStateIfAvailable(dialog);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("DialogTitleId", _dlgtitleid);
        // Saves the live edit box content rather than _text, so unconfirmed typing survives
        // recreation.
        outState.putString("EditString", _editText.getText().toString());
        outState.putBoolean(Key_ReconstructDialogFlag, true);
    }

    @Override
    public void onDone(View v) {
        super.onDone(v);
        // 親画面であるheader画面にデータを渡す
        FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (act != null) {
            // This literal equals HeaderFooter.TAG.
            HeaderFooter fr = (HeaderFooter) act.getSupportFragmentManager().findFragmentByTag("HeaderFooterDialog");
            if (fr != null)
                fr.set_customString(_editText.getText().toString());
        }
    }

    @Override
    public void onCancel(View v) {
        super.onCancel(v);
        FragmentActivity act = UiCurrentActivityManager.getInstance().getCurrentActivity();
        if (act != null) {
            HeaderFooter fr = (HeaderFooter) act.getSupportFragmentManager().findFragmentByTag(HeaderFooter.TAG);
            if (fr != null)
                fr.back_fromCustom();
        }
    }

    public String get_text() {
        // Refreshes _text from the edit box, so it needs the dialog to have been created.
        _text = _editText.getText().toString();
        return _text;
    }

    public void set_text(String _text) {
            this._text = _text;
    }
}
