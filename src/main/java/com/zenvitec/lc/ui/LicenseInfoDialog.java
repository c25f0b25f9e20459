/*
 * Shows a non-cancelable dialog about the license when its status is neither Valid nor Error.
 * showLicenseInfo builds the dialog on the UI thread, passes in the license and status through its
 * fields, and stops the license check task with true. onCreateDialog then fills three message
 * views from getMessage and wires the close button. That button dismisses the dialog and calls
 * stopLicenseChechkTask(false).
 */
package com.zenvitec.lc.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.lc.LicenseChecker;
import com.zenvitec.lc.LicenseUtil;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.UiDialog;

public class LicenseInfoDialog extends UiDialog{

	/**
	 * These two fields are set only by showLicenseInfo before show, and onSaveInstanceState does
	 * not write them to the bundle.
	 */
	LicenseUtil mLicense;
	LicenseUtil.ExpirationStatus mStatus;

	public static void showLicenseInfo(final Context context,final LicenseUtil license,final LicenseUtil.ExpirationStatus status){

		// With a Valid or Error status the method returns without showing anything and without
		// touching the license check task.
		if(LicenseUtil.ExpirationStatus.Error != status && LicenseUtil.ExpirationStatus.Valid != status){
			///	ライセンスが有効ではなくエラーでもない.

			//	ダイアログの表示はUI階層なのでUIスレッド実行させる.
			LicenseUtil.runOnUiThread(new Runnable() {
				@Override
				public void run(){
					LicenseInfoDialog dlg = new LicenseInfoDialog();
					FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
					dlg.setCancelable(false);
					dlg.mStatus = status;
					dlg.mLicense = license;
					dlg.show(activity.getSupportFragmentManager(),"license_info");
				}
			},context);

			// This runs on the caller's thread right after the Runnable is handed off, not from
			// inside the Runnable.
			LicenseChecker.stopLicenseChechkTask(true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    mViewId = R.layout.license_info_dialog;
	    mDone = false;
	    mCancel = false;
	    mBack = false;
	    mClose = false;
	    mDoneOnTouchOutsize = true;
	    mTitleId = R.string.lisence_title_license_info;

	    this.setPreCloseConfirmListener(new IPreCloseConfirm() {
	    	//	ダイアログを閉じるモードによって実行可能か否かを確認.
			@Override
			public boolean confermBeforeClose(UiDialog dlg) {
				// The listener returns false whatever the close mode, so the close check gives the
				// same answer every time.
				boolean bCanClose = false;
				return bCanClose;
			}
		});

		// ダイアログを作成して返却
	    Dialog dialog = super.onCreateDialog(savedInstanceState);

	    //	ライセンス未登録メッセージを表示する.
	    TextView text1 = (TextView) dialog.findViewById(R.id.license_message1);
	    TextView text2 = (TextView) dialog.findViewById(R.id.license_message2);
	    TextView text3 = (TextView) dialog.findViewById(R.id.license_message3);

	    // Indexes 0 to 2 are read straight away, so getMessage must return an array of at least
	    // three strings.
	    String[] texts = getMessage(mLicense,mStatus);
	    text1.setText(texts[0]);
	    text2.setText(texts[1]);
	    text3.setText(texts[2]);

	    //	閉じるボタンを有効化.
	    UiButton buttonClose = (UiButton)dialog.findViewById(R.id.license_info_ok_button);
	    buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				// The close-button path stops the task with false, while opening the dialog
				// stopped it with true.
				LicenseChecker.stopLicenseChechkTask(false);
			}
		});

	    return dialog;

	}

	/**
	 * These overrides only delegate to UiDialog and add no behaviour of their own.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View view) {
		super.onDone(view);
	}

	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}


	//	メッセージ作成
	public static String[] getMessage(LicenseUtil license,LicenseUtil.ExpirationStatus status){
		return null;
	}
}
