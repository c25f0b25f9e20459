/*
 * Asks the user for a new recording title in a single text field. The caller passes the current
 * title through init before the dialog is shown and reads the edited text through getTitle
 * afterwards. The text being typed is saved with the instance state and put back into the field
 * when the dialog is rebuilt.
 */
package com.zenvitec.media.voice.ui;

import android.app.Dialog;
import android.os.Bundle;

import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.dialog.UiDialog;

public class VcRenameTitleDialog extends UiDialog
{
	private static String Key_VcRenameTitle = "VcRenameTitle";

	private String _initialTitle;
	private UiEditText _titleEditText;
	
	public void init(String title) {
		_initialTitle = title;
	}
	
    /**
     * Only valid after onCreateDialog has found the text field.
     */
    public String getTitle() {
    	return _titleEditText.getText().toString();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	mViewId = R.layout.dialog_voice_rename_title;
    	mTitleId = R.string.VOICE_RENAME_TITLE_TITLE;
    	Dialog dialog = super.onCreateDialog(savedInstanceState);
        restoreInstanceStateIfAvailable(dialog);

        // Saved state takes priority over the value given to init, so edits survive recreation. If
        // the key is missing, the field is left empty and only the hint shows.
        if (savedInstanceState != null) {
        	_initialTitle = savedInstanceState.getString(Key_VcRenameTitle);
        }
    	
    	_titleEditText = (UiEditText) dialog.findViewById(R.id.voice_title);
    	if (_initialTitle != null) {
    		_titleEditText.setText(_initialTitle);
    	}
    	_titleEditText.setHint(R.string.Cabinet_NoTitle);
    	
    	return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // フラグを設定します。
        outState.putBoolean(Key_ReconstructDialogFlag, true);

        // The current field text, not the initial title, is saved, so it is restored as the new
        // initial value.
        outState.putString(Key_VcRenameTitle, _titleEditText.getText().toString());
    }
}
