/*
 * Lets the user pick a page number from 1 to the main sheet's page count, starting at the current
 * page, and exposes the choice as a zero-based index through getPageIndex. The count and starting
 * value are read from the editor's main sheet each time the dialog is created.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;

/**
 * ページ番号指定ジャンプダイアログ
 *
 */
public class PageJumpSpecified extends UiDialog {

	private int 		_pageCount;
	private NumberPicker _numberPicker;

	public int getPageIndex() {

		// Picker values are one-based, so 5 gives index 4; valid only after onCreateDialog has set
		// the picker.
		return _numberPicker.getValue() - 1;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		enableAutoDetectTextViewMode();

		NtNoteController mainSheet = NtEditorWindowController.getInstance().getMainSheet();

		_pageCount = mainSheet.getNumberOfPages();
		int pageIndex = mainSheet.getPageIndex(mainSheet.getCurrentPage());
		int initNum	= pageIndex+1;
		// A negative page index would give 0 or less, so the start is raised to the first page.
		if(initNum<=0){
			initNum	= 1;
		}

		//	CONTENT VIEW
		mViewId = R.layout.dialog_page_jump_specified;
		mTitleId = R.string.MMJNT_LSTR_PAGE_JUMP_SPECIFIED_TITLE;
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		TextView v = (TextView)dialog.findViewById(R.id.pageNumberLabel);
		// Appends the valid range to the label, e.g. ( 1 〜 12 ) for 12 pages.
		v.setText(String.format("%s ( 1 〜 %d )",
						CmUtils.loadString(R.string.MMJNT_LSTR_PAGE_JUMP_SPECIFIED_NUMBER),
						_pageCount));
		
		//ページ番号(NumPickerの設定)
		_numberPicker = (NumberPicker) dialog.findViewById(R.id.numPicker);
		_numberPicker.setMaxValue(_pageCount);
		_numberPicker.setMinValue(1);
		// Set after both bounds so the start value falls within them.
		_numberPicker.setValue(initNum);

		return dialog;
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onDone(View v) {
		super.onDone(v);
	}

	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	//-----------------------------------------------------------------
	//Dialog内のRotationチェンジ処理
	//-----------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Marks the saved state for reconstruction after a rotation or similar recreation.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
	}


}
