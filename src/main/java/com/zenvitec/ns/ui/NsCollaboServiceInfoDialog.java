/*
 * Shows collaboration service and license information, with a button that leads to the add-on
 * store. onCreateDialog builds a modal dialog with a close button in dialog mode or a back button
 * otherwise. On tablet-size screens it fixes the container height at 450 dp.
 * NsCollaboLicenseMessageMagic, given the text view and progress indicator, fetches the license
 * text, unless text kept by onSaveInstanceState can be shown instead.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ui.dialog.UiDialog;

//------------------------------------------------------------------------------
public class NsCollaboServiceInfoDialog extends UiDialog
{
	//--------------------------------------------------------------------------
	public boolean m_isDialogMode = false;

	TextView m_licenseText;
	NsCollaboLicenseMessageMagic m_messageMagic;

	/**
	 * License text kept by onSaveInstanceState; the next onCreateDialog uses it once when it is
	 * non-empty, then clears it.
	 */
	CharSequence m_savedLicenseText = null;

	//--------------------------------------------------------------------------
	// Dialog

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		this.setModal(true);

		this.mViewId = R.layout.dialog_collabo_service_info;

		this.mTitleId = R.string.ShareServiceInfoDlg_Title;

		this.mDone = false;
		this.mCancel = false;
		// m_isDialogMode must be set before the dialog is created, since only onCreateDialog reads
		// it.
		if (this.m_isDialogMode)
			this.mClose = true;
		else
			this.mBack = true;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		if (savedInstanceState != null)
			return dialog;

		if (CmUtils.isTabletSize(this.getActivity())) {
			View containerLayout = dialog.findViewById(R.id.containerLayout);
			ViewGroup.LayoutParams containerParams = containerLayout.getLayoutParams();
			// 450 dp is converted to pixels for the current screen.
			containerParams.height = (int) CmUtils.dipToPx(450.0f);
			containerLayout.setLayoutParams(containerParams);
		}

		Button idsBtn = (Button) dialog.findViewById(R.id.btn);
		idsBtn.setAllCaps(false);
		idsBtn.setText(R.string.CreateShareNoteDlg_AddOnStore);
		idsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NsCollaboServiceInfoDialog.this.handleButtonTap();
			}
		});

		this.m_licenseText = (TextView)dialog.findViewById(R.id.licenseText);
		ProgressBar indicator = (ProgressBar)dialog.findViewById(R.id.indicator);
		this.m_messageMagic = new NsCollaboLicenseMessageMagic(this.m_licenseText, indicator);

		if (this.m_savedLicenseText != null && this.m_savedLicenseText.length() != 0) {
			this.m_licenseText.setText(this.m_savedLicenseText);
			this.m_savedLicenseText = null;
		} else {
			// With no usable kept text, the message is requested from the server, passing true for
			// the login-dialog flag.
			this.m_messageMagic.getServerMessageWithShowLoginDlg(true);
		}

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		this.m_savedLicenseText = this.m_licenseText.getText();

		super.onSaveInstanceState(outState);
	}

	//--------------------------------------------------------------------------
	// Private

	void handleButtonTap()
	{
		// Dialogs are dismissed through __dismissAllDialogs before jumping to the add-on store.
		__dismissAllDialogs();

		NsCollaboUtils.jumpAddOnStore();
	}
}
