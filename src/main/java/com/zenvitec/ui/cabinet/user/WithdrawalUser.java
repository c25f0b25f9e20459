/*
 * Dialog that lets a signed-in cabinet user delete their account after typing a password, or
 * request a password reset for the email address held in the stored user settings. A static
 * _instance tracks the live dialog: the constructor sets it, onDismiss clears it, and the
 * asynchronous callbacks look it up to re-enable the controls or close the dialog. To withdraw,
 * checkInput requires a non-empty password and a yes/no alert asks for confirmation. The controls
 * are then disabled and withdrawAsync runs with WithdrawalCallback. On success that callback
 * reloads the views and shows a finished message, and the message's OK button dismisses this
 * dialog and refreshes the parent set through setParent. On failure both callbacks report the
 * error and re-enable input. The typed password is mirrored into _param, which is written to the
 * saved-state bundle.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.CabinetUserAccount;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

public class WithdrawalUser extends UiDialog
{
    /**
	 * Inner class used for deleting.
	 *
	 */
	public static class WithdrawalUserParam implements android.os.Parcelable
	{
		public String password;

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flg)
		{
			out.writeString(password);
		}

		public WithdrawalUserParam()
		{
		}

		/**
		 * Reads the single string in the same order writeToParcel wrote it.
		 */
		public WithdrawalUserParam(Parcel in)
		{
			password			= in.readString();
		}

		public static final Parcelable.Creator<WithdrawalUserParam> CREATOR = new Creator<WithdrawalUserParam>() {
			@Override
			public WithdrawalUserParam[] newArray(int size) {
				return new WithdrawalUserParam[size];
			}

			@Override
			public WithdrawalUserParam createFromParcel(Parcel in) {
				return new WithdrawalUserParam(in);
			}
		};

	}

	/**
	 * Handles the reset-password result. Success means a non-null response with errorCode 0, and
	 * all UI work is posted through safeRunOnUIThread.
	 */
	private class ForgotPassCallback implements ICsCloudServiceExecutorCallBack {

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			if( csResponse != null && csResponse.errorCode == 0) {
				// Disp msg and re-enable input
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
		        	@Override
		        	public void run() {

		        		AlertDialog.Builder builder = CmUtils.createAlertDialog( getActivity());
		                builder.setMessage(getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2));
		                builder.setPositiveButton(getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                    	// On success the controls stay disabled until the user
		                    	// acknowledges the message.
		                    	WithdrawalUser.getInstance().setInputControlEnabled(true);
		                    }
		                });
		                builder.setCancelable(true);
		                UiAlertDialog alert = new UiAlertDialog(builder);
		                alert.show(getActivity().getSupportFragmentManager(),"ForgotPass_showMsgDialog");

		        	}
		    	});

			} else  {

				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

		        	@Override
		        	public void run() {

		        		// Reads _instance once; if the dialog has already been dismissed, nothing
		        		// is done.
		        		WithdrawalUser dlg = _instance;
		        		if (dlg == null) return;
		        		// Error -200 is not reported to the user.
		        		if (csResponse == null || csResponse.errorCode != -200 )
		        		{
			        		CabinetUserUtils.analiseCabinetUserError(dlg.getActivity(), csResponse);
		        		}

		        		dlg.setInputControlEnabled(true);
		        	}
		    	});

			}
		}
	}

	/**
	 * Handles the account-deletion result using the same success test as ForgotPassCallback.
	 */
	private class WithdrawalCallback implements ICsCloudServiceExecutorCallBack {

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			if( csResponse != null && csResponse.errorCode == 0) {
				// Disp msg and close dialog
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
		        	@Override
		        	public void run() {

		        		// Views are reloaded before the message appears, so the screens behind it
		        		// already reflect the deletion.
		        		CabinetUtils.reloadAllView(getActivity());

		        		AlertDialog.Builder builder = CmUtils.createAlertDialog( getActivity());
		                builder.setMessage(getResources().getString(R.string.MMJID_DEL_FIN));
		                builder.setPositiveButton(getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                    	WithdrawalUser wDlg = WithdrawalUser.getInstance();
		                    	// Dismissing also clears _instance through onDismiss.
		                    	wDlg.dismiss();
		                    	// The parent is only known if setParent was called beforehand.
		                    	if( m_parentDialog != null )
		                    		m_parentDialog.updateLoginUserCoontrols();
		                    }
		                });
		                builder.setCancelable(true);
		                UiAlertDialog alert = new UiAlertDialog(builder);
		                alert.show(getActivity().getSupportFragmentManager(),"Withdrawal_showMsgDialog");

		        	}
		    	});

			} else  {

				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

		        	@Override
		        	public void run() {

		        		// Unlike the reset path, every failure here is reported, including -200.
		        		WithdrawalUser dlg = _instance;
		        		if (dlg == null) return;
		        		CabinetUserUtils.analiseCabinetUserError(dlg.getActivity(), csResponse);
		        		dlg.setInputControlEnabled(true);
		        	}
		    	});

			}
		}
	}

	//==============================
	// Construction
	//==============================
	public static String TAG = "WithdrawalUser";

	//Parameter
	WithdrawalUserParam _param = new WithdrawalUserParam();

	//Instance
	private static WithdrawalUser _instance = null;

	WithdrawalUser self;

	/**
	 * Every construction overwrites _instance, so the callbacks see the most recently created
	 * dialog.
	 */
	public WithdrawalUser() {
		_instance = this;
	}

	//==============================
	// Methods
	//==============================

	/**
	 * Gets the instance.
	 * @return the _instance
	 */
	static public WithdrawalUser getInstance()
	{
		// Creates a new, unshown instance when no dialog is live.
		if (_instance == null)
		{
			_instance = new WithdrawalUser();
		}
		return _instance;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Clearing here makes the failure callbacks that arrive after the dialog closes do
		// nothing.
		_instance = null;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		mViewId = R.layout.dialog_systemoption_withdrawal;
		mTitleId = R.string.MMJID_DEL_ID_DLG_TITLE;
		mDone = false;
		mCancel = false;
		mBack = true;

		self = this;
		// The views below are looked up on the dialog built by the base class from the fields set
		// just above.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		//Get parameter
		String password  = _param.password != null ? _param.password : "";

		//[Password] EditText
		m_password = (EditText)dialog.findViewById(R.id.EditText_Password);
		//[Password] Sets type of input.
		if (m_password != null)
		{
			// Masks the typed characters as a password field.
			m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			// The text is set before the watcher is attached, so this initial fill does not
			// trigger a write back into _param.
			m_password.setText(password);
			m_password.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//[Password] Update the parameter.
					_param.password 		= m_password.getText().toString();
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
			});
		}

		m_withdrawalButton = (Button)dialog.findViewById(R.id.button_withdrawal);
		if (m_withdrawalButton != null)
		{
			m_withdrawalButton.setAllCaps(false);
			m_withdrawalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// With an empty password, checkInput shows a message and no confirmation is
					// asked.
					if (checkInput()) {
						//----------------------------
						// Display the yes no alert message.
						//----------------------------
						AlertDialog.Builder builder = CmUtils.createAlertDialog( getActivity());
		                builder.setMessage(getResources().getString(R.string.MMJID_DEL_ALERT_MSG));
		                builder.setPositiveButton(getResources().getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {

		                    	// Controls are disabled before the request starts, so the button
		                    	// cannot be pressed again while it runs; only the callback turns
		                    	// them back on.
		                    	self.setInputControlEnabled(false);
		            			WithdrawalCallback callback = new WithdrawalCallback();

		            	        CsDigitalCabinetUserManager userMgr = new CsDigitalCabinetUserManager();
		            	        // The password is read from the field at confirmation time rather
		            	        // than from _param.
		            	        userMgr.withdrawAsync( m_password.getText().toString(),
		            	        		CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
		            	        		self.getActivity(), callback);
		                    }
		                });
		                builder.setCancelable(true);
		                builder.setNegativeButton(getResources().getString(R.string.Msg_NO), new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int id) {
		                    	// Do nothing
		                    }
		                });
		                UiAlertDialog alert = new UiAlertDialog(builder);
		                alert.show(getActivity().getSupportFragmentManager(),"Withdrawal_showMsgDialog");
					}

				}
			});

		}

		m_forgotPassButton = (TextView)dialog.findViewById(R.id.dlg_forget_text);
		if (m_forgotPassButton != null) {
			m_forgotPassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Input stays disabled until ForgotPassCallback finishes; on success that
					// happens only after the user acknowledges the message.
					self.setInputControlEnabled(false);
					ForgotPassCallback callback = new ForgotPassCallback();
					// Request a password reset.
					CsDigitalCabinetUserManager userMgr = new CsDigitalCabinetUserManager();
		            CsResetPasswordParam 		param   = new CsResetPasswordParam();

		            CsDCUserInfoSettings userInfoSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
					// The reset request uses the email in the stored user settings, not anything
					// typed in this dialog.
					param.email = userInfoSetting.getUserInfo().email;

			        userMgr.resetPassword( param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,  self.getActivity(), callback);
				}
			});
		}

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the current password under TAG.
		outState.putParcelable(TAG, _param);
	}

	//==============================
	// Internals
	//==============================

	/**
	 * Checks the entered value
	 * @return _True_ if the input value is accepted.
	 */
	private boolean checkInput()
	{
		//----------------------------------
		// Check whether text is entered.
		//----------------------------------
		if (m_password.getText().length() <= 0)
		{
			// Shows a prompt to enter a password and leaves the dialog open for correction.
			CabinetUtils.showMsgDialog( this.getActivity(), this.getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			return false;
		}

		return true;
	}

	/**
	 * Called with false when a request starts, and with true after a failure or after the reset
	 * message is acknowledged.
	 */
	private void setInputControlEnabled( boolean bEnabled )
	{
		m_forgotPassButton.setEnabled(bEnabled);
		m_withdrawalButton.setEnabled(bEnabled);
		m_password.setEnabled(bEnabled);
	}

	Button   	m_withdrawalButton;
	EditText 	m_password;
	TextView	m_forgotPassButton;

	CabinetUserAccount 	m_parentDialog;
	public void setParent(CabinetUserAccount dlg) {
		m_parentDialog = dlg;
	}
}
