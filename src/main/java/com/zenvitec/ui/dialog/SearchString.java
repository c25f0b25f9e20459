/*
 * Edits the free-text search string, prefilling it from the search condition MainActivity
 * currently holds unless the base class restores saved view state. The shared-drive flag, given at
 * construction and carried through the saved Bundle, disables the note and title-plus-note
 * targets. onDone stores the typed text as the new search condition.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;

public class SearchString extends UiDialog {
	
	private EditText	_editText;
	private UiRadioGroup _targetGrp;
	private boolean _isSharedDrive;
	private static final String Key_IsSharedDrive = "SearchString_IsSharedDrive";
	
	public SearchString() {
	}
	
	public SearchString(boolean isSharedDrive) {
		_isSharedDrive = isSharedDrive;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The value in the saved Bundle wins. The field value is only the fallback when the
			// key is absent, as on an instance made by the no-argument constructor.
			_isSharedDrive = savedInstanceState.getBoolean(Key_IsSharedDrive, _isSharedDrive);
		}
		mViewId = R.layout.dialog_search_title;
		mTitleId = R.string.Cabinet_Search_Title_String;
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		_editText = (EditText)dialog.findViewById(R.id.SearchString_EditText);
		_targetGrp = (UiRadioGroup)dialog.findViewById(R.id.radiogroup_target);
		
		// 復元されなかった場合は現在の検索条件で初期化する
		if (!restoreInstanceStateIfAvailable(dialog)){
			String titleString, noteString;
			titleString = MainActivity.getSearchTitleString();
			noteString = MainActivity.getSearchTextString();
			
			String str = "";
			int id = R.id.target_title;
			// Both null gives empty text and the title target. Title only gives the title text and
			// the title target. Note only gives the note text and the note target. Both give the
			// title text and the title-plus-note target.
			if (titleString != null || noteString != null){
				if (titleString != null){
					str = titleString;
				} else {
					str = noteString;
				}
				if (titleString != null && noteString != null){
					id = R.id.target_titlenote;
				} else if (titleString == null && noteString != null){
					id = R.id.target_note;
				}
			}
					
			_editText.setText(str);
			if (_targetGrp != null){
				_targetGrp.setCurrentButton(id);
			}
		}
		
		if (_targetGrp != null) {
			dialog.findViewById(R.id.target_note).setEnabled(!_isSharedDrive);
			dialog.findViewById(R.id.target_titlenote).setEnabled(!_isSharedDrive);
		}
		
		return dialog;
	}

    public void onDone(View v) {
    	MainActivity.setSearchCondition(null, _editText.getText().toString(), null, false);
    	
    	super.onDone(v);
    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(Key_ReconstructDialogFlag, true);
        outState.putBoolean(Key_IsSharedDrive, _isSharedDrive);
    }
}
