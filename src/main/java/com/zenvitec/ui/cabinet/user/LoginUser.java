/*
 * Shows a modal sign-in dialog that takes a mail address and password and forwards login,
 * password-reset and close events to the CsShowLoginDialogExecutor singleton, which is fetched at
 * each use and skipped when absent. A login starts from the login button or from the IME done
 * action on the password field; both go through onLogin, which validates, disables the controls
 * and sends the values. The executor reports results back through the onHandle methods, which
 * either enable the controls again or close the dialog. The display type and startup mode go into
 * the saved-state Bundle and are read back in onCreateDialog, and they decide which checks apply
 * and which message and guide areas are shown.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.response.CsResetPasswordResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils.OnSuccessListener;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.HashMap;

/**
 * ログイン用ダイアログクラス
 */
public class LoginUser extends UiDialog {
	
	public static String Tag_LoginUser = "LoginUser";
	public static String TAG = "LoginUser";
	/**
	 * When true, saving state marks the dialog for cancellation instead of reconstruction and also
	 * asks the executor to close it.
	 */
	private boolean _notRecovery = false;

	//起動モードフラグ
	private static String Key_StartUpMode = "StartUpMode"; 
	/**
	 * Startup mode relabels the cancel button and keeps the guide switch row and the
	 * no-stored-mail message visible; it is set through set_startUpMode before showing and
	 * restored from the Bundle.
	 */
	boolean m_startUpMode = false;

	//ダイアログの表示タイプ
	private static String Key_displayType = "DisplayType";
	public void set_startUpMode(boolean startUpMode) {m_startUpMode = startUpMode;}

	LoginUser self;
	EditText m_mailAddress;
	EditText m_password;
	UiButton m_loginButton;
	UiButton m_cancelButton;
	TextView m_resetPasswordButton;
	UiButton m_retryButton;
	UiSwitch m_switch_guideHide;
	/**
	 * Decides in checkInput whether the mail address is required; it is set by showDialog and
	 * saved as its ordinal.
	 */
	DisplayTypeOfLogin m_displayType = DisplayTypeOfLogin.NONE_SIGNUP;
	/**
	 * Set only by the create-account button, just before cancelling, so the close listener can
	 * tell that path apart from a plain cancel.
	 */
	boolean m_retry = false;
	
	/**
	 * ログイン実行起動種類
	 */
	public static enum DisplayTypeOfLogin{
        NONE_SIGNUP,
        INTERIM_REGISTRATION,
        REGISTRATION,
    }
	
	/**
	 * The display type is stored only when the dialog is actually shown; if a fragment with the
	 * tag exists, the call does nothing and this instance keeps its old type.
	 */
	public void showDialog(FragmentManager mgr, DisplayTypeOfLogin displayType) {
			if (mgr != null) {
			Fragment fragment = mgr.findFragmentByTag(Tag_LoginUser);
			if (fragment == null) {
				m_displayType = displayType;
				this.show(mgr, Tag_LoginUser);
			}
		}
	}
	
	public LoginUser(boolean notRecovery) {
		_notRecovery = notRecovery;
	}

	public LoginUser() {
	}
	
	/**
	 * Registered on the password field. The done action runs the same path as the login button and
	 * is consumed only when validation passes; other actions and failed checks return false.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			return onLogin();
		} else {
			return false;
		}
	}

	/**
	 * Returns true once validation passes, even if no executor exists. The controls then stay
	 * disabled until onHandleLoginResponseFail enables them or onHandleLoginResponseSuccess closes
	 * the dialog.
	 */
	private boolean onLogin() {
		if (checkInput()) {
			self.setInputControlEnabled(false);	
			
			final HashMap<String, Object> map = new HashMap<String, Object>();
			// The map carries two keys, mailaddress and password.
			map.put("mailaddress", self.getMailaddress());
			map.put("password", this.m_password.getText().toString());

			CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
			if (ex != null) {
				ex.onClickLoginButton(map);
			}
			
			return true;
		} else {
			return false;	
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Exactly one of the two UiDialog flags is written, chosen by _notRecovery. The display
		// type is saved as its ordinal, so REGISTRATION is stored as 2.
		if (outState != null) {
			if (_notRecovery) {
				outState.putBoolean(UiDialog.Key_CancelDialogFlag, true);
			} else {
				outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
			}
			outState.putInt(Key_displayType, m_displayType.ordinal() );
			outState.putBoolean(Key_StartUpMode, m_startUpMode);
			
			// With _notRecovery set, the executor is also told to close the dialog while state is
			// being saved.
			if (_notRecovery) {
				CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
				if (ex != null) {
					ex.closeDialog();
				}
				
			}
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		int displayTypeId = -1;
		if (savedInstanceState != null) {
			displayTypeId = savedInstanceState.getInt(Key_displayType);
			// The range check guards against a bad ordinal: a saved 1 restores
			// INTERIM_REGISTRATION, and an out-of-range value leaves the current type. A Bundle
			// without the key yields 0 from getInt, which is NONE_SIGNUP.
			if (displayTypeId >= 0 && displayTypeId < DisplayTypeOfLogin.values().length ) {
				m_displayType = DisplayTypeOfLogin.values()[displayTypeId];
			}
			m_startUpMode = savedInstanceState.getBoolean(Key_StartUpMode);
		}
		
		//本Fragmentでは自動判定はしない
		disableAutoDetectTextViewMode();
		
		this.mViewId = R.layout.dialog_login_user;
		
		this.mTitleId = R.string.MMJID_SIGNIN_LABEL;
		this.mDone = false;
		this.mCancel = false;
		this.self = this;

		setModal(true);

		// The base dialog is built from mViewId and mTitleId set above, so they must be assigned
		// first.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		//---------------------------------------------------------------------
		//　メインアドレス
		//---------------------------------------------------------------------
		String str_mailadd = "";
		// Text from the previous views is carried over, but a stored mail address found further
		// down replaces it.
		if (m_mailAddress != null) {
			str_mailadd = m_mailAddress.getText().toString();
		}
		m_mailAddress = (EditText)dialog.findViewById(R.id.EditText_Mainaddress);
		if(m_mailAddress != null) {
			m_mailAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			m_mailAddress.setText(str_mailadd);
			m_mailAddress.setHint(R.string.MMJID_DLG_METAMOJIID_DEF_TEXT);
		}

		//---------------------------------------------------------------------
		//　パスワード
		//---------------------------------------------------------------------
		String str_password = "";
		if (m_password != null) {
			str_password = m_password.getText().toString();
		}
		m_password = (EditText)dialog.findViewById(R.id.EditText_Password);
		if(m_password != null) {
			m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_password.setText(str_password);
			// Routes the keyboard's done action on this field to onEditorAction.
			m_password.setOnEditorActionListener(this);
		}

		//---------------------------------------------------------------------
		//　ログインボタン
		//---------------------------------------------------------------------
		m_loginButton = (UiButton)dialog.findViewById(R.id.button_login);
		if (m_loginButton != null) {
			m_loginButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					self.onLogin();
				}
			});
		}

		//---------------------------------------------------------------------
		//　キャンセルボタン
		//---------------------------------------------------------------------
		m_cancelButton = (UiButton)dialog.findViewById(R.id.button_cancel);
		if (m_cancelButton != null) {
			// Only in startup mode does the cancel button get the alternative caption.
			if (m_startUpMode) {
				String title = CmUtils.loadString(R.string.MMJID_SIGNIN_DLG_CANCEL_BTN) ;
				m_cancelButton.setMainTitle(title);
			}

			m_cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {					
					self.onCancel(v);
				}
			});
		}
		
		//---------------------------------------------------------------------
		//　メールアドレスパスワード忘れた場合ボタン
		//---------------------------------------------------------------------
		m_resetPasswordButton = (TextView)dialog.findViewById(R.id.button_forgotpass);
		if (m_resetPasswordButton != null) {
			m_resetPasswordButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {					
					// forgetPassword receives the current mail address. Its onSuccess disables the
					// controls and sends only the address to the executor, and onClose enables
					// them again; the result returns through the onHandleResetPassword methods.
					CabinetUserUtils.forgetPassword(self.getMailaddress() , self.getActivity(), new OnSuccessListener(){
						public void onSuccess() {
							self.setInputControlEnabled(false);	
							
							final HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("mailaddress", self.getMailaddress());
				
							CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
							if (ex != null) {
								ex.onClickForgotPassButton(map);
							}
						}
						public void onClose() {
							self.setInputControlEnabled(true);
						}			
					});
				}
			});
		}


		//---------------------------------------------------------------------
		//　アカウントを新規作成する方のボタン
		//---------------------------------------------------------------------
		m_retryButton = (UiButton)dialog.findViewById(R.id.button_createZenviTecID);
		if (m_retryButton != null) {
			m_retryButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The flag must be set before onCancel so the close listener passes true as
					// the retry value when the dialog closes.
					m_retry = true;
					self.onCancel(v);					
				}
			});
		}
		
		//---------------------------------------------------------------------
		//　ガイドを表示しないチェックボックス
		//---------------------------------------------------------------------
		m_switch_guideHide = (UiSwitch)dialog.findViewById(R.id.switch_guideHide);
		
		//---------------------------------------------------------------------
		//　メール：PW未入力時メッセージ表示制御
		//---------------------------------------------------------------------
		//1.システム情報からメールアドレス取得
		CsDCUserInfoSettings info = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = info.getUserInfo();
		// With no stored user info or no stored email, nothing is pre-filled, and the normal
		// message row is hidden unless the dialog is in startup mode.
		if (userInfo == null || userInfo.email == null) {
			//自動入力対象なし ＆ 起動モードではない
			if (!m_startUpMode) {
				//メッセージレイアウトは非表示
				LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.LinearLayout_normalMessage);
				linearLayout.setVisibility(View.GONE);
			}
			
		} else {
			//2.メールアドレス自動入力
			m_mailAddress.setText(userInfo.email) ;
			//3.メールメッセージ欄消去
			LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.LinearLayout_message3) ;
			// With a stored address, the separate mail message row is hidden. The address set just
			// before this overrides any carried-over text, and focus then moves to the password
			// field.
			linearLayout.setVisibility(View.GONE) ;
			//4.パスワード入力時フォーカス設定
			m_password.requestFocus();

			//5.ユーザー種別によりメッセージを変更
			if (userInfo.userType == 4) {
				// User type 4 shows the failed sign-in message. Any type other than 1 and 4 shows
				// the second message and relabels the create-account button, and type 1 keeps the
				// layout's defaults.
				TextView textView = (TextView) dialog.findViewById(R.id.TextView_normalMessage);
				textView.setText(R.string.MMJID_SIGNIN_DLG_FAILED_MSG);
			} else if (userInfo.userType != 1) {
				TextView textView = (TextView) dialog.findViewById(R.id.TextView_normalMessage);
				textView.setText(R.string.MMJID_SIGNIN_DLG_MSG2);
				String title = CmUtils.loadString(R.string.MMJID_SIGNIN_DLG_RE_MAKE_BTN) ;
				m_retryButton.setMainTitle(title);
			}
		}

		//---------------------------------------------------------------------
		//　ガイドを表示しない：表示/非表示
		//---------------------------------------------------------------------
		if (!m_startUpMode) {
			//ガイド非表示スイッチのレイアウトを非表示
			LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.LinearLayout_guideHide);
			// The guide-hide switch row is visible only in startup mode.
			linearLayout.setVisibility(View.GONE);
		}
		
		// The close listener passes both the done flag and m_retry to the executor, which is how
		// the executor learns whether the create-account button ended the dialog.
		this.setOnClosedListener(new UiDialog.OnClosedListener() {
			
			@Override
			public void onDialogClosed(String tag, Bundle m_params, boolean done) {
				CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
				if (ex != null) {
					ex.onCloseDialog(done, m_retry);
				}

			}
		});
		
		return dialog;
	}
	
	/**
	 * The executor is informed before the base class closes the dialog.
	 */
	public void onDone(View v) {
		CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
		if (ex != null) {
			ex.onDone();
		}
		super.onDone(v);

	}
	public void onCancel(View v) {
		//	ガイドを表示しないが選択されている場合　設定値を変更
		if (m_switch_guideHide != null) {
			// The preference is written only when the switch is on; leaving it off never stores
			// false.
			if (m_switch_guideHide.isChecked()) {
				NtUserDefaults.getInstance().setValue("ZenviTec_ID_Guide_Hide", true);
			}
		}

		CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
		if (ex != null) {
			ex.onHandleCancelLogin();
		}
		super.onCancel(v);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		CsShowLoginDialogExecutor ex = CsShowLoginDialogExecutor.getInstance();
		if (ex != null) {
			ex.onDismiss();
		}
	}

	/**
	 * ログイン入力チェック
	 */
	private boolean checkInput() {
		
		String text;
		
		//メールアドレス
		if (m_displayType == DisplayTypeOfLogin.NONE_SIGNUP) {
			// The mail address is required only for NONE_SIGNUP; for the other display types an
			// empty address passes.
			if(m_mailAddress.getText().length() <=0 ){
				text = getResources().getString(R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL);
				CabinetUtils.showMsgDialog(this.getActivity(), text);
				return false;
			}
		}
		
		//パスワード
		if(m_password.getText().length() <=0 ){
			// Only emptiness is checked for the password; no length limits apply here.
			text = getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password);
			CabinetUtils.showMsgDialog(this.getActivity(), text);
			return false;
		}

		return true;
	} 

	/**
	 * Used by both the login and reset paths, so m_mailAddress must already be bound by
	 * onCreateDialog.
	 */
	private String getMailaddress() {
		return m_mailAddress.getText().toString();
	}
	
	public boolean onHandleLoginResponseFail(CsLoginResponse response) {
		CabinetUserUtils.analiseCabinetUserError(this.getActivity(), response);
		
		//ボタンを有効化
		self.setInputControlEnabled(true);	

		return true;
	}

	/**
	 * Closes through onDone so the executor's onDone runs before the base class closes the dialog.
	 */
	public boolean onHandleLoginResponseSuccess(CsLoginResponse response) {
		
		this.self.onDone(m_loginButton);
		
		return true;
	}

	public boolean onHandleResetPasswordFail(CsResetPasswordResponse response) {
		//ボタンを有効化
		self.setInputControlEnabled(true);	

		CabinetUserUtils.analiseCabinetUserError(this.getActivity(), response);

		return true;
	}

	/**
	 * A reset success keeps the dialog open: the controls come back and a confirmation message is
	 * shown.
	 */
	public boolean onHandleResetPasswordSuccess(CsResetPasswordResponse response) {

		//ボタンを有効化
		self.setInputControlEnabled(true);	

		String text = getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2);
		CabinetUtils.showMsgDialog(this.getActivity(), text);
		
		return true;
	}
	
	/**
	 * Covers six controls but not the guide switch, so the switch stays usable while a request is
	 * pending.
	 */
	private void setInputControlEnabled(boolean bEnabled) {
		m_mailAddress.setEnabled(bEnabled);
		m_password.setEnabled(bEnabled);
		m_loginButton.setEnabled(bEnabled);
		m_cancelButton.setEnabled(bEnabled);
		m_retryButton.setEnabled(bEnabled);
		m_resetPasswordButton.setEnabled(bEnabled);
	}
	
}
