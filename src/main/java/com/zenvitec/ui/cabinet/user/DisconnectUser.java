/*
 * Shows one button that, after a yes/no confirmation, asks the cloud service to disconnect the
 * user and reports the result. Choosing Yes disables the button and starts an asynchronous
 * disconnect that reports back through DisconnectCallback. On failure the callback reaches the
 * live dialog through the static _instance, enables the button again and reports the error. On
 * success it runs on the UI thread, reloads all views and shows a message whose OK button
 * dismisses this dialog. The constructor sets _instance and onDismiss clears it.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

/**
 * ユーザー情報 連携解除 ダイアログ
 */
public class DisconnectUser extends UiDialog{	

	// *******************************************************************************
    // インスタンス
	// *******************************************************************************

    private static DisconnectUser _instance = null;	

  	// *******************************************************************************
    // シングルトンパターン
    // *******************************************************************************
    
    /**
     *  インスタンスを取得します。
     * @return　インスタンス
     */
    public static DisconnectUser getInstance () {
		// The constructor also registers itself, so this returns the newest undismissed dialog.
		if ( _instance == null ) {
			_instance = new DisconnectUser();
		}

		return _instance;
	}

    /**
     * コンストラクタ
     */
	public DisconnectUser() {
		// Lets DisconnectCallback and the success message's OK button find the dialog currently on
		// screen.
		_instance = this;
	}
	
	// *******************************************************************************
	// ライフサイクル 
	// *******************************************************************************

    /**
     * 閉じる処理 (Dialog)
     */
	@Override
    public void onDismiss( DialogInterface dialog ) { 
        super.onDismiss(dialog);

        // A failure reported after dismissal then finds null and returns without touching any
        // view.
        _instance = null;
    }

	/**
     * ダイアログが作成される直前に呼び出されます
     */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// UI設定
		mViewId = R.layout.dialog_systemoption_disconnect;
		mTitleId = R.string.SystemOption_CabinetUser_Disconnect;
		mDone = false;
		mCancel = false;
		mBack = true;

		// Kept for the confirmation's Yes handler, which disables the button and gets the activity
		// through it.
		m_self = this;
		
		// ダイアログの生成
		Dialog	 dialog = super.onCreateDialog(savedInstanceState);
		
		// 連携解除ボタン
		m_disconnectButton = (Button)dialog.findViewById(R.id.button_disconnect);
		if( m_disconnectButton != null) {
			m_disconnectButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A press only opens the confirmation; nothing is sent until Yes is chosen.
					AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
					builder.setMessage(getResources().getString(R.string.Cabinet_User_Disconnect_Confirm));
					builder.setPositiveButton(getResources().getString(R.string.Msg_YES), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Prevents another disconnect from starting while this one is pending.
							m_self.setInputControlEnabled( false );

							// 連携解除後、DisconnectCallbackが呼び出される
							ICsCloudServiceExecutorCallBack callback = new DisconnectCallback();					
							CsDigitalCabinetUserManager manager = new CsDigitalCabinetUserManager();
							// Returns at once; DisconnectCallback.callBack runs when the request
							// finishes.
							manager.disconnectFromServer(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING, m_self.getActivity(), callback);

						}
					});
					builder.setCancelable(true);
					// No leaves the dialog open with the button still enabled.
					builder.setNegativeButton(getResources().getString(R.string.Msg_NO), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					UiAlertDialog dialog = new UiAlertDialog(builder);
					dialog.show(getActivity().getSupportFragmentManager(), "Disconnect_showMsgDialog");
				}
			} );
		}
		
		return dialog;
	}
	
	// メンバ変数
	DisconnectUser m_self;
	Button m_disconnectButton;
	
	private class DisconnectCallback implements ICsCloudServiceExecutorCallBack {
		
		@Override
		public void callBack(final CsResponseBaseAbstract csResponse) {
			
			// A missing response counts as a failure, the same as any nonzero errorCode.
			if(csResponse == null || csResponse.errorCode != 0) {
				
				// Disconnectが成功しなかった場合
				DisconnectUser dlg = _instance;
				if( dlg == null ) {
					return;
				}
				dlg.setInputControlEnabled( true );
				CabinetUserUtils.analiseCabinetUserError(dlg.getActivity(), csResponse);
				
			} else {
				
				// Disconnectが成功した場合
				CmTaskManager.getInstance().safeRunOnUIThread( new Runnable() {
					@Override
					public void run() {	
						
						// Views are reloaded before the message appears, so the screen already
						// reflects the disconnect when the user reads it.
						CabinetUtils.reloadAllView(getActivity());
						
						AlertDialog.Builder builder = CmUtils.createAlertDialog(getActivity());
						builder.setMessage(getResources().getString(R.string.Cabinet_User_Disconnect_Success));
						builder.setPositiveButton(getResources().getString(R.string.Msg_OK), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								DisconnectUser dlg = DisconnectUser.getInstance();
								// Dismissing runs onDismiss, which clears _instance.
								dlg.dismiss();
							}
						});
						builder.setCancelable(true);
						UiAlertDialog dialog = new UiAlertDialog(builder);
						dialog.show(getActivity().getSupportFragmentManager(), "Disconnect_showMsgDialog2");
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
		// The disconnect button is this dialog's only control, so this is all that gets disabled
		// or enabled.
		m_disconnectButton.setEnabled(bEnabled);
	}
}
