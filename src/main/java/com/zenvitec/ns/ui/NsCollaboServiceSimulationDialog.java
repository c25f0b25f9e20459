/*
 * Shows a modal purchase screen for one product, naming m_productName and showing license text for
 * m_productId. Its OK button closes the dialog and calls m_action. The caller sets the product id,
 * name and action before creation. NsCollaboLicenseMessageMagic fills the license text unless text
 * kept by onSaveInstanceState is available, and tablet-size screens get a container 450 dp high.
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
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ui.dialog.UiDialog;

//------------------------------------------------------------------------------
public class NsCollaboServiceSimulationDialog extends UiDialog
{
	//--------------------------------------------------------------------------
	public String m_productId = null;
	public String m_productName = null;
	/**
	 * Called with false after the OK button closes the dialog; null means no callback.
	 */
	public INsCollaboAction m_action = null;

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

		this.mViewId = R.layout.dialog_collabo_service_simulation;

		this.mTitleId = R.string.InAppPurchase_Title_Purchase;

		this.mDone = false;

		// The header offers a cancel button, and the done button is turned off.
		this.mCancel = true;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		if (savedInstanceState != null)
			return dialog;

		if (CmUtils.isTabletSize(this.getActivity())) {
			View containerLayout = dialog.findViewById(R.id.containerLayout);
			ViewGroup.LayoutParams containerParams = containerLayout.getLayoutParams();
			containerParams.height = (int) CmUtils.dipToPx(450.0f);
			containerLayout.setLayoutParams(containerParams);
		}

		// the resource uses the "%@" placeholder, convert it for String.format
		String format = this.getResources().getString(R.string.CollaboServiceSimulationDlg_Product_Name);
		format = format.replace("%@", "%s");
		TextView message = (TextView) dialog.findViewById(R.id.messageText);
		// A null m_productName is formatted as the text "null".
		message.setText(String.format(format, this.m_productName));

		Button okBtn = (Button) dialog.findViewById(R.id.btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NsCollaboServiceSimulationDialog.this.handleButtonTap();
			}
		});

		this.m_licenseText = (TextView)dialog.findViewById(R.id.licenseText);
		ProgressBar indicator = (ProgressBar)dialog.findViewById(R.id.indicator);
		// Unlike the service info dialog, this one passes the product id to the message helper.
		this.m_messageMagic = new NsCollaboLicenseMessageMagic(this.m_licenseText, indicator, this.m_productId);

		// Kept text is shown without a new server request; otherwise the message is fetched with
		// the login-dialog flag set to true.
		if (this.m_savedLicenseText != null && this.m_savedLicenseText.length() != 0) {
			this.m_licenseText.setText(this.m_savedLicenseText);
			this.m_savedLicenseText = null;
		} else {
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
		this.dismiss();
		// The dialog is dismissed before the action runs; false is the value the action callbacks
		// in this package read as isCancelled.
		if (this.m_action != null)
			this.m_action.action(false);
	}
}
