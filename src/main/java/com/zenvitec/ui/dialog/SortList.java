/*
 * Sort dialog for the note list, with one radio group for the key (title, update or create) and
 * one for the direction. The starting choice comes from MainActivity's stored settings, and onDone
 * writes the choice back there. When the view is destroyed, the checked ids are kept in _sortKeyId
 * and _sortOrderId, so a rebuilt view shows the unsaved choice instead of the stored settings.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.common.UiRadioGroup;

public class SortList extends UiDialog
{

	//        最終ソートキー(ID)
	private int _sortKeyId = -1;

	//    最終ソート順序(ID)
	private int _sortOrderId = -1;

	// ソートキー
	private UiRadioGroup _sortKeyGroup;

	//    ソート順序
	private UiRadioGroup _sortOrderGroup;

	/**
	 * Read once when the instance is built. Any stored key other than "title" or "update" selects
	 * the created button.
	 */
	private String _sortKey = MainActivity.getNoteListSortKey();
	private boolean _ascending = MainActivity.getNoteListAscending();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		mViewId = R.layout.dialog_sort_list;
		mTitleId = R.string.Cabinet_Sort_Dialog_Title;

		Dialog dlg = super.onCreateDialog(savedInstanceState);

		_sortKeyGroup = (UiRadioGroup) dlg.findViewById(R.id.cabinet_radiogroup_sort_subtitle);
		_sortOrderGroup = (UiRadioGroup) dlg.findViewById(R.id.cabinet_radiogroup_sort_order);

		// -1 means no view has been destroyed yet, so the stored settings decide which button is
		// selected.
		if (-1 == _sortKeyId) {
			if ("title".equals(_sortKey)) {
				_sortKeyGroup.setCurrentButton(R.id.cabinet_sort_title_btn);
			}
			else if ("update".equals(_sortKey)) {
				_sortKeyGroup.setCurrentButton(R.id.cabinet_sort_updated_btn);
			}
			else {
				_sortKeyGroup.setCurrentButton(R.id.cabinet_sort_created_btn);
			}
		}
		else {
			_sortKeyGroup.setCurrentButton(_sortKeyId);
		}
		if (-1 == _sortOrderId) {
			if (_ascending) {
			    _sortOrderGroup.setCurrentButton(R.id.cabinet_sort_ascending_btn);
			}
			else {
	            _sortOrderGroup.setCurrentButton(R.id.cabinet_sort_descending_btn);
			}
		}
		else {
		    _sortOrderGroup.setCurrentButton(_sortOrderId);
		}

		return dlg;
	}

	@Override
	public void onDestroyView()
	{

		super.onDestroyView();

		// Read after super.onDestroyView(); the radio group fields still hold their views at this
		// point.
		_sortKeyId = _sortKeyGroup.getCheckedRadioButtonId();
		_sortOrderId = _sortOrderGroup.getCheckedRadioButtonId();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    outState.putBoolean(Key_ReconstructDialogFlag, true);
	}

	public void onDone(View v)
	{
		int currentId;

		// ソートキー設定
		currentId = _sortKeyGroup.getCheckedRadioButtonId();
		if (R.id.cabinet_sort_title_btn == currentId) {
			MainActivity.setNoteListSortKey("title");
		}
		else if (R.id.cabinet_sort_updated_btn == currentId) {
			MainActivity.setNoteListSortKey("update");
		}
		else {
		    // Any other id, including -1 when nothing is checked, stores "create".
		    MainActivity.setNoteListSortKey("create");
		}

		// ソート順序設定
		currentId = _sortOrderGroup.getCheckedRadioButtonId();
		if (R.id.cabinet_sort_ascending_btn == currentId) {
			MainActivity.setNoteListAscending(true);
		}
		else {
			// Anything other than the ascending button, including no selection, stores descending.
			MainActivity.setNoteListAscending(false);
		}

		super.onDone(v);
	}


	@Override
	public void onCancel(View v)
	{
		super.onCancel(v);
	}

}
