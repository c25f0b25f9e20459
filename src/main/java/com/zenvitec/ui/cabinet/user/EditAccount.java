/*
 * A dialog for editing the signed-in cabinet user's nickname, email, password and display
 * language, and for asking the server to send a password reset. On a fresh open it disables input
 * and fetches the user info asynchronously. GetUserInfoCallback then fills the fields and sets
 * _param.isReadFlg. Text watchers copy each edit into _param, which is parcelled in
 * onSaveInstanceState, so a recreated dialog refills from the saved state instead of fetching
 * again. The static _instance is set by the constructor and cleared in onDismiss; the UI-thread
 * callbacks read it so that results arriving after the dialog closed are dropped.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.Iterator;
import java.util.Map;

/**
 * 利用者情報編集画面
 */
public class EditAccount extends UiDialog {

	/** TAG */
	public static String TAG = "EditAccount";


	/**
	 * EditAccountParam
	 */
	public EditAccountParam _param = new EditAccountParam();

	/**
	 * 利用者の情報
	 */
	EditText m_nickname;			//.ニックネーム
	/**
	 * Filled from the server on a fresh open; the update request reads the text directly from this
	 * field.
	 */
	EditText m_mailAddress;
	/**
	 * Never filled from the server, so on a fresh open the user must type a password before
	 * checkInput lets the update through.
	 */
	EditText m_password;
	/**
	 * 言語
	 */
	String m_locale;

	/**
	 * Sends the update request, but only after checkInput accepts every field.
	 */
	UiButton m_entryButton;

	/**
	 * Shows the title of m_locale as its subtitle and opens SelectLocale on click.
	 */
	UiButton m_localeButton;

	/**
	 * A TextView used as a link that asks the server to reset the password for the email stored in
	 * settings.
	 */
	TextView m_forgotPassButton;

	/**
	 * 使用可能言語一覧
	 */
	Map<String, Object> m_locales;


	/**
	 * EditAccountクラス で 一つしか無いように チェックするための一時格納
	 */
	private static EditAccount _instance;

	/**
	 * Each new instance replaces the static reference, so the callbacks always act on the most
	 * recently constructed dialog.
	 */
	public EditAccount() {
		_instance = this;
	}

	/**
	 * EditAccountクラス で 一つしか無いように チェックするため getInstance
	 * 
	 * @return インスタンス
	 */
	public static EditAccount getInstance() {
		// Creates a new instance only when none is recorded, which is the case before the first
		// construction and after onDismiss.
		if(_instance == null){
			_instance = new EditAccount();
		}
		return _instance;
	}

	/**
	 * ダイアログを閉じた時、インスタンスを消す。
	 * 
	 * @param dialog ダイアログ
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Clearing the reference makes the pending callbacks see null and skip their UI updates.
		_instance = null;
	}


	/**
	 * UI ダイアログを作成
	 */
	EditAccount _this;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// A parcel saved under TAG has isReadFlg true if the fetch had finished, so the fields
		// come from it and the server request at the end of this method is skipped.
		if(savedInstanceState != null)
			_param = (EditAccountParam) savedInstanceState.getParcelable(TAG);

		//.ダイアログ
		mViewId   = R.layout.dialog_systemoption_editaccount;
		mTitleId = R.string.MMJID_CABINET_USER_SYSOP_EDIT_ACCOUNT;
		mDone    = false;	//.Doneは無し
		mCancel  = false;	//.Cancelは無し
		mBack    = true;	//.Back
		_this   = this;

		//.使用可能言語一覧を取得
		NtSysInfoManager.updateStateAsync();
		// The map may be null; getLocaleTitle and the lookup below both check for that and leave
		// the subtitle unset or empty.
		m_locales = NtSysInfoManager.GetDictionaryData("dc_supported_locale");

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		//.ニックネーム
		String value;
		// Without a restored parcel the fields start empty and GetUserInfoCallback fills them in
		// later.
		if(_param.isReadFlg)
			value = _param.nickname;
		else
			value = "";
		m_nickname = (EditText)dialog.findViewById(R.id.EditText_Nickname);
		if(m_nickname != null){
			// The text is set before the watcher is added, so this initial value does not pass
			// through onTextChanged.
			m_nickname.setText(value);
			m_nickname.setHint(R.string.MMJID_MAKE_DLG_NICKNAME_DEF_TEXT);
			m_nickname.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Mirroring every keystroke into _param lets onSaveInstanceState keep edits
					// that have not been submitted yet.
					_param.nickname = m_nickname.getText().toString();
				}
			});
		}

		//.メールアドレス
		if(_param.isReadFlg)
			value = _param.mailAddress;
		else
			value = "";
		m_mailAddress = (EditText)dialog.findViewById(R.id.EditText_Mainaddress);
		if(m_mailAddress != null){
			// Selects an email keyboard; the value's format is not checked anywhere, since
			// checkInput only requires it to be non-empty.
			m_mailAddress.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			m_mailAddress.setText(value);
			m_mailAddress.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					_param.mailAddress = m_mailAddress.getText().toString();
				}
			});
		}

		//.パスワード
		if(_param.isReadFlg)
			value = _param.password;
		else
			value = "";
		m_password = (EditText)dialog.findViewById(R.id.EditText_Password);
		if(m_password != null){
			// The password variation masks the typed characters; the value is still kept in _param
			// and parcelled with the saved state.
			m_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_password.setText(value);
			m_password.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					_param.password = m_password.getText().toString();
				}
			});

		}

		if(_param.isReadFlg)
			value = _param.locale;
		else
			value = null;
		// Null on a fresh open until GetUserInfoCallback or setLocale supplies a value.
		m_locale = value;
		//.表示言語
		m_localeButton = (UiButton) dialog.findViewById(R.id.dlg_editaccount_locale_button);
		if(m_localeButton != null){
			// The subtitle is set here only when a locale was restored; otherwise it is set after
			// the fetch completes.
			if(value != null && value != ""){
				m_localeButton.setSubTitle(getLocaleTitle());
			}
			// The lookup by the "SelectLocale" tag stops a second picker opening while one is
			// already shown; the picker receives the locale map and the current choice.
			m_localeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//.表示言語選択画面表示
					final String TAG = "SelectLocale";
					//.既に表示中なら何もしない
					if(getFragmentManager().findFragmentByTag(TAG) != null)
						return;

					// ダイアログを作成
					SelectLocale f = new SelectLocale(m_locales,m_locale);
					// リスナの設定
					f.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle params,
								boolean done) {
						}
					});
					// 表示
					f.show(getFragmentManager(), TAG);
				}
			});
		}

		m_entryButton = (UiButton) dialog.findViewById(R.id.button_editaccount);
		if(m_entryButton != null) {
			m_entryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When validation fails, checkInput has already shown a message and nothing is
					// sent; input stays enabled.
					if(EditAccount.this.checkInput()){
						//.入力を不許可
						_this.setInputControlEnabled(false);
						//.コールバックを設定
						ICsCloudServiceExecutorCallBack callback = new EditAccountCallback();
						// Starts from the user info held in system settings and overwrites four
						// fields, so every other field is sent exactly as stored.
						CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
						CsDCUserInfo	userInfo;
						userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
						userInfo.email		= m_mailAddress.getText().toString();
						userInfo.password	= m_password.getText().toString();
						userInfo.nickname	= m_nickname.getText().toString();
						userInfo.locale		= m_locale;
						// The result arrives in EditAccountCallback, which re-enables input on
						// failure and shows a confirmation on success.
						mgr.updateUserToServerAndCache(userInfo,CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,_this.getActivity(), callback);
					}
				}
			});
		}

		m_forgotPassButton = (TextView) dialog.findViewById(R.id.dlg_text_editaccount);
		if(m_forgotPassButton != null){
			m_forgotPassButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//.入力を不許可
					_this.setInputControlEnabled(false);
					//.コールバックを設定
					ICsCloudServiceExecutorCallBack callback = new ForgotPassCallback();
					//.取得リクエストを実行
					CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
					CsResetPasswordParam param = new CsResetPasswordParam();
					// Uses the email held in settings rather than the field text, so an edited but
					// unsaved address is not the one used for the reset.
					param.email = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().email;
					mgr.resetPassword(param, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,_this.getActivity(),callback);
				}
			});

		}

		// Fetches only when nothing was restored, so a rotation after a finished fetch does not
		// query the server again.
		if(!_param.isReadFlg){
			//.コールバックを設定
			//.利用者情報取得
			CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
			CsGetUserInfoParam getParam
			= new CsGetUserInfoParam();
			GetUserInfoCallback getUserInfocallback = new GetUserInfoCallback();
			// GetUserInfoCallback re-enables input only on success; on an error it shows the
			// message and leaves the controls disabled.
			mgr.getUserInfo(getParam, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, getUserInfocallback);
			if(m_locales != null){
				for ( String key : m_locales.keySet() ) {
					if(key.equals(m_locale)){
						m_localeButton.setSubTitle((String)m_locales.get(key));
						break;
					}
				}
			}
			//.取得完了まで入力を不許可
			setInputControlEnabled(false);

		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the mirrored field values together with isReadFlg so that onCreateDialog can skip
		// the fetch after recreation.
		outState.putParcelable(TAG, _param);

	}

	/**
	 * Localeを変更
	 */
	public void setLocale(String locale){
		// Requires the dialog to be created, because m_localeButton is only assigned in
		// onCreateDialog; storing the value in _param keeps the choice across recreation.
		m_locale = locale;
		m_localeButton.setSubTitle(getLocaleTitle());
		_param.locale = m_locale;
	}


	/**
	 * 言語の表示テキストを取得
	 */
	private String getLocaleTitle(){
		// Scans the keys linearly for one equal to m_locale. For example, with {"en"→"English"}
		// and m_locale "en" it returns "English". A null map, a null m_locale or no match all give
		// "".
		if(m_locales != null){
			Iterator<String> itr = m_locales.keySet().iterator();
			while (itr.hasNext()) {
			  String key = itr.next();
			  if(key.equals(m_locale)){
				  return (String)m_locales.get(key);
			  }
			}
		}
		return "";
	}

	/**
	 * 入力内容をチェック
	 * @return 入力が正しければtrue
	 */
	private boolean checkInput() {
		// ニックネームのチェック
		if(this.m_nickname.getText().length() > 0 ){
			// The nickname is optional, but a non-empty one must have 2 to 100 characters: "A"
			// (length 1) is rejected and an empty field passes.
			if(this.m_nickname.getText().length() < 2 || this.m_nickname.getText().length() > 100 ){
				CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_Msg_Faild_Nickname_Count));
				return false;
			}

		}
		// The empty checks run before the length check, so a blank password gets its own message
		// rather than the length message.
		if( this.m_mailAddress.getText().length() <= 0) {
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Email));
			return false;
		}
		if( this.m_password.getText().length() <= 0 ) {
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			return false;
		}

		// The accepted length range is 8 to 64 inclusive: 7 characters are rejected and 64 are
		// accepted.
		if(this.m_password.getText().length() < 8 || this.m_password.getText().length() > 64 ){
			CabinetUtils.showMsgDialog(getActivity(), getResources().getString(R.string.Cabinet_User_New_Pass));
			return false;
		}
		return true;
	}

	/**
	 * 入力の無効化/有効化
	 */
	private void setInputControlEnabled(boolean bEnabled){
		// Expects all six views to have been found in onCreateDialog, since none is null-checked
		// here.
		m_nickname.setEnabled(bEnabled);
		m_mailAddress.setEnabled(bEnabled);
		m_password.setEnabled(bEnabled);
		m_localeButton.setEnabled(bEnabled);
		m_entryButton.setEnabled(bEnabled);
		m_forgotPassButton.setEnabled(bEnabled);
	}

	/**
	 * 利用者情報取得の為のコールバッククラス
	 * */
	private class GetUserInfoCallback implements ICsCloudServiceExecutorCallBack{
		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			// Only errorCode 0 counts as success; a null response takes the error path.
			if( csResponse != null && csResponse.errorCode == 0){
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						// Reading the static reference on the UI thread drops the result if the
						// dialog was dismissed while the request ran.
						EditAccount instance = _instance;
						if(instance == null)
							return;
						CsDCUserInfo	userInfo;
						// The fields are filled from the user info held in settings, not from
						// csResponse itself.
						userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
						//.利用者情報を設定
						m_nickname.setText(userInfo.nickname);
						m_mailAddress.setText(userInfo.email);
						m_locale = userInfo.locale;
						// Enabled before the others, although setInputControlEnabled(true) below
						// enables it again along with the rest.
						m_localeButton.setEnabled(true);
						m_localeButton.setSubTitle(getLocaleTitle());
						//.Local 変数に値をいれる
						instance._param.nickname = userInfo.nickname;
						instance._param.mailAddress = userInfo.email;
						instance._param.savePass = userInfo.autologin;
						instance._param.locale = userInfo.locale;
						instance._param.autoSync = userInfo.autoSync;
						instance._param.cellular = userInfo.syncWithCellular;
						// Setting this flag makes any later save and restore skip the server
						// fetch. The password is left untouched, so the field stays as the user
						// typed it.
						instance._param.isReadFlg = true;
						//.入力を許可
						instance.setInputControlEnabled(true);
					}
				});
			}else{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			           public void run() {
			        	   EditAccount instance = _instance;
			        	   if(instance == null)
			        		   return;
			        	   // On this path input is not re-enabled, so the fields stay disabled
			        	   // after the error is shown.
			        	   CabinetUserUtils.analiseCabinetUserError(instance.getActivity(),csResponse);
			           }
				});

			}
		}
	};
	/**
	 * 利用者情報編集の為のコールバッククラス
	 * */
	private class EditAccountCallback implements ICsCloudServiceExecutorCallBack{
		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			// On success the controls stay disabled; pressing OK dismisses the dialog through
			// getInstance.
			if( csResponse != null && csResponse.errorCode == 0){
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
		                // getActivity is null once the fragment is detached, and the alert cannot
		                // be shown then.
		                if(getActivity() == null)
		                	return;
		                AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
		                builder.setMessage(getResources().getString(R.string.SystemOption_Msg_CabinetUser_EditAccount_Success));
		                builder.setPositiveButton(getResources().getString(R.string.Msg_OK) ,new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	//.ダイアログを消す
		                    	EditAccount.getInstance().dismiss();
		                    }
		                });
		                // A cancelable alert can close without reaching OK, which leaves this
		                // dialog open with its input still disabled.
		                builder.setCancelable(true);
		                new UiAlertDialog(builder).show(getActivity().getSupportFragmentManager(),"EditAccount_showMsgDialog");
					}
				});
			}else{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						EditAccount instance = _instance;
						if(instance == null)
							return;
						// The error is reported first and input is then re-enabled, so the user
						// can correct the fields and retry.
						CabinetUserUtils.analiseCabinetUserError(instance.getActivity(),csResponse);
						//.入力を許可
						instance.setInputControlEnabled(true);
					}
				});
			}
		}
	};
	/**
	 * パスワード再設定の為のコールバッククラス
	 * */
	private class ForgotPassCallback implements ICsCloudServiceExecutorCallBack{
		public ForgotPassCallback(){

		}
		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			// On success input is re-enabled only when the user presses OK in the confirmation
			// alert.
			if( csResponse != null && csResponse.errorCode == 0){
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						if(getActivity() == null)
							return;
						AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
						builder.setMessage(getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2));
		                builder.setPositiveButton(getResources().getString(R.string.Msg_OK),new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	//.入力を許可
		                    	EditAccount.getInstance().setInputControlEnabled(true);

		                    }
		                });
		                builder.setCancelable(true);
		                new UiAlertDialog(builder).show(getActivity().getSupportFragmentManager(),"ForgotPass_showMsgDialog");

					}
				});
			}else{
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						EditAccount instance = _instance;
						if(instance == null)
							return;
						// An error code of -200 shows no message; every other failure, and a null
						// response, is passed to analiseCabinetUserError. Input is re-enabled in
						// all of these cases.
						if(csResponse == null || csResponse.errorCode != -200){
				            CabinetUserUtils.analiseCabinetUserError(instance.getActivity(),csResponse);
				        }
						//.入力を許可
						instance.setInputControlEnabled(true);
					}
				});

			}

		}
	};


	/**
	 * 利用者編集画面に引き渡すのデータ
	 */
	public static class EditAccountParam implements Parcelable {

		/**
		 * ニックネーム
		 */
		public String nickname;

		/**
		 * メールアドレス
		 */
		public String mailAddress;

		/**
		 * パスワード
		 */
		public String password;

		/**
		 * 表示言語
		 */
		public String locale;

		/**
		 * パスワードの保存
		 */
		public boolean savePass;

		/**
		 *自動同期
		 */
		public boolean autoSync;

		/**
		 * 3G/4G同期
		 */
		public boolean cellular;

		/**
		 *パラメーターに読み込んだかどうか
		 */
		public boolean isReadFlg = false;

		/**
		 * コンストラクタ
		 */
		public EditAccountParam(){
		}

		/**
		 * Must read in exactly the order writeToParcel writes: a one-element flag array, four
		 * strings, then a three-element flag array. Each array length has to match the written
		 * length.
		 */
		public EditAccountParam(Parcel in) {
			boolean[] bolFlgs = new boolean[1];
			in.readBooleanArray(bolFlgs);
			this.isReadFlg = bolFlgs[0];
			this.nickname = in.readString();
			this.mailAddress = in.readString();
			this.password = in.readString();
			this.locale = in.readString();

			bolFlgs = new boolean[3];
			in.readBooleanArray(bolFlgs);
			this.savePass = bolFlgs[0];
			this.autoSync = bolFlgs[1];
			this.cellular = bolFlgs[2];
		}

		@Override
		public int describeContents() {
			// The parcel holds only strings and booleans, with no file descriptors, so no content
			// flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// isReadFlg is written alone first so that the reader can restore it before the
			// strings.
			boolean[] bolFlgs = {this.isReadFlg};
			dest.writeBooleanArray(bolFlgs);
			dest.writeString(nickname);
			dest.writeString(mailAddress);
			dest.writeString(password);
			dest.writeString(locale);
			// The order of the three flags must match the indices read back in the Parcel
			// constructor.
			bolFlgs = new boolean[3];
			bolFlgs[0] = this.savePass;
			bolFlgs[1] = this.autoSync;
			bolFlgs[2] = this.cellular;
			dest.writeBooleanArray(bolFlgs);

		}

		/**
		 * Android uses this creator to rebuild the object when getParcelable reads the saved state
		 * in onCreateDialog.
		 */
		public static final Parcelable.Creator<EditAccountParam> CREATOR
		= new Parcelable.Creator<EditAccountParam>() {
			public EditAccountParam createFromParcel(Parcel in) {
				return new EditAccountParam(in);
			}

			public EditAccountParam[] newArray(int size) {
				return new EditAccountParam[size];
			}
		};

	}
}
