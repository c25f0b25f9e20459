/*
 * Collects a WebDAV server address, user name and password, and adds the server only after a test
 * connection succeeds. Each field's text watcher copies its text into a parcelable param, which is
 * saved with the instance state and read back when the dialog is rebuilt. On Done, the address
 * must be non-empty and is compared with the roots of stored servers; a match first asks a yes/no
 * question on a background thread. The connection test runs in the background behind a wait
 * screen. On the UI thread it then either stores the server, runs the optional after-action and
 * closes, or shows an error and leaves the dialog open.
 */
package com.zenvitec.ui.dialog;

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

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.ex.webdav.WebDAVInfo;
import com.zenvitec.ex.webdav.WebDAVManager;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetUtils;

import java.util.List;

public class AddWebDav extends UiDialog {

	// ログタグ定数
	public static String TAG = "AddWebDav";

	/**
	 * Holds the three field strings across dialog recreation; writeToParcel and the Parcel
	 * constructor must use the same order (address, userName, password), or restored values land
	 * in the wrong fields.
	 */
	public static class AddWebDavParam implements Parcelable {

		public String address;
		public String userName;
		public String password;

		public AddWebDavParam() {
		}

		// Parcelableの実装
		public AddWebDavParam(Parcel in) {
			address = in.readString();
			userName = in.readString();
			password = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flg) {
			out.writeString(address);
			out.writeString(userName);
			out.writeString(password);
		}

		public static final Parcelable.Creator<AddWebDavParam> CREATOR = new Parcelable.Creator<AddWebDavParam>() {
			@Override
			public AddWebDavParam createFromParcel(Parcel in) {
				return new AddWebDavParam(in);
			}

			@Override
			public AddWebDavParam[] newArray(int size) {
				return new AddWebDavParam[size];
			}
		};
	}

	EditText m_address;
	EditText m_userName;
	EditText m_password;
	/**
	 * Kept current by the text watchers in onCreateDialog and saved under TAG in
	 * onSaveInstanceState.
	 */
	AddWebDavParam _param = new AddWebDavParam();
	AddWebDav _this;
	
	//
	// サーバー追加後の処理を指定するインターフェース
	//
	public interface IAddWebDavDialogAfterAction {
		void action();
	}
	/**
	 * Optional callback run only after a successful connection and before the dialog closes; when
	 * it is null nothing extra happens.
	 */
	IAddWebDavDialogAfterAction afterAction;
	
	/**
	 * onDismiss
	 * ダイアログが閉じられた時の処理
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Besides the reconstruct flag, the current field values are stored under TAG so
		// onCreateDialog can read them back.
		outState.putBoolean(Key_ReconstructDialogFlag, true);
		outState.putParcelable(TAG, _param);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			_param = savedInstanceState.getParcelable(TAG);
		}

		// These fields set the layout, title and buttons used by the base class, so they must be
		// assigned before super.onCreateDialog builds the dialog.
		mViewId = R.layout.dialog_add_webdav;
		mTitleId = R.string.WebDAV_Add_Server;
		mDone = true;
		mCancel = true;
		mBack = false;

		_this = this;
		
		// super
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		m_address = (EditText)dialog.findViewById(R.id.AddWebDav_Edit_Address);
		if (m_address != null) {
            m_address.setInputType(InputType.TYPE_CLASS_TEXT);
			m_address.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					//入力される直前に呼ばれる
				}

				@Override
				public void afterTextChanged(Editable s) {
					//入力された直後に呼ばれる
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//入力された後に呼ばれる
					_param.address = m_address.getText().toString();
				}
			});
		}
		
		m_userName = (EditText)dialog.findViewById(R.id.AddWebDav_Edit_UserName);
		if (m_userName != null) {
            m_userName.setInputType(InputType.TYPE_CLASS_TEXT);
			m_userName.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					//入力される直前に呼ばれる
				}

				@Override
				public void afterTextChanged(Editable s) {
					//入力された直後に呼ばれる
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//入力された後に呼ばれる
					_param.userName = m_userName.getText().toString();
				}
			});
		}
		
		m_password = (EditText)dialog.findViewById(R.id.AddWebDav_Edit_Password);
		if (m_password != null) {
            // The password variation masks the typed characters.
            m_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			m_password.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					//入力される直前に呼ばれる
				}

				@Override
				public void afterTextChanged(Editable s) {
					//入力された直後に呼ばれる
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//入力された後に呼ばれる
					_param.password = m_password.getText().toString();
				}
			});
		}
		
		return dialog;
	}

	@Override
	public void onDone(final View view) { 
		// アドレス非入力チェック
		if(!isInputCheck()) {
			return;
		}
		
		// WebDAV情報取得
		boolean bExist = false;
		List<WebDAVInfo> infos = WebDAVManager.getWebDAVInfos();
		if(infos != null && infos.size() > 0) {
			for (WebDAVInfo webDAVInfo : infos) {
				if (CmUtils.equalsString(webDAVInfo.getRoot(), m_address.getText().toString())) {
					bExist = true;
					break;
				}
			}
		}

		if(bExist) {
			final String message = getResources().getString(
					R.string.WEBDAV_MSG_ADDRESS_ALREADY_EXISTS);
			
			// Androidはすべてのダイアログを非同期で実行するしかないので、UIスレッドでのダイアログ表示から
			// 結果を進めるのは困難
			// よってバックグランドスレッドでダイアログを表示し、結果イベントを待つ。
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					try {
						if (CmUtils.modalYesNoDialog(getActivity(), message, null)) {
							// 確認でYesが選ばれたので、接続確立を行う
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									tryConnectAndClose(view);
								}
							});
						} else {
							// フォーカスもどし
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								@Override
								public void run() {
									m_address.requestFocus();
								}
							});
						}
					} catch (Exception e) {
						CmLog.error(e);
					}
				}
			});
		} else {
			// No stored server has this address, so the connection is tried at once.
			tryConnectAndClose(view);
		}
	}

	/**
	 * アドレス入力チェック
	 * @return true:入力あり、false:入力なし
	 */
	private boolean isInputCheck() {
		String address = m_address.getText().toString();
		if(address == null || address.length() == 0) {
			// アドレス未入力エラー
			CabinetUtils.showMsgDialog(getActivity(),
					(String) getResources().getString(R.string.WebDAV_Msg_Address_Not_Input));
			return false;
		}
		
		return true;
	}

	/**
	 * WebDAV接続を試行して、成功すればダイアログを停止させる
	 */
	private void tryConnectAndClose(final View view) {
		
		// ネット接続可能か
		if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
			CabinetUtils.showMsgDialog(getActivity(),
					(String) getResources().getString(R.string.Cabinet_User_Msg_Network_Error));
			return;
		}

		// WebDAV接続
		final WebDAVInfo info = new WebDAVInfo(m_address.getText().toString(),
				m_userName.getText().toString(), m_password.getText().toString(), null);

		// バックグラウンドでの接続結果をここにセットする
		final MutableBoolean result = new MutableBoolean();

		// 接続処理のバックグランド呼び出し
		// 完了後にUIスレッドで結果を処理する
		CmTaskManager.getInstance().invokeWaitScreenNow();
		CmTaskManager.getInstance().ensureRunOnBackground(
				new Runnable() {
					@Override
					public void run() {
						boolean b = WebDAVManager.tryConnect(info);
						result.setValue(b);
						CmTaskManager.getInstance().revokeWaitScreenNow();
					}
				}, 
				null, 
				new CmTaskManager.IOnCompleted() {
					@Override
					public void onCompleted(Throwable throwable) {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (result.getValue() == true) {
									// The server is stored and the after-action runs before the
									// dialog closes. AddWebDav.super.onDone closes through the
									// base class, so this class's onDone, with its checks, is not
									// run again.
									WebDAVManager.addWebDAVInfo(info);
									if(afterAction != null){
										afterAction.action();
									}
									AddWebDav.super.onDone(view);
								} else {
									// WebDAV接続エラー                               
									CabinetUtils.showMsgDialog(getActivity(),
											getResources().getString(R.string.WebDAV_Msg_Connect_Failed));
									// On failure the dialog stays open so the entries can be
									// corrected.
									return;
								}

							}
						});
					}
				});
	}
}
