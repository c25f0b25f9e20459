/*
 * Asks for a user id and password, checks the password against one derived from the id, and on a
 * match activates the license with that id on a background thread. showLicenseInputDialog builds
 * the dialog on the UI thread and then stops the license check task with true. onCreateDialog
 * restores typed text, wires the OK button and picks the prompt from the status. While activation
 * runs, the fields and button are disabled. A successful callback dismisses the dialog and calls
 * stopLicenseChechkTask(false), and a false return from activate enables the inputs again.
 */
package com.zenvitec.lc.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.lc.LicenseUtil;
import com.zenvitec.lc.StringUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

public class LicenseKeyDialog extends UiDialog{

	private LicenseUtil mLicense;
	/**
	 * NoRegistryKey is the default, so the purchase-new prompt is shown unless
	 * showLicenseInputDialog passes another status.
	 */
	private LicenseUtil.ExpirationStatus mStatus = LicenseUtil.ExpirationStatus.NoRegistryKey;
	/**
	 * mUserid and mPassword hold the text captured in onSaveInstanceState, and they refill the
	 * fields when onCreateDialog runs without a bundle.
	 */
	private String mUserid = "";
	private String mPassword = "";

	// ライセンス更新ダイアログを表示する.
	public static void showLicenseInputDialog(final Context context,final LicenseUtil license,final LicenseUtil.ExpirationStatus status){
		////	ダイアログの表示はUI階層なのでUIスレッド実行させる.
		LicenseUtil.runOnUiThread(new Runnable() {
			@Override
			public void run(){
				LicenseKeyDialog dlg = new LicenseKeyDialog();
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				dlg.setCancelable(false);
				dlg.mStatus = status;
				dlg.mLicense = license;
				dlg.show(activity.getSupportFragmentManager(),"license_info");
			}
		},context);
		LicenseChecker.stopLicenseChechkTask(true);
	}

	/**
	 * The password is the eight characters at positions 3, 5, 7, 11, 13, 17, 19 and 23 of
	 * StringUtil.md5(userid). The digest string must therefore be at least 24 characters long.
	 */
	private String createPasswordForUserId(String userid) {
		String md5 = StringUtil.md5(userid);
		return String.format("%c%c%c%c%c%c%c%c",
				md5.charAt(3), md5.charAt(5), md5.charAt(7), md5.charAt(11),
				md5.charAt(13), md5.charAt(17), md5.charAt(19), md5.charAt(23));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    mViewId = R.layout.licensekey_input_dialog;
	    mDone = false;
	    mCancel = false;
	    mBack = false;
	    mClose = false;
	    mDoneOnTouchOutsize = true;
	    mTitleId = R.string.lisence_title_input_licensekey;

	    this.setPreCloseConfirmListener(new IPreCloseConfirm() {
	    	//	ダイアログを閉じるモードによって実行可能か否かを確認.
			@Override
			public boolean confermBeforeClose(UiDialog dlg) {

				///	ライセンス情報の入力状況はチェックしない.
				return false;
			}
		});

		// ダイアログを作成して返却
	    Dialog dlg = super.onCreateDialog(savedInstanceState);

	    // フィールドの取得.
	    final EditText editUserid = (EditText)dlg.findViewById(R.id.editUserId);
	    final EditText editPassword = (EditText)dlg.findViewById(R.id.editPassword);
	    // Only non-empty saved strings are written back, so a blank saved value leaves the field
	    // as the layout created it.
	    if(null != savedInstanceState){
	    	//	ライセンス更新ダイアログを閉じられたので値を復帰させる.
	    	String userid = savedInstanceState.getString("userid");
	    	if(null != userid && !userid.isEmpty()){
	    		editUserid.setText(userid);
	    	}
	    	String password = savedInstanceState.getString("password");
	    	if(null != password && !password.isEmpty()){
	    		editPassword.setText(password);
	    	}
	    }
	    else {
	    	editUserid.setText(mUserid);
	    	editPassword.setText(mPassword);
	    }

	    //	OK
	    final UiButton buttonOK = (UiButton)dlg.findViewById(R.id.license_login_button);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//	以下の処理はすべてUIスレッドで呼び出される.
				final Context context = UiCurrentActivityManager.getInstance().getCurrentActivity();
				
				// Both inputs are uppercased, and the comparison below also ignores case, so the
				// password's case never matters; the uppercased id is what feeds md5 and activate.
				String userid = editUserid.getText().toString().toUpperCase();
				String password = editPassword.getText().toString().toUpperCase();
				
				// user id, passwordのチェック
				String passwordCreated = createPasswordForUserId(userid);
				// On a mismatch an alert is shown and the click ends here, with the inputs still
				// enabled and no activation started.
				if (!passwordCreated.equalsIgnoreCase(password)) {
					String title = context.getString(R.string.lisence_title_input_licensekey);
					String message = context.getString(R.string.licensekey_err_invalid_key);
					LicenseUtil.showAlertDialog(context, title, message, null);
					return;
				}
				
				// The inputs are disabled before the thread starts, so another click cannot begin
				// a second activation while this one runs.
				LicenseUtil.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						editUserid.setEnabled(false);
						editPassword.setEnabled(false);
						buttonOK.setEnabled(false);
					}
				},context);
				
				//	入力されたライセンスキー(xxxxx-xxxxx-xxxxx-xxxxx-xxxxx)の妥当性チェックを行う.
				final Context final_context = context;
				// activate runs on this new thread instead of the UI thread, and every view change
				// it causes is posted back through runOnUiThread.
				Thread userIdLoginThread = new Thread(new Runnable() {
					@Override
					public void run() {
						String userid_final = userid;
						// Ids of 25 or more characters are cut to 25 and split into five groups.
						// For example, ABCDEFGHIJKLMNOPQRSTUVWXY becomes
						// ABCDE-FGHIJ-KLMNO-PQRST-UVWXY, and shorter ids are passed unchanged.
						if (userid.length() >= 25) {
							// 入力されたものがハイフン無の場合ハイフン付にする
							userid_final = userid.substring(0, 5) + "-"
									+ userid.substring(5, 10) + "-"
									+ userid.substring(10, 15) + "-"
									+ userid.substring(15, 20) + "-"
									+ userid.substring(20, 25);
						}
						// Only a callback with isOK true closes the dialog, and a false callback
						// changes nothing here; the returned boolean is handled separately below.
						boolean f = mLicense.activate(final_context, userid_final, new LicenseUtil.ActivateCallback() {
							@Override
							public void onResult(boolean isOK) {
								if (isOK) {
									// ライセンスキーのチェックがOKの場合.
									//	UIスレッド実行
									LicenseUtil.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											//	ダイアログを閉じる.
											dlg.dismiss();

											LicenseChecker.stopLicenseChechkTask(false);
										}
									}, final_context);
								}
							}
						});
						// A false return enables the fields and the button again so the user can
						// correct the input and retry.
						if (!f) {
							// ライセンスキーが不正の場合.
							//	UIスレッド実行
							LicenseUtil.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									editUserid.setEnabled(true);
									editPassword.setEnabled(true);
									buttonOK.setEnabled(true);
								}
							}, final_context);
						}
					}
				});
				userIdLoginThread.start();
			}
		});

		//	文言の設定
		TextView textMessage = (TextView) dlg.findViewById(R.id.licenseinput_message);
		// NoRegistryKey gets the purchase message, and every other status gets the message about
		// purchasing or extending and then entering a key.
		switch (mStatus) {
		case NoRegistryKey: //	ライセンス未登録
			//	購入して下さい.
			textMessage.setText(R.string.dialog_msg_input_licensekey_purchase_new);
			break;
		default:	//	その他.
			//	購入・更新して下さい.
			textMessage.setText(R.string.dialog_msg_input_licensekey_purchase_extend_and_inputkey);
			break;
		}

		return dlg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The current field text is copied into mUserid and mPassword and into the bundle under
	    // "userid" and "password", which onCreateDialog reads back.
	    Dialog dlg = this.getDialog();

	    final EditText editUserid = (EditText)dlg.findViewById(R.id.editUserId);
	    mUserid = editUserid.getText().toString();
	    outState.putString("userid", mUserid);

	    final EditText editPassword = (EditText)dlg.findViewById(R.id.editPassword);
	    mPassword = editPassword.getText().toString();
	    outState.putString("password", mPassword);
	}

	@Override
	public void onDone(View view) {
		super.onDone(view);
	}

	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}
}
