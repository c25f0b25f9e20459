/*
 * Edits the collaboration proxy settings and stores them in NtUserDefaults under the
 * CollaboProxySetting keys. onCreateDialog finds the switches and text fields and fills them from
 * held values or stored defaults. It wires both switches to updateCtrlEnable, so the host, port
 * and auth controls follow the switch states. onDone checks the input only while the proxy switch
 * is on, then writes every value, passing user name and password through
 * NtProxyAuthDriver.encryptString. It then asks NsCollaboManager to log in to the room socket
 * again, and onSaveInstanceState copies the current control values into the m_save fields.
 */
package com.zenvitec.ns.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.NtProxyAuthDriver;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiEditText;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;
import com.zenvitec.ui.dialog.UiDialog;

//------------------------------------------------------------------------------
public class NsCollaboProxySettingsDialog extends UiDialog
{
	//--------------------------------------------------------------------------
	UiSwitch m_useProxySwitch;
	UiTextView m_hostLabel;
	UiEditText m_hostEdit;
	UiTextView m_portLabel;
	UiEditText m_portEdit;
	UiTextView m_requireAuthLabel;
	UiSwitch m_requireAuthSwitch;
	UiTextView m_userNameLabel;
	UiEditText m_userNameEdit;
	UiTextView m_passwordLabel;
	UiEditText m_passwordEdit;

	/**
	 * Held copies of the control values, set in onSaveInstanceState; null means nothing is held,
	 * and onCreateDialog then reads the stored defaults for the switches, host and port instead.
	 */
	Boolean m_saveUseProxySwitch = null;
	String m_saveHostEdit = null;
	String m_savePortEdit = null;
	Boolean m_saveRequireAuthSwitch = null;
	String m_saveUserNameEdit = null;
	String m_savePasswordEdit = null;

	//--------------------------------------------------------------------------
	// Dialog

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		this.mViewId = R.layout.dialog_collabo_proxy_settings;

		this.mTitleId = R.string.CollaboProxyDlg_Title;

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// A restored dialog returns here without finding or filling the controls.
		if (savedInstanceState != null)
			return dialog;

		this.m_useProxySwitch = (UiSwitch) dialog.findViewById(R.id.useProxySwitch);
		this.m_useProxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				NsCollaboProxySettingsDialog.this.updateCtrlEnable();
			}
		});

		this.m_hostLabel = (UiTextView) dialog.findViewById(R.id.hostLabel);
		this.m_hostEdit = (UiEditText) dialog.findViewById(R.id.hostEdit);
		this.m_portLabel = (UiTextView) dialog.findViewById(R.id.portLabel);
		this.m_portEdit = (UiEditText) dialog.findViewById(R.id.portEdit);
		this.m_requireAuthLabel = (UiTextView) dialog.findViewById(R.id.requireAuthLabel);
		this.m_requireAuthSwitch = (UiSwitch) dialog.findViewById(R.id.requireAuthSwitch);
		this.m_requireAuthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				NsCollaboProxySettingsDialog.this.updateCtrlEnable();
			}
		});
		this.m_userNameLabel = (UiTextView) dialog.findViewById(R.id.userNameLabel);
		this.m_userNameEdit = (UiEditText) dialog.findViewById(R.id.userNameEdit);
		this.m_passwordLabel = (UiTextView) dialog.findViewById(R.id.passwordLabel);
		this.m_passwordEdit = (UiEditText) dialog.findViewById(R.id.passwordEdit);

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		// Each control takes its held value when that is non-null and the stored default
		// otherwise; the port default 0 is shown as the text "0".
		this.m_useProxySwitch.setChecked((this.m_saveUseProxySwitch != null) ? this.m_saveUseProxySwitch.booleanValue() : userDefaults.getBoolValue("CollaboProxySettingUseProxy", false));
		this.m_hostEdit.setText((this.m_saveHostEdit == null) ? userDefaults.getStringValue("CollaboProxySettingHost", "") : this.m_saveHostEdit);
		this.m_portEdit.setText((this.m_savePortEdit == null) ? String.format("%d", userDefaults.getIntValue("CollaboProxySettingPort", 0)) : this.m_savePortEdit);
		this.m_requireAuthSwitch.setChecked((this.m_saveRequireAuthSwitch != null) ? this.m_saveRequireAuthSwitch.booleanValue() : userDefaults.getBoolValue("CollaboProxySettingRequireAuth", false));
		// User name and password are stored encrypted; a null result from decryptString is shown
		// as an empty field.
		String userName = NtProxyAuthDriver.decryptString(userDefaults.getStringValue("CollaboProxySettingUserName"));
		String password = NtProxyAuthDriver.decryptString(userDefaults.getStringValue("CollaboProxySettingPassword"));
		this.m_userNameEdit.setText((userName != null) ? userName : "");
		this.m_passwordEdit.setText((password != null) ? password : "");

		// Called directly because setChecked notifies the listeners only when the checked state
		// actually changes, so a switch whose state stays the same would not update the other
		// controls.
		this.updateCtrlEnable();

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		this.m_saveUseProxySwitch = new Boolean(this.m_useProxySwitch.isChecked());
		this.m_saveHostEdit = this.m_hostEdit.getText().toString();
		this.m_savePortEdit = this.m_portEdit.getText().toString();
		this.m_saveRequireAuthSwitch = new Boolean(this.m_requireAuthSwitch.isChecked());
		this.m_saveUserNameEdit = this.m_userNameEdit.getText().toString();
		this.m_savePasswordEdit = this.m_passwordEdit.getText().toString();

		super.onSaveInstanceState(outState);
	}

	//--------------------------------------------------------------------------
	// Private

	private void updateCtrlEnable()
	{
		// Host, port and the auth switch follow the proxy switch; user name and password are
		// enabled only when both switches are on, so proxy on with auth off disables them.
		boolean isProxy = this.m_useProxySwitch.isChecked();
		boolean isAuth = isProxy & this.m_requireAuthSwitch.isChecked();

		this.m_hostLabel.setEnabled(isProxy);
		this.m_hostEdit.setEnabled(isProxy);
		this.m_portLabel.setEnabled(isProxy);
		this.m_portEdit.setEnabled(isProxy);
		this.m_requireAuthLabel.setEnabled(isProxy);
		this.m_requireAuthSwitch.setEnabled(isProxy);
		this.m_userNameLabel.setEnabled(isAuth);
		this.m_userNameEdit.setEnabled(isAuth);
		this.m_passwordLabel.setEnabled(isAuth);
		this.m_passwordEdit.setEnabled(isAuth);
	}

	//--------------------------------------------------------------------------
	// Events

	@Override
	public void onDone(View sender)
	{
		int message = -1;

		// -1 marks a port that did not parse: empty or non-numeric text leaves it at -1 and "8080"
		// gives 8080; negative text such as "-5" parses but is also rejected below.
		int port = -1;
		try {
			port = Integer.parseInt(this.m_portEdit.getText().toString());
		} catch (Exception e) {
		}

		// Checks run in the order host, port, user name, password, and only the first failure is
		// reported; with the proxy switch off, nothing is checked.
		if (this.m_useProxySwitch.isChecked()) {
			if (this.m_hostEdit.getText().toString().length() == 0)
				message = R.string.CollaboProxyDlg_Msg_No_Address;
			else if (port < 0)
				message = R.string.CollaboProxyDlg_Msg_Invalid_Port;
			else if (this.m_requireAuthSwitch.isChecked()) {
				if (this.m_userNameEdit.getText().toString().length() == 0)
					message = R.string.CollaboProxyDlg_Msg_No_UserName;
				else if (this.m_passwordEdit.getText().toString().length() == 0)
					message = R.string.CollaboProxyDlg_Msg_No_Password;
			}

			// A failed check shows its message and returns before anything is written.
			if (message >= 0) {
				CmUtils.confirmDialog(this.getActivity(), message, 0, null);
				return;
			}
		}

		{
			NtUserDefaults userDefaults = NtUserDefaults.getInstance();
			// All values are written even when the proxy switch is off, so a host and credentials
			// typed earlier are kept.
			userDefaults.setValue("CollaboProxySettingUseProxy", this.m_useProxySwitch.isChecked());
			userDefaults.setValue("CollaboProxySettingHost", this.m_hostEdit.getText().toString());
			// An unparsable port is not written, so the previously stored port stays; this only
			// happens with the proxy switch off, since otherwise the port check returns first.
			if (port >= 0)
				userDefaults.setValue("CollaboProxySettingPort", port);
			userDefaults.setValue("CollaboProxySettingRequireAuth", this.m_requireAuthSwitch.isChecked());
			// A null result from encryptString is stored as an empty string.
			String encryptText = NtProxyAuthDriver.encryptString(this.m_userNameEdit.getText().toString());
			userDefaults.setValue("CollaboProxySettingUserName", (encryptText != null) ? encryptText : "");
			encryptText = NtProxyAuthDriver.encryptString(this.m_passwordEdit.getText().toString());
			userDefaults.setValue("CollaboProxySettingPassword", (encryptText != null) ? encryptText : "");
		}

		super.onDone(sender);

		// Runs last, after every value has been written to NtUserDefaults and the base onDone has
		// run.
		NsCollaboManager.getInstance().reloginRoomSocketWithDelay(true);
	}
}
