/*
 * Edits a title rule: the public titleRule is shown in a text field, and on done it is replaced by
 * the field's text. A non-empty rule is checked with CabinetUtils; an error is shown in a confirm
 * dialog and the dialog stays open. Empty text is accepted without a check.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiEditText;

public class DocumentSettings_TitleRule extends UiDialog
{
	public String titleRule;
	private UiEditText _titleRuleText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // set layout settings
        mViewId = R.layout.dialog_doc_settings_titlerule;
        mTitleId = R.string.Editor_NoteTemplate_Setting_TitleRule;

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        _titleRuleText = (UiEditText)dialog.findViewById(R.id.titleRuleText);

		// Shows the value the caller set before showing; it can be null on first display.
		_titleRuleText.setText(titleRule);
        
        // update view state for reconstruct
        restoreInstanceStateIfAvailable(dialog);

        return dialog;
    }
    
    @Override
    public void onDone(View view)
    {
    	titleRule = _titleRuleText.getText().toString();
    	
    	// An empty rule skips the check and is accepted as is.
    	if( titleRule != null && titleRule.length() > 0 ){
    		// 使用不可文字列のチェック
    		String errorString = CabinetUtils.getValidDocumentTitleError(titleRule);
    		if( errorString != null && errorString.length() > 0 ){
    			// 問題があればメッセージを表示して終了
    			CmUtils.confirmDialog(getActivity(), errorString, null, null);
    			return;
    		}
    	}
    	
    	// Reached only when the rule is empty or passed the check; the base class then finishes
    	// the done handling.
    	super.onDone(view);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // Only the reconstruct flag is saved here; titleRule itself is not written to the bundle.
        super.onSaveInstanceState(outState);
        
        // send flag
        outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
    }
    
}
