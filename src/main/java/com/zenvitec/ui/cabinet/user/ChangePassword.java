/*
 * Collects the current password, a new password and its confirmation, and asks the cloud service
 * to change the password when the change button is pressed. Text watchers copy every edit into
 * _param. onSaveInstanceState stores _param in the bundle under TAG, and onCreateDialog reads it
 * back before filling the fields, so input survives the dialog being recreated. A press runs
 * checkInput first, then disables the controls and sends an asynchronous request whose
 * ChangePasswordCallback later returns to the UI thread. The callback reaches the live dialog
 * through the static _instance, which the constructor sets and onDismiss clears. On failure it
 * reports the error and re-enables input; on success it shows a message whose OK button dismisses
 * this dialog.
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
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * ユーザー情報 パスワード変更 ダイアログ
 */
public class ChangePassword extends UiDialog {

	// *******************************************************************************
    // タグ
	// *******************************************************************************

    public static String TAG = "ChangePassword";

	// *******************************************************************************
    // インスタンス
	// *******************************************************************************

    private static ChangePassword _instance = null;	

	// *******************************************************************************
    // 永続化データ
	// *******************************************************************************

    public static class ChangePasswordParam implements Parcelable {
    	
    	/**
    	 * Mirrors the current-password field. It stays null until the first edit or a restore, and
    	 * onCreateDialog shows null as an empty field.
    	 */
    	public String nowPassword;
    	public String newPassword;
    	public String newPasswordConfirm;

    	// 永続化用 //
    	
    	public ChangePasswordParam() {
    		nowPassword = null;
    		newPassword = null;
    	}

    	/**
    	 * Reads the strings in the same order writeToParcel writes them; changing only one of the
    	 * two orders would swap the values on restore.
    	 */
    	public ChangePasswordParam(Parcel in) {
    		nowPassword = in.readString();
    		newPassword = in.readString();
    		newPasswordConfirm = in.readString();
    	}
    	@Override
    	public int describeContents() {
    		return 0;
    	}

    	@Override
    	public void writeToParcel(Parcel out, int flg) {
    		out.writeString(nowPassword);
    		out.writeString(newPassword);
    		out.writeString(newPasswordConfirm);
    	}

    	/**
    	 * Lets Bundle.getParcelable rebuild the holder from the parcel written in
    	 * onSaveInstanceState.
    	 */
    	public static final Parcelable.Creator<ChangePasswordParam> CREATOR = new Parcelable.Creator<ChangePasswordParam>() {
    		public ChangePasswordParam createFromParcel(Parcel in) {
    			return new ChangePasswordParam(in);
    		}

    	    public ChangePasswordParam[] newArray(int size) {
    	        return new ChangePasswordParam[size];
    	    }
    	};
    	
    }
    /**
     * Input state shared by the text watchers, onSaveInstanceState and onCreateDialog; a restored
     * bundle replaces this fresh holder.
     */
    ChangePassword.ChangePasswordParam _param = new ChangePassword.ChangePasswordParam();

    // *******************************************************************************
	// シングルトンパターン
    // *******************************************************************************
    
    /**
     * インスタンスを取得します
     * @return インスタンス
     */
    public static ChangePassword getInstance () {
		// Because the constructor also registers itself, this returns the most recently
		// constructed dialog that has not yet been dismissed.
		if ( _instance == null ) {
			_instance = new ChangePassword();
		}

		return _instance;
	}

    /**
     * コンストラクタ
     */
	public ChangePassword() {
		// Registering here also covers instances the framework recreates itself, so callbacks and
		// getInstance reach the dialog currently on screen.
		_instance = this;
	}

	// *******************************************************************************
	// ライフサイクル
	// *******************************************************************************

	/**
     * 閉じる処理 (Dialog)
     * @param dialog ダイアログ
     */
	@Override
    public void onDismiss( DialogInterface dialog ) { 
        super.onDismiss(dialog);

        // After dismissal, pending callbacks find null and do nothing, and the next getInstance
        // builds a fresh dialog.
        _instance = null;
    }
	
    /**
     * ダイアログが作成される直前に呼び出されます
     */
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

		// *******************************************************************************
		// ワーク変数
		// *******************************************************************************

		String strValue = "";

		// *******************************************************************************
		// パラメータを設定
		// *******************************************************************************

		// 永続化データの復元
		if( savedInstanceState != null ) {
			// Uses the same TAG key that onSaveInstanceState writes under.
			_param = savedInstanceState.getParcelable( TAG );
		}
		
	    // UI設定
		mViewId = R.layout.dialog_systemoption_changepassword;
		mTitleId = R.string.SystemOption_CabinetUser_ChangePassword;
		mDone = false;
		mCancel = false;
		mBack = true;

		// Kept for the click listener, which disables input and gets the activity through it.
		m_self = this;

		// *******************************************************************************
		// ダイアログの生成
		// *******************************************************************************

		// ダイアログの生成
		Dialog	 dialog = super.onCreateDialog( savedInstanceState );

		// 現在のパスワード
		if( _param.nowPassword != null ) {
			// A field that was never edited or restored starts with empty text.
			strValue = _param.nowPassword;
		} else {
			strValue = "";	
		}
		m_nowPassword = (EditText)dialog.findViewById( R.id.EditText_Now_Password );
		if( m_nowPassword != null ) {
			// Combining the text class with the password variation masks the typed characters.
			m_nowPassword.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
			// The text is set before the watcher is attached, so restoring it does not fire the
			// watcher; _param already holds this value.
			m_nowPassword.setText( strValue );
			m_nowPassword.addTextChangedListener( new TextWatcher(){
				@Override
				public void afterTextChanged( Editable s ) {
				}
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				}
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) {
					// Copies the whole field on every change, so state saved at any moment matches
					// what is on screen.
					_param.nowPassword = m_nowPassword.getText().toString();
				}
			} );
		}

		// 新しいパスワード
		if( _param.newPassword != null ) {
			strValue = _param.newPassword;
		} else {
			strValue = "";
		}
		m_newPassword = (EditText)dialog.findViewById( R.id.EditText_New_Password );
		if( m_newPassword != null ) {
			m_newPassword.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
			m_newPassword.setText( strValue );
			m_newPassword.addTextChangedListener( new TextWatcher() {
				@Override
				public void afterTextChanged( Editable s ) {
				}
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				}
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) {
					_param.newPassword = m_newPassword.getText().toString();
				}
			} );
		}
		
		// 新しいパスワード確認
		if( _param.newPasswordConfirm != null ) {
			strValue = _param.newPasswordConfirm;
		} else {
			strValue = "";
		}
		m_newPasswordConfirm = (EditText)dialog.findViewById( R.id.EditText_New_Password_Confirm );
		if( m_newPasswordConfirm != null ) {
			m_newPasswordConfirm.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT );
			m_newPasswordConfirm.setText( strValue );
			m_newPasswordConfirm.addTextChangedListener( new TextWatcher() {
				@Override
				public void afterTextChanged( Editable s ) {
				}
				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
				}
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count ) {
					_param.newPasswordConfirm = m_newPasswordConfirm.getText().toString();
				}
			} );
		}
		
		// 変更ボタン
		m_entryButton = (UiButton)dialog.findViewById( R.id.button_changepassword );
		if( m_entryButton != null ) {
			m_entryButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {

					// データ入力のチェック
					if (checkInput() == false) {						
						// checkInput has already shown the message, so the press just ends with
						// nothing sent.
						return;
					}

					// Blocks a second request while one is pending; only the failure path of
					// ChangePasswordCallback enables the controls again.
					m_self.setInputControlEnabled( false );
					
					// 変更処理後、ChangePasswordCallbackが呼び出される
					ICsCloudServiceExecutorCallBack callback = new ChangePasswordCallback();
					
					CsDigitalCabinetUserManager manager = new CsDigitalCabinetUserManager();
					
					CsChangePasswordParam param = new CsChangePasswordParam();
					// Only the old and new passwords are sent; the confirmation field is compared
					// locally by checkInput.
					param.passwordNew = m_newPassword.getText().toString();
					param.passwordOld = m_nowPassword.getText().toString();
					
					// Returns at once; ChangePasswordCallback.callBack runs when the request
					// finishes.
					manager.changePasswordAsync(param
							, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING
							, m_self.getActivity()
							, callback);					
				}
			} );
		}

		// パスワードを忘れてしまった人	
		m_forgotPassButton = (TextView)dialog.findViewById( R.id.dlg_chgpass_forget_text );
		if(m_forgotPassButton != null) {
			// The forgot-password text is hidden, so this dialog offers only the change path.
			m_forgotPassButton.setVisibility(View.GONE);
		}
		
		return dialog;
	}

	// *******************************************************************************
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		// データの永続化
		outState.putParcelable( TAG, _param );
		outState.putBoolean( Key_ReconstructDialogFlag, true );
	}

	// メンバ変数
	ChangePassword m_self;
	/**
	 * Set in onCreateDialog; setInputControlEnabled and checkInput use these views without null
	 * checks, so they need the layout to provide every one of them.
	 */
	EditText m_nowPassword;
	EditText m_newPassword;
	EditText m_newPasswordConfirm;
	UiButton m_entryButton;
	TextView m_forgotPassButton;
	
	// パスワード変更時のコールバック
	private class ChangePasswordCallback implements ICsCloudServiceExecutorCallBack {

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			// A missing response is handled the same way as any nonzero errorCode.
			if(csResponse == null || csResponse.errorCode != 0) {
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					@Override
					public void run() {
						// The dialog is looked up through _instance rather than the enclosing
						// instance, so the work reaches the live dialog even if it was recreated
						// while the request was pending. Nothing is done if it was closed.
						ChangePassword dlg = _instance;
						if( dlg == null || dlg.getActivity() == null ) {
							return;
						}
						CabinetUserUtils.analiseCabinetUserError(dlg.getActivity(), csResponse);
						dlg.setInputControlEnabled( true );
					}
				});
			} else {
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
	
					@Override
					public void run() {
						// 通知
						ChangePassword live = _instance;
						// The success message is shown only while a dialog is still attached to an
						// activity.
						if( live == null || live.getActivity() == null ) {
							return;
						}
						AlertDialog.Builder builder = CmUtils.createAlertDialog(live.getActivity());
						builder.setMessage(live.getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_1));
						builder.setPositiveButton(live.getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Dismissing runs onDismiss, which clears _instance.
								ChangePassword dlg = ChangePassword.getInstance();
								dlg.dismiss();//MEMO:それしかやることない	
							}
						});
						builder.setCancelable(true);					
						UiAlertDialog dialog = new UiAlertDialog(builder);
						dialog.show(live.getActivity().getSupportFragmentManager(), "ChangePassword_showMsgDialog");
					}
				} );
			}
		}
	}

	// パスワードを忘れてしまった人のコールバック
	private class ForgotPassCallback implements ICsCloudServiceExecutorCallBack {

		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			
			if(csResponse == null || csResponse.errorCode != 0) {
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					@Override
					public void run() {
						ChangePassword dlg = ChangePassword.getInstance();
						// A failure whose errorCode is -200 shows no error message, but input is
						// still re-enabled.
						if(csResponse == null || csResponse.errorCode != -200) {
							CabinetUserUtils.analiseCabinetUserError(dlg.getActivity(), csResponse);
						}
						dlg.setInputControlEnabled( true );
					}
				});
				
			} else {
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					@Override
					public void run() {
						
						// 通知
						AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
						builder.setMessage(getResources().getString(R.string.SystemOption_Msg_CabinetUser_Password_2));
						builder.setPositiveButton(getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ChangePassword dlg = ChangePassword.getInstance();								
								// Closing the notice only re-enables input; the dialog stays open.
								dlg.setInputControlEnabled( true );//MEMO: それしかやることない
							}
						});
						builder.setCancelable(true);					
						UiAlertDialog dialog = new UiAlertDialog(builder);
						dialog.show(getActivity().getSupportFragmentManager(), "ForgotPass_showMsgDialog");
					}
				} );
			}
		}
		
	}

	// *******************************************************************************
	// 入力制御
	// *******************************************************************************

	/**
	 * 入力制御
	 * @param bEnabled　true=制御内容に関わらずすべて Enable, 　falseの場合、既に
	 * 　　　　　　　　　Disable状態のものをEnableにすることはない.
	 */
	private void setInputControlEnabled( boolean bEnabled  ) {
		// All five controls change together: disabled before a request, and enabled again after a
		// failure.
		m_nowPassword.setEnabled(bEnabled);
		m_newPassword.setEnabled(bEnabled);
		m_newPasswordConfirm.setEnabled(bEnabled);
		m_entryButton.setEnabled(bEnabled);
		m_forgotPassButton.setEnabled(bEnabled);
	}

	/**
	 * 入力チェック
	 * @return true Check OK false Check NG
	 */
	private boolean checkInput(){
		// 現在のパスワード未入力チェック		
		if( m_nowPassword.getText().length() <= 0 ) {
			// An empty current password and an empty new password both show this same message.
			CabinetUtils.showMsgDialog(this.getActivity(), this.getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			return false;
		}
		
		// 新しいパスワード未入力チェック		
		if( m_newPassword.getText().length() <= 0 ) {
			CabinetUtils.showMsgDialog(this.getActivity(), this.getResources().getString(R.string.Cabinet_User_Msg_Register_Input_Password));
			return false;
		}
		// 新しいパスワード文字数チェック		
		if( m_newPassword.getText().length() < 8 || m_newPassword.getText().length() > 64) {
			// The length must be 8 to 64 characters inclusive: 7 fails, 8 and 64 pass, 65 fails.
			CabinetUtils.showMsgDialog(this.getActivity(), this.getResources().getString(R.string.Cabinet_User_New_Pass));
			return false;
		}
		// 新しいパスワード入力同じ入力チェック		
		if(!m_newPassword.getText().toString().equals(m_newPasswordConfirm.getText().toString())) {
			// The comparison is exact and case-sensitive, so "Abc12345" against "abc12345" fails.
			CabinetUtils.showMsgDialog(this.getActivity(), this.getResources().getString(R.string.Cabinet_User_Msg_Failed_Password));
			return false;
		}
		return true;
	}
}
