/*
 * Shows the signed-in user's plan, mail address, nickname and expiry date in a dialog fragment,
 * and opens the account-edit, password-change, withdrawal and about dialogs from its buttons. On
 * first creation it reads the cached user info and, for user types 2 and 4, asks
 * CabinetUserManager to refresh it asynchronously with this dialog as the callback. callBack then
 * runs updateUserInfo on the UI thread to fill the views and enable the buttons. On recreation
 * such as rotation, onSaveInstanceState copies view texts, enabled states and visibilities into
 * the bundle, and onCreateDialog puts them back instead of fetching again.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.ChangePassword;
import com.zenvitec.ui.cabinet.user.EditAccount;
import com.zenvitec.ui.cabinet.user.WithdrawalUser;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiTextView;

/** アカウント情報ダイアログ
 */
public class CabinetUserAccount extends UiDialog implements ICsCloudServiceExecutorCallBack{
	/**
	 * Outer reference used by the anonymous click listeners; it is assigned in onCreateDialog
	 * before any listener is attached.
	 */
	CabinetUserAccount	_this;
	/**
	 * Every constructor call overwrites this and onDismiss clears it, so it holds the most
	 * recently built instance until that one is dismissed.
	 */
	private static CabinetUserAccount _instance;
	
	/** 作成済みか. */
	private boolean isReadFlg = false;

	/**
	 * Also used as the bundle key under which isReadFlg is saved and read back.
	 */
	public static String TAG	= "CabinetUserAccount";
	
	/**
	 * Bundle keys for the view state written in onSaveInstanceState and read in onCreateDialog;
	 * each key must match on both sides.
	 */
	private static		String		Key_Course	= "Course";
	private static		String		Key_Email	= "Email";
	private static		String		Key_Nickname	= "Nickname";
	private static		String		Key_NicknameEnable	= "NicknameEnable";
	private static		String		Key_EditEnable	= "EditEnable";
	private static		String		Key_Expires = "Expires";
	private static		String		Key_ExpiresGroup = "ExpiresGroup";
	private static		String		Key_WithdrawalVisible	= "WithdrawalVisible";
	
	/** コースラベル. */
	private UiTextView m_course;
	/** 有効期限ラベル. */
	private UiTextView m_expires;
	
	/** 有効期限グループ. */
	private View	m_expiresGroup;
	
	/** アカウント設定ボタン. */
	private UiButton m_buttonEditAccount;
	/** パスワード設定ボタン. */
	private UiButton m_buttonChangePassword;
	/** 退会する.ボタン. */
	private UiButton m_buttonWithdrawal;
	/** ダイアログ. */
	private Dialog m_dialog;

	//----------------------------------------------------------------------------------
	//
	// 構築用メソッド
	//
	//----------------------------------------------------------------------------------
	public CabinetUserAccount() {
		super();
		// Because registration happens here, an instance the framework rebuilds through this
		// no-arg constructor after recreation also becomes the one getInstance returns.
		_instance = this;
	}
	
	/** インスタンスの取得.
	 * @return
	 */
	public static CabinetUserAccount getInstance(){
		// Builds a new, unshown dialog only when none is registered; the caller still has to show
		// it.
		if(_instance == null){
			_instance = new CabinetUserAccount();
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
		// Clearing the reference lets the next getInstance call build a fresh dialog instead of
		// returning one that was dismissed.
		_instance = null;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		
		// A non-null bundle means the fragment is being recreated; restoreFlg then stops a second
		// refresh request from being sent.
		boolean restoreFlg = false;
		if(savedInstanceState != null){
			isReadFlg = savedInstanceState.getBoolean(TAG);
			restoreFlg = true;
		}
		
		// paramsでUiViewに設定
		mViewId	= R.layout.dialog_cabinet_user_account;
		mTitleId = R.string.MENU_MMJID_ACCOUNT_INFO;
		mDone	= false;
		mCancel	= false;
		mBack	= false;
		mClose	= true;
		
		_this = this;
		// The base class builds the dialog from mViewId and the flags set just above, so those
		// must be set first; every findViewById below depends on this dialog.
		m_dialog = super.onCreateDialog(savedInstanceState);
		
		// 各種コントロールのセットアップ


		m_buttonEditAccount = (UiButton)m_dialog.findViewById(R.id.button_cabinetuser_editaccount);
		if(m_buttonEditAccount!=null){
			m_buttonEditAccount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// アカウント設定
					Fragment previous = _this.getFragmentManager().findFragmentByTag("EditAccount");
					if(previous != null){
						return;
					}
					EditAccount dialog = EditAccount.getInstance();
					// When the edit dialog is dismissed, the account views are reloaded from the
					// cached user info so any edits made there are shown.
					dialog.setOnDisMissListener(new OnDisMissListener() {
						@Override
						public void onDisMiss() {
							_this.updateUserInfo();
						}
					});
			        dialog.show(_this.getFragmentManager(), "EditAccount");
				}
			});
		}
		
		m_buttonChangePassword = (UiButton)m_dialog.findViewById(R.id.button_cabinetuser_changepassword);
		if(m_buttonChangePassword!=null){
			m_buttonChangePassword.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// パスワード変更
					Fragment previous = _this.getFragmentManager().findFragmentByTag("ChangePassword");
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
		
		m_buttonWithdrawal = (UiButton)m_dialog.findViewById(R.id.button_cabinetuser_withdrawal);
		if(m_buttonWithdrawal != null){
			// Withdrawal starts hidden; updateUserInfo or the saved visibility decides whether it
			// appears.
			m_buttonWithdrawal.setVisibility(View.GONE);
			m_buttonWithdrawal.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					// 退会
					Fragment previous = _this.getFragmentManager().findFragmentByTag("WithdrawalUser");
					if(previous != null){
						return;
					}
					WithdrawalUser dialog = WithdrawalUser.getInstance();
					dialog.setParent(_this);
					dialog.setOnClosedListener(new UiDialog.OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle results, boolean done) {
						}
					});
					dialog.show(_this.getFragmentManager(), "WithdrawalUser");
				}
			});
		}
		
		// 紹介画面の表示ボタン
		final UiButton buttonAbout = (UiButton)m_dialog.findViewById(R.id.button_cabinetuser_about);
		if(buttonAbout != null){
			buttonAbout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					Fragment previous = _this.getFragmentManager().findFragmentByTag("SystemOption_Whats");
					if(previous != null){
						return;
					}
					// Unlike the other buttons, this creates a new instance on each tap rather
					// than going through a getInstance method.
					SystemOption_Whats dialog = new SystemOption_Whats();
					dialog.setOnClosedListener(new OnClosedListener() {
						@Override
						public void onDialogClosed(String tag, Bundle results, boolean done) {
							// 特に処理なし
						}
					});
					dialog.show(getFragmentManager(), "SystemOption_Whats");
				}
			});
		}
		
		m_expires = (UiTextView)m_dialog.findViewById(R.id.textview_accountexpires_label);
		m_expiresGroup = m_dialog.findViewById(R.id.textview_accountexpires_group);
		if(m_expiresGroup != null){
			// The expiry row stays hidden until updateUserInfo finds the trial-or-gold feature
			// available.
			m_expiresGroup.setVisibility(View.GONE);
		}
		m_course = (UiTextView)m_dialog.findViewById(R.id.textview_accountkind_label);
		// 表示情報のセットアップ
		if(!isReadFlg){
			CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

			// The buttons stay disabled until a successful refresh runs updateUserInfo; for a null
			// user, type 1, or any type other than 2 and 4, no refresh is requested, so they
			// remain disabled.
			m_buttonEditAccount.setEnabled(false);
			m_buttonChangePassword.setEnabled(false);
			m_buttonWithdrawal.setEnabled(false);
			if(userInfo == null || (userInfo.userType == 1)){
			}
			else if(userInfo == null || !(userInfo.userType == 2
					|| userInfo.userType == 4)){
			}
			else{
				// restoreFlg true here means isReadFlg was saved as false, so the earlier instance
				// had not received its data yet; this one re-registers as the callback instead of
				// sending another request.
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
		}else{
			// Data had already arrived before recreation, so the views are filled from the bundle
			// with no refresh request.
			m_course.setText(savedInstanceState.getString(Key_Course));	
			
			((TextView)m_dialog.findViewById(R.id.TextView_mailaddress)).setText(savedInstanceState.getString(Key_Email));
			
			TextView	_name	= (TextView)m_dialog.findViewById(R.id.TextView_Nickname);
			_name.setEnabled(savedInstanceState.getBoolean(Key_NicknameEnable));
			_name.setText(savedInstanceState.getString(Key_Nickname));
			m_buttonEditAccount.setEnabled(savedInstanceState.getBoolean(Key_EditEnable));
			// All three buttons share one saved flag because updateUserInfo always enables or
			// disables them together.
			m_buttonChangePassword.setEnabled(savedInstanceState.getBoolean(Key_EditEnable));
			m_buttonWithdrawal.setEnabled(savedInstanceState.getBoolean(Key_EditEnable));
			m_buttonWithdrawal.setVisibility(savedInstanceState.getInt(Key_WithdrawalVisible));
			m_expiresGroup.setVisibility(savedInstanceState.getInt(Key_ExpiresGroup));
			m_expires.setText(savedInstanceState.getString(Key_Expires));	
			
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
		// On recreation, this flag decides whether views are restored from the bundle or the user
		// info is fetched again.
		outState.putBoolean(TAG, isReadFlg);
		
		outState.putString(Key_Course, (String)m_course.getText());
		// アカウント情報
		TextView	_mail = (TextView)m_dialog.findViewById(R.id.TextView_mailaddress);
		outState.putString(Key_Email, (String)_mail.getText());
		TextView	_name = (TextView)m_dialog.findViewById(R.id.TextView_Nickname);
		outState.putBoolean(Key_NicknameEnable, _name.isEnabled());
		outState.putString(Key_Nickname, (String)_name.getText());
		outState.putBoolean(Key_EditEnable, m_buttonEditAccount.isEnabled());
		// Visibility is saved as the raw View constant, such as VISIBLE or GONE, and passed
		// straight back to setVisibility on restore.
		outState.putInt(Key_WithdrawalVisible, m_buttonWithdrawal.getVisibility());
		outState.putInt(Key_ExpiresGroup, m_expiresGroup.getVisibility());
		outState.putString(Key_Expires, (String)m_expires.getText());	
		
	}
	
	/** アカウント表示の更新
	 * 
	 */
	private void updateUserInfo(){
		// Reads the user info cached in system settings, which the async refresh updates before
		// callBack lands here.
		CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		boolean	_update = false;
		
		// Only user type 4 gets the plan name and enabled account buttons; a null user or any
		// other type clears the plan label and disables all three buttons.
		if(userInfo==null || (userInfo.userType != 4)){
			m_course.setText("");
		}
		else{
			// アカウント設定メニューの有効化
			m_course.setText(userInfo.dcPlanName);
			_update = true;
		}
		
		// アカウン情報	
		if(_update==true){
			
			// メールアドレス
			TextView	_mail = (TextView)m_dialog.findViewById(R.id.TextView_mailaddress);
			_mail.setText(userInfo.email);
			// ニックネーム
			TextView	_name = (TextView)m_dialog.findViewById(R.id.TextView_Nickname);
			// An empty or missing nickname shows a placeholder string and disables the label; that
			// enabled state is saved for rotation as well.
			if(userInfo.nickname != null && userInfo.nickname.length() > 0){
				_name.setEnabled(true);
				_name.setText(userInfo.nickname);
			}
			else{
				_name.setEnabled(false);
				_name.setText(R.string.MMJID_INFO_DLG_NOT_SET_NICKNAME);
			}
			
		}
		m_buttonEditAccount.setEnabled(_update);
		m_buttonChangePassword.setEnabled(_update);
		m_buttonWithdrawal.setEnabled(_update);
		
		NtEditorWindowController controller = NtEditorWindowController.getInstance();
		// The withdrawal button is made visible only when there is no editor controller or it has
		// no document; this method never hides it again.
		if(controller==null || controller.getDocument() == null){
			// ドキュメント編集中は退会不可
			m_buttonWithdrawal.setVisibility(View.VISIBLE);
		}
		
		// 有効期限
		if( NtFeatureManager.getInstance().isAvailable(NtFeature.AnyTrialOrGold) ){
			// 有効期限ヘッダの表示
			m_expiresGroup.setVisibility(View.VISIBLE);
			// 有効期限
			m_expires.setText(userInfo != null ? userInfo.expireDateStr : "");
		}else{
			// 有効期限ヘッダの非表示
			m_expiresGroup.setVisibility(View.GONE);
			// 有効期限
			m_expires.setText("");
		}
		
		// Marks the data as loaded so a later recreation restores from the bundle instead of
		// fetching again.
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
	// 複数ページページの遷移から戻ってきたときの処理
	//
	//----------------------------------------------------------------------------------
	/** ログインユーザー状態が変化した場合のコントロールの調整
	 * 
	 */
	public void updateLoginUserCoontrols(){
		// The views are refreshed only once onCreateDialog has found the edit button.
		if(m_buttonEditAccount != null){
			updateUserInfo();
			
			FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
			// The sync button is refreshed only when the foreground activity is a cabinet screen.
			if(currentActivity instanceof CabinetActivityInterface){
				MainActivity.refreshSyncButton(currentActivity);
			}
		}
		// After the refresh, the dialog closes itself.
		m_dialog.dismiss();
	}
	
	//----------------------------------------------------------------------------------
	//
	// ICsCloudServiceExecutorCallBackの実装
	//
	//----------------------------------------------------------------------------------
	@Override
	public void callBack(final CsResponseBaseAbstract cbData) {
		// Invoked when the refresh finishes; view updates are posted through safeRunOnUIThread
		// because views may only be touched on the UI thread.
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
			// A null response and error code 106 are dropped with no message; any other error goes
			// to CabinetUserUtils with the activity of SystemOption_User's instance.
			if(cbData != null && cbData.errorCode != 106){
				// 失敗
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					
					@Override
					public void run() {
						// エラー内容の処理
						CabinetUserUtils.analiseCabinetUserError(SystemOption_User.getInstance().getActivity(), cbData);
					}
				});
			}
		}
	}
}
