/*
 * Shows a modal sign-up dialog that collects a nickname, a mail address and a password typed
 * twice, checks them locally, and hands the accepted values to a CsShowRegisterDialogCallback.
 * Once the entry button passes checkInput, all controls are disabled. They stay disabled until the
 * caller reports the result through onHandleEntryResponseFail, which enables them again, or
 * onHandleEntryResponseSuccess, which finishes the dialog. The callback is kept inside an
 * EntryUserParam so it survives fragment recreation through the saved-instance Bundle. The
 * EditText fields keep the previous views, so typed text can be copied into newly inflated ones.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvitec.cs.dc.CsShowRegisterDialogCallback;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.HashMap;

/**
 * ユーザー登録ダイアログクラス
 */
public class EntryUser extends UiDialog {

	public static String TAG = "EntryUser";
	/**
	 * Lets the anonymous click listeners call back into this instance; it is assigned in
	 * onCreateDialog before any listener is attached.
	 */
	EntryUser self;
	/**
	 * These view fields are rebound on every onCreateDialog, and their old contents are read first
	 * so a rebuild does not lose what the user typed.
	 */
	EditText m_nickname;
	EditText m_mailAddress;
	EditText m_password;
	EditText m_confirmPassword;
	UiButton m_entryButton;
	UiButton m_cancelButton;
	UiButton m_aboutusButton;
	UiButton m_policyButton;
	
	/**
	 * Fragment tag that showDialog uses to detect an instance that is already attached.
	 */
	public static final String Tag_EntryUser = "EntryUser";
		
	/**
	 * Wraps the callback so it can go into the saved-state Bundle; the callback is written and
	 * read as a Serializable, so the object assigned here has to serialize for saving to succeed.
	 */
	public static class EntryUserParam implements Parcelable {
		public CsShowRegisterDialogCallback callback;
		public EntryUserParam(){};
		/**
		 * Reads back the single Serializable that writeToParcel wrote; if fields are added, reads
		 * must keep the same order as the writes.
		 */
		public EntryUserParam(Parcel in) {
			callback = (CsShowRegisterDialogCallback) in.readSerializable();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flg) {				
			out.writeSerializable(callback);
		}

		public static final Parcelable.Creator<EntryUserParam> CREATOR = new Parcelable.Creator<EntryUserParam>() {
			public EntryUserParam createFromParcel(Parcel in) {
				return new EntryUserParam(in);
			}

			public EntryUserParam[] newArray(int size) {
				return new EntryUserParam[size];
			}
		};
	};

	/**
	 * Shows the dialog only when no fragment with Tag_EntryUser is attached, so repeated calls
	 * never stack two sign-up dialogs; a null manager does nothing.
	 */
	public void showDialog(FragmentManager mgr) {
		
		if (mgr != null) {
			Fragment fragment = mgr.findFragmentByTag(EntryUser.Tag_EntryUser);
			if (fragment == null) {
				this.show(mgr, EntryUser.Tag_EntryUser);
			}
		}

	}
	
	/**
	 * Built at field initialization so onSaveInstanceState always has a holder, even when the
	 * no-argument constructor is used; in that case the callback arrives from the restored Bundle
	 * instead.
	 */
	EntryUserParam _param = new EntryUserParam();

	CsShowRegisterDialogCallback m_callback;
	public EntryUser() {
		super();
	}
	/**
	 * Stores the callback both directly and in _param, but onCreateDialog overwrites m_callback
	 * from _param, so _param is the copy that counts.
	 */
	public EntryUser(CsShowRegisterDialogCallback callback) {
		super();
		_param = new EntryUserParam();
		m_callback = callback;
		_param.callback = callback;
	}

	/**
	 * Saves the reconstruct flag for UiDialog together with the holder, under the same TAG key
	 * that onCreateDialog reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean(UiDialog.Key_ReconstructDialogFlag, true);
			outState.putParcelable(TAG, _param);
		}
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		//本Fragmentでは Modeの自動判定はしない
		disableAutoDetectTextViewMode();
		
		// After recreation the restored holder replaces _param; on a fresh show it stays as the
		// constructor built it.
		if (savedInstanceState != null) {
			_param = savedInstanceState.getParcelable(TAG);
		}		

		this.mViewId = R.layout.dialog_entry_user;
		this.mTitleId = R.string.MMJID_SIGNIN_DLG_MAKE_BTN;
		
		this.mDone = false;
		this.mCancel = false;
		m_callback = _param.callback;

		setModal(true);
		this.self = this;
		// The layout and title ids must be set before this call because the base dialog is built
		// from them, and the lookups below only work on the dialog it returns.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		//---------------------------------------------------------------------
		//　ニックネーム
		//---------------------------------------------------------------------
		String str_nickname = "";
		// When views from an earlier build exist, their text is copied into the newly inflated
		// field; on the first build the field starts empty and shows only its hint.
		if (m_nickname != null) {
			str_nickname = m_nickname.getText().toString();
		}
		m_nickname = (EditText)dialog.findViewById(R.id.EditText_Nickname);
		if(m_nickname != null) {
			m_nickname.setText(str_nickname);
			m_nickname.setHint(R.string.MMJID_MAKE_DLG_NICKNAME_DEF_TEXT);
		}

		//---------------------------------------------------------------------
		//　メインアドレス
		//---------------------------------------------------------------------
		String str_mailadd = "";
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
		}

		//---------------------------------------------------------------------
		//　パスワード確認用
		//---------------------------------------------------------------------
		String str_confPassword = "";
		if (m_confirmPassword != null) {
			str_confPassword = m_confirmPassword.getText().toString();
		}
		m_confirmPassword = (EditText)dialog.findViewById(R.id.EditText_ConfirmPassword);
		if(m_confirmPassword != null) {
			m_confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_confirmPassword.setText(str_confPassword);
		}

		//---------------------------------------------------------------------
		//　利用規約ボタン
		//---------------------------------------------------------------------
		m_aboutusButton = (UiButton) dialog.findViewById(R.id.button_termofuse);
		if (m_aboutusButton != null) {
			m_aboutusButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The fragment manager and activity are read at click time; the page key and
					// title resource are passed to CabinetUserUtils.jumpURL.
					FragmentManager fm = self.getFragmentManager();
					CabinetUserUtils.jumpURL(fm, self.getActivity(), "tos", R.string.Cabinet_User_Policy);
				}				
			});
		}
		
		//---------------------------------------------------------------------
		//　プライバシーポリシーボタン
		//---------------------------------------------------------------------
		m_policyButton = (UiButton) dialog.findViewById(R.id.button_privacy);
		if (m_policyButton != null) {
			m_policyButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FragmentManager fm = self.getFragmentManager();
					CabinetUserUtils.jumpURL(fm, self.getActivity(), "privacy", R.string.Cabinet_User_Privacy);
				}				
			});
		}

		//---------------------------------------------------------------------
		//　登録ボタン
		//---------------------------------------------------------------------
		m_entryButton = (UiButton)dialog.findViewById(R.id.button_go_entry);
		if (m_entryButton != null) {
			m_entryButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					
					// On failure checkInput has already shown its message, so nothing else happens
					// and the fields stay editable.
					if (checkInput()) {

						// Blocks a second submission while the request is pending; only the two
						// onHandleEntryResponse methods end this state.
						self.setInputControlEnabled(false);

						//ニックネーム
						final HashMap<String, Object> map = new HashMap<String, Object>();
						// The map carries nickname, mailaddress and password. The confirmation is
						// not sent because checkInput has already proved it equal, and the
						// nickname may be an empty string.
						map.put("nickname", m_nickname.getText().toString());
						//メインアドレス
						map.put("mailaddress", m_mailAddress.getText().toString());
						//パスワード
						map.put("password", m_password.getText().toString());

						m_callback.OnClickEntryButton_EntryUserTaskCallBack(map);
					}
				}
			});
		}

		//---------------------------------------------------------------------
		//　キャンセルボタン
		//---------------------------------------------------------------------
		m_cancelButton = (UiButton)dialog.findViewById(R.id.button_cancel);
		if (m_cancelButton != null) {
			m_cancelButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {					
					self.onCancel(v);
				}
			});
		}

		NtSysInfoManager.updateStateAsync();

		return dialog;
	}
	
	/**
	 * The callback learns of completion before the base class closes the dialog.
	 */
	public void onDone(View v) {
		m_callback.OnDone_EntryUserTaskCallBack();
		super.onDone(v);
	}

	/**
	 * Both the cancel button and the base dialog's cancel path reach here; the callback is told
	 * before the base handling runs.
	 */
	public void onCancel(View v) {
		m_callback.OnClickCancelButton_EntryUserTaskCallBack();
		super.onCancel(v);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Runs after the base dismissal and informs the callback only if one was set.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (m_callback != null) {
			m_callback.OnDismiss_EntryUserTaskCallBack();
		}
	}

	/**
	 * ユーザー登録入力チェック
	 */
	private boolean checkInput() {
		// Rules are checked in order (nickname, mail, password, confirmation), and the method
		// stops at the first failure after showing that rule's message; only a full pass returns
		// true.
		String text;
		
		//ニックネーム
		if (m_nickname.getText().length() > 0) {
			// The nickname is optional: an empty field skips this check. Otherwise its length must
			// be 2 to 100, so 1 character fails while 2 or 100 pass.
			if (m_nickname.getText().length() < 2 || m_nickname.getText().length() > 100) {
				text = getResources().getString(R.string.Cabinet_User_Msg_Faild_Nickname_Count);
				CabinetUtils.showMsgDialog(this.getActivity(), text);
				return false;
			}
		}
		
		//メインアドレス
		if(m_mailAddress.getText().length() <=0 ){
			// Only emptiness is checked for the mail address; its format is not checked here.
			text = getResources().getString(R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL);
			CabinetUtils.showMsgDialog(this.getActivity(), text);
			return false;
		}
		
		//パスワード
		if(m_password.getText().length() <=0 ){
			// An empty password gets its own message. Otherwise the length must be 8 to 64, so 7
			// characters fail with the count message and 8 pass.
			text = getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password);
			CabinetUtils.showMsgDialog(this.getActivity(), text);
			return false;
		} else if (m_password.getText().length() < 8 || m_password.getText().length() > 64) {
			text = getResources().getString(R.string.Cabinet_User_Msg_Faild_Password_Count);
			CabinetUtils.showMsgDialog(this.getActivity(), text);
			return false;
		}
	
		//パスワード確認
		String pwd = m_password.getText().toString();
		String cpwd = m_confirmPassword.getText().toString();
		// The confirmation must match the password exactly, character for character.
		if(!pwd.equals(cpwd)){
			text = getResources().getString(R.string.Cabinet_User_Msg_Failed_Password);
			CabinetUtils.showMsgDialog(this.getActivity(), text);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Switches all four text fields and all four buttons together. This assumes every view was
	 * found in the layout.
	 */
	private void setInputControlEnabled(boolean bEnabled) {
		m_nickname.setEnabled(bEnabled);
		m_mailAddress.setEnabled(bEnabled);
		m_password.setEnabled(bEnabled);
		m_confirmPassword.setEnabled(bEnabled);
		m_entryButton.setEnabled(bEnabled);
		m_cancelButton.setEnabled(bEnabled);
		m_aboutusButton.setEnabled(bEnabled);
		m_policyButton.setEnabled(bEnabled);
	}

	
	/**
	 * エントリレスポンス失敗の場合
	 */
	public boolean onHandleEntryResponseFail(CsRegisterResponse response) {

		//ボタンを有効化
		setInputControlEnabled(true);
		// Controls are enabled again before the error is analysed, so the user can correct the
		// input and resend.
		CabinetUserUtils.analiseCabinetUserError(this.getActivity(), response);

		return true;
	}

	
	/**
	 * エントリレスポンス成功の場合
	 */
	public boolean onHandleEntryResponseSuccess(CsRegisterResponse response) {
		
		// Goes through onDone so the callback's done notice comes before the base class closes; a
		// null view is passed because no click triggered it.
		this.self.onDone(null);
		
		return true;
	}

}
