/*
 * Saves the current groups as a named school class. The user types a class name, and the dialog
 * looks that name up in the stored class list from ScSchoolUtils.getClassDicList(). A new name
 * appends an entry. An existing name asks the user for confirmation, then swaps in the new groups.
 * The whole list is written back to NtUserDefaults under "forSchoolClassDicList". After that, the
 * base done handling runs, and finally m_afterAction receives the class name.
 */
package com.zenvitec.forSchool.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.forSchool.ScSchoolUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***************************************************************
* ScClassImportDialog
***************************************************************/
public class ScClassImportDialog extends UiDialog
{
	//***************************************************************
	// IScClassImportDialogAfterAction
	//***************************************************************
	public interface IScClassImportDialogAfterAction
	{
		/**
		 * Receives the saved class name once the list has been stored and the base done handling
		 * has run.
		 */
		public void action(String className);
	}
	
	//***************************************************************
	// public
	//***************************************************************
	public IScClassImportDialogAfterAction m_afterAction = null;

	/**
	 * Group list stored as the class's "groupDicList"; the caller sets it before the dialog is
	 * shown and it is stored as given.
	 */
	public List<Map<String, Object>> m_groupList = null;
	
	/**
	 * Pre-fills the name field when non-null.
	 */
	public String m_prevClassName = null;

	//***************************************************************
	// private
	//***************************************************************
	EditText m_editText;
	
	//***************************************************************
	// implement
	//***************************************************************
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// view
		this.mViewId = R.layout.dialog_school_class_import;
		
		// title
		this.mTitleId = R.string.School_ClassImportDlg_Title;

		// create dialog
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		// set attribute for view
		this.m_editText = (EditText) dialog.findViewById(R.id.editText);
		
		// Runs before restoreInstanceStateIfAvailable, so any restored state is applied after this
		// initial text.
		if (m_prevClassName != null) {
			m_editText.setText(m_prevClassName);
		}
		
		// restore state
		restoreInstanceStateIfAvailable(dialog);

		return dialog;
	}
	
	//データの保持
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onDone(final View finalView)
	{
		//*** 名前のチェック
		final String className = m_editText.getText().toString();
		// An empty name shows an alert and returns before anything is stored, so the dialog stays
		// open.
		if (className == null || className.length() == 0)
        {
			NsCollaboUtils.showAlertMessage(R.string.School_ClassImportDlg_Msg_No_Name);
			return;
        }

		//**** データの保存
		final List<Map<String, Object>> classDicList = ScSchoolUtils.getClassDicList();

		// Finds the first stored entry whose "className" equals the typed name exactly
		// (case-sensitive); entries without a name are skipped.
		Map<String, Object> ret = null;
		for (Map<String, Object> classDic : classDicList) {
			String name = (String) NsCollaboUtils.GetValue(classDic, "className");
			if (name == null)
				continue;
			if (className.equals(name)) {
				ret = classDic;
				break;
			}
		}
		
		// No match: appends a new entry to the end of the fetched list, then saves that list.
		if (ret == null) {
			Map<String, Object> classDic = new HashMap<String, Object>();
			classDic.put("className", className);
			classDic.put("groupDicList", m_groupList);
			classDicList.add(classDic);

			handleDoneButtonTapAfterExec(finalView, classDicList, className);
		} else {
			// データが存在する場合にはメッセージを出して置き換えるか聞く
			final Map<String, Object> classDic = ret;
			// Match: replacing and saving happen only inside the listener passed to the yes/no
			// prompt, so nothing is stored until it runs.
			CmUtils.yesNoDialog(getActivity(), CmUtils.loadString(R.string.School_ClassImportDlg_Msg_Exist_Name), null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Changes the matching entry in place, so it keeps its position in
					// classDicList, and saving that list persists the new groups.
					classDic.remove("groupDicList");
					classDic.put("groupDicList", m_groupList);

					handleDoneButtonTapAfterExec(finalView, classDicList, className);
					
				}
			});
		}
	}
	
	/**
	 * Shared finishing step for both the new-name path and the replace path.
	 */
	private void handleDoneButtonTapAfterExec(View finalView, List<Map<String, Object>> classDicList, String className) {
		// Replaces the whole stored class list with the given one.
		NtUserDefaults.getInstance().setValue("forSchoolClassDicList", classDicList);

		// Base done handling runs before the callback, so the callback sees the list already
		// saved.
		super.onDone(finalView);

		//「実行」ボタンのイベントハンドリング
		if (m_afterAction != null)
			m_afterAction.action(className);
	}
}
