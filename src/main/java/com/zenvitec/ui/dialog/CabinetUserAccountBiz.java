/*
 * Shows a business account's company, login ID and user name, and for on-premise accounts the
 * server host, with buttons to change the password and to force a logout. First creation fills the
 * server row from cached user info and, for user types 2 and 4, starts an async refresh through
 * CabinetUserManager. Its callBack runs updateUserInfo on the UI thread. On rotation, the view
 * texts and the password button state are saved in onSaveInstanceState and put back in
 * onCreateDialog once data has loaded. A static _instance, set by the constructor and cleared in
 * onDismiss, backs getInstance.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.ChangePassword;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;

// CabinetUserAccountBiz
public class CabinetUserAccountBiz extends UiDialog implements ICsCloudServiceExecutorCallBack{
	/**
	 * Outer reference used by the click listeners; it is set in onCreateDialog before they are
	 * attached.
	 */
	CabinetUserAccountBiz	_this;
	private static CabinetUserAccountBiz _instance;
	
	/** 作成済みか. */
	private boolean isReadFlg = false;

	/**
	 * Also the bundle key for isReadFlg.
	 */
	public static String TAG	= "CabinetUserAccountBiz";
	
	/**
	 * Bundle keys shared by onSaveInstanceState and the restore branch of onCreateDialog.
	 */
	private static		String		Key_Server	= "Server";
	private static		String		Key_Nickname	= "Nickname";
	private static		String		Key_CompanyId	= "CompanyId";
	private static		String		Key_UserId	= "UserId";
	private static		String		Key_EditEnable	= "EditEnable";
	
	/** パスワード設定ボタン. */
	private UiButton m_buttonChangePassword;
	/** 強制ログアウト ボタン. */
	private UiButton m_buttonForceLogout;
	/** ダイアログ. */
	private Dialog m_dialog;

	//----------------------------------------------------------------------------------
	//
	// 構築用メソッド
	//
	//----------------------------------------------------------------------------------
	public CabinetUserAccountBiz() {
		super();
		// Registers even framework-rebuilt instances, so getInstance returns the dialog that is
		// currently attached.
		_instance = this;
	}
	
	/** インスタンスの取得.
	 * @return
	 */
	public static CabinetUserAccountBiz getInstance(){
		if(_instance == null){
			_instance = new CabinetUserAccountBiz();
		}
		return _instance;
	}
	
	//----------------------------------------------------------------------------------
	//
	// UiDialog関連
	//
	//----------------------------------------------------------------------------------

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cleared so getInstance does not hand back a dismissed dialog.
		_instance = null;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		
		// A non-null bundle marks recreation; restoreFlg then keeps a second refresh request from
		// being sent.
		boolean restoreFlg = false;
		if(savedInstanceState != null){
			isReadFlg = savedInstanceState.getBoolean(TAG);
			restoreFlg = true;
		}
		
		// paramsでUiViewに設定
		mViewId	= R.layout.dialog_cabinet_user_account_biz;
		mTitleId = R.string.ForBiz_Account;
		mDone	= false;
		mCancel	= false;
		mBack	= false;
		mClose	= true;
		
		_this = this;
		// mViewId and the flags must be set before this call, which builds the view the lookups
		// below search.
		m_dialog = super.onCreateDialog(savedInstanceState);
		
		// 各種コントロールのセットアップ


		m_buttonChangePassword = (UiButton)m_dialog.findViewById(R.id.button_cabinetuser_changepassword);
		if(m_buttonChangePassword!=null){
			m_buttonChangePassword.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// パスワード変更
					Fragment previous = _this.getFragmentManager().findFragmentByTag("ChangePassword");
					// An already attached ChangePassword dialog makes the tap do nothing, so two
					// copies are never stacked.
					if(previous != null){
						return;
					}
					ChangePassword dialog = ChangePassword.getInstance();
					dialog.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle results, boolean done) {
							// 特に処理なし
						}
					});
			        dialog.show(_this.getFragmentManager(), "ChangePassword");
				}
			});
		}

		// 先生以外でパスワード変更が許可されていない場合は非表示
		if(!ScSchoolManager.sharedInstance().isTeacher() &&
			 !NtFeatureManager.getInstance().isAvailable(NtFeature.AppStudentChangePassword))
		{
			// Students see the button only when the AppStudentChangePassword feature is available;
			// this check never hides it for teachers.
			m_buttonChangePassword.setVisibility(View.GONE);
		}

		
		m_buttonForceLogout = (UiButton)m_dialog.findViewById(R.id.button_cabinetuser_forcelogout);
		if(m_buttonForceLogout != null){
			// The force-logout button is hidden while an editor exists and is not closing; only
			// otherwise does it get a click handler.
			INtEditor editor = NtEditorWindowController.editorDelegate();
			if (editor!=null && !editor.isClosing() ) {
				m_buttonForceLogout.setVisibility(View.GONE);
			}
			else {
				m_buttonForceLogout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View view) {
						/* ログアウト確認ダイアログを表示 */
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							
							@Override
							public void run() {
								// Asks for confirmation in a yes/no dialog on the UI thread; the
								// logout steps run only from that dialog's click listener.
								CmUtils.yesNoDialog(
										getActivity(), 
										R.string.Msg_Force_Logout, 
										0, 
										new DialogInterface.OnClickListener() {
											
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
											
											@Override
											public void run() {
												// Closes this dialog first, then stops sync before
												// calling logoutWithClearPasscode(false); keep this
												// order.
												dismiss();
												// まず、同期を強制停止する
												DmDCSyncManager.getInstance().stopSync();
												// 強制ログアウトする
												LoginPageActivity.logoutWithClearPasscode(false);
											}
										});
									}
								}, false);
							}
						});
					}
				});
			}
		}
		
		
		// Restores from the bundle only when data had loaded before recreation; if no server URL
		// was saved, the server row is hidden.
		if(isReadFlg && savedInstanceState !=null){
			LinearLayout	_linear	= (LinearLayout)m_dialog.findViewById(R.id.dlg_account_biz_server_group);
			UiTextView _server = (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_server);
			String	url	= savedInstanceState.getString(Key_Server);
			if( url != null ){
				_server.setText(url);
				_linear.setVisibility(View.VISIBLE);
			}
			else{
				_linear.setVisibility(View.GONE);
			}
			
			// アカウント情報
			((UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_company_id)).setText(savedInstanceState.getString(Key_CompanyId));	
			((UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_user_id)).setText(savedInstanceState.getString(Key_UserId));	
			((UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_user_name)).setText(savedInstanceState.getString(Key_Nickname));	
			
			// Only the password button's enabled state is saved, since it is the only button
			// updateUserInfo changes.
			m_buttonChangePassword.setEnabled(savedInstanceState.getBoolean(Key_EditEnable));
			
		}else{
			// 初回
			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
			if(userInfo !=null){
				// server
				LinearLayout	_linear	= (LinearLayout)m_dialog.findViewById(R.id.dlg_account_biz_server_group);
				UiTextView _server = (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_server);
				
				// The host row appears only for on-premise accounts whose REST host is non-null;
				// other accounts always have it hidden.
				if(userInfo.isOnPremise){
					String	url	= CsCloudServiceContext.getInstance().getRestHost();
					if( url != null ){
						_server.setText(url);
						_linear.setVisibility(View.VISIBLE);
					}
					else{
						_linear.setVisibility(View.GONE);
					}
				}else{
					_linear.setVisibility(View.GONE);
				}
			}
			
			
			// Stays disabled until a successful refresh; a null user or a type other than 2 or 4
			// requests nothing, so the button remains disabled.
			m_buttonChangePassword.setEnabled(false);
			if(userInfo == null || (userInfo.userType == 1)){
			}
			else if(userInfo == null || !(userInfo.userType == 2
					|| userInfo.userType == 4)){
			}
			else{
				// Recreated before data arrived: this re-registers as the callback instead of
				// starting another request.
				if(restoreFlg==false){
					// 非同期モードで実行
					CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(this, 
							CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD
							, getActivity());
				}else{
					// 回転などの状態復元
					CabinetUserManager.getInstance().setCallbak(this);
				}
				restoreInstanceStateIfAvailable(m_dialog);
			}
		}
		
		return m_dialog;
	}

	//----------------------------------------------------------------------------------
	//
	// 画面回転用メソッド
	//
	//----------------------------------------------------------------------------------
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);		
		outState.putBoolean(Key_ReconstructDialogFlag, true);
		outState.putBoolean(TAG, isReadFlg);
		
		// Url
		String	url = (String)((UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_server)).getText();
		// Key_Server is written only for non-null text, so the restore branch can hide the server
		// row when the key is absent.
		if( url != null ){
			outState.putString(Key_Server, url);			
		}
		
		UiTextView	_id = (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_company_id);
		outState.putString(Key_CompanyId, (String)_id.getText());
		
		UiTextView	_user = (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_user_id);
		outState.putString(Key_UserId, (String)_user.getText());
		 UiTextView	_name =  (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_user_name);
		outState.putString(Key_Nickname, (String)_name.getText());
		outState.putBoolean(Key_EditEnable, m_buttonChangePassword.isEnabled());
		
	}
	
	/** アカウント表示の更新
	 * 
	 */
	private void updateUserInfo(){
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		boolean	_update = false;
		
		// Only user type 4 fills the fields; a null user or any other type leaves the views and
		// the button as they were.
		if(userInfo==null || (userInfo.userType != 4)){
		}
		else{
			// アカウント設定メニューの有効化
			_update = true;
		}
		
		// アカウン情報	
		if(_update==true){
			
			// 企業情報
			UiTextView	_id = (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_company_id);
			// For example, companyName "Sales" with coLoginId "s01" shows "Sales（s01）" with
			// full-width parentheses in Japanese and "Sales (s01)" otherwise; an empty company
			// name shows just "s01".
			if( userInfo.companyName != null && userInfo.companyName.length() > 0){
				if(NtLocaleUtils.getCurrentLocale()==NtLocale.ja){
					_id.setText(String.format("%s（%s）", userInfo.companyName, userInfo.coLoginId));
				} else {
					_id.setText(String.format("%s (%s)", userInfo.companyName, userInfo.coLoginId));
				}
			} else {
				_id.setText(userInfo.coLoginId);
			}
			
			// ユーザーID
			UiTextView	_user = (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_user_id);
			_user.setText(userInfo.loginName);
			
			// ユーザー名
			UiTextView	_name =  (UiTextView)m_dialog.findViewById(R.id.dlg_account_biz_user_name);
			String	str = userInfo.nickname;
			// Admins get the localized administrator label appended to the nickname, using the
			// same parenthesis rule as the company field.
			if(userInfo.isAdmin){
				if(NtLocaleUtils.getCurrentLocale()==NtLocale.ja){
					str = String.format("%s（%s）", str, CmUtils.loadString(R.string.MMJNT_LSTR_CLASSROOM_SYSTEM_ADMINISTRATOR));
				} else {
					str = String.format("%s (%s)", str, CmUtils.loadString(R.string.MMJNT_LSTR_CLASSROOM_SYSTEM_ADMINISTRATOR));
				}
			}
			_name.setText(str);
			// Reached only when _update is true, so this call only ever enables the button.
			m_buttonChangePassword.setEnabled(_update);
		}
		
		// Set even when no field was filled, so any later recreation restores from the bundle
		// instead of fetching again.
		isReadFlg = true;
	}
	
	//----------------------------------------------------------------------------------
	//
	// UiDialog抽象メソッドの実装
	//
	//----------------------------------------------------------------------------------

	/* (非 Javadoc)
	 * @see com.zenvitec.ui.dialog.UiDialog#onDone(android.view.View)
	 */
	@Override
	public void onDone(View v) {
		super.onDone(v);
		
	}
	@Override
	public void onCancel(View v) {
		super.onCancel(v);
	}

	//----------------------------------------------------------------------------------
	//
	// ICsCloudServiceExecutorCallBackの実装
	//
	//----------------------------------------------------------------------------------
	@Override
	public void callBack(final CsResponseBaseAbstract cbData) {
		// Invoked when the refresh completes; updateUserInfo is posted to the UI thread because it
		// changes views.
		if(cbData != null && cbData.errorCode == 0){
			// 成功
			// UIスレッドで更新処理
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				
				@Override
				public void run() {
					updateUserInfo();
				}
			});
		}
		else{
			// A null response and error code 106 show nothing; any other error goes to
			// CabinetUserUtils with the activity of getInstance().
			if(cbData != null && cbData.errorCode != 106){
				// 失敗
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						// エラー内容の処理
						CabinetUserUtils.analiseCabinetUserError(CabinetUserAccountBiz.getInstance().getActivity(), cbData);
					}
				});
			}
		}
	}
}
