/*
 * Collects a drive name in one text field, with the edit title when constructed with an existing
 * name and the create title otherwise. The caller reads the entered text through getDriveName.
 * onDone copies the field into m_driveName and lets the base dialog finish only when the text is
 * not empty; otherwise it shows an alert and leaves the dialog open.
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

public class DriveNameDialog extends UiDialog {

	TextView	m_driveNameText;
	String		m_driveName;
	
	public String getDriveName() {
		return m_driveName;
	}

	public DriveNameDialog() {
	}

	public DriveNameDialog(String driveName) {
		// Null and "" both select the create title.
		if(driveName != null && driveName.length() > 0) {
			mTitleId = R.string.CabinetSd_EditDriveName_DgTitle;
		}
		else {
			mTitleId = R.string.CabinetSd_MakeDrive_DgTitle;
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
		// A null or empty name leaves the field blank for the user to fill in.
		m_driveNameText.setText(m_driveName);
		
		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current text is copied into m_driveName when state is saved.
		m_driveName = m_driveNameText.getText().toString();
	}

	@Override
	public void onDone(View v) {
		m_driveName = m_driveNameText.getText().toString();
		if(m_driveName == null || m_driveName.isEmpty()) {
			CmUtils.confirmDialog(getActivity(), R.string.CabinetSd_MakeDrive_DgMsg_NoInputName, 0, null);
			return;
		}

		super.onDone(v);
	}
	
}
