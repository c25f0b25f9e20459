/*
 * Collects a name for a class box in one text field of the rename-drive layout. It shows the edit
 * title when constructed with an existing name and the create title otherwise. The caller reads
 * the result through getDriveName once the dialog finishes. onDone copies the field's text into
 * m_driveName and lets the base dialog complete only when that text is not empty.
 */
package com.zenvitec.ui.cabinet.user.management;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.dialog.UiDialog;

public class ClassBoxNameDialog extends UiDialog {

	TextView	m_driveNameText;
	String		m_driveName;
	
	public String getDriveName() {
		return m_driveName;
	}

	public ClassBoxNameDialog() {
	}

	public ClassBoxNameDialog(String driveName) {
		// Null and "" both count as no name, so either one selects the create title.
		if(driveName != null && driveName.length() > 0) {
			mTitleId = R.string.CabinetSd_EditDriveName_DgTitle;
		}
		else {
			mTitleId = R.string.MMJNT_LSTR_CABINET_SD_MENU_MAKE_CLASS_BOX;
		}
		m_driveName = driveName;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_cabinet_rename_drive;
		mDone = true;
		mCancel = true;
		mBack = false;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		if(savedInstanceState != null)
			return dlg;
		
		m_driveNameText = (TextView)dlg.findViewById(R.id.driveNameText);
		m_driveNameText.setText(m_driveName);
		
		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_driveName = m_driveNameText.getText().toString();
	}

	@Override
	public void onDone(View v) {
		m_driveName = m_driveNameText.getText().toString();
		// An empty entry shows an alert and returns early, so the dialog stays open and the base
		// onDone is never reached.
		if(m_driveName == null || m_driveName.isEmpty()) {
			CmUtils.confirmDialog(getActivity(), R.string.CabinetSd_MakeDrive_DgMsg_NoInputName, 0, null);
			return;
		}

		super.onDone(v);
	}
	
}
