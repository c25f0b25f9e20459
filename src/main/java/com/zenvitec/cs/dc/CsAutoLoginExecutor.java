/*
 * Logs in with stored credentials and writes the outcome back into the saved user info. First it
 * reads the shared login-dialog executor. A user cancel ends the run, and a successful dialog
 * makes the saved credentials replace these fields; either way that executor is cleared, so its
 * result is used only once. On success the profile from the server response is saved; on email,
 * password or address errors the logged-in markers are cleared.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

/**
 * 自動ログインを実行します
 */
public class CsAutoLoginExecutor implements ICsExecutor{
	
	/**
	 * Sent as it is in the login request and saved back to user info on success.
	 */
	String coLoginId ;
	/** ログイン名 */
	String loginName ;
	/** ログインのパスワード */
	String password ;
	String qwd ;
	/** ユーザーID */
	String userId ;
	/** メール */
	String email ;
	/** 自動ログイン */
	boolean doAutoLogin ;
	
	// 処理結果
	private CsLoginResponse loginResponse = null;
	
	/**
	 * 自動ログインを実行し、結果をシステム設定のユーザー情報に保存します。
	 * ログインダイアログがキャンセルされていた場合は何もしません。
	 */
	@Override
	public void executeSync() throws Exception {

		// ログインダイアログがキャンセルされていた場合
		if(CsShowLoginDialogExecutor.getInstance().getResponseState() != null){
			// Returns without a request. loginResponse gets CANCEL_FROM_USER only if one is still
			// held from an earlier run; otherwise it stays null.
			if(CsShowLoginDialogExecutor.getInstance().getResponseState().errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER){
				CsShowLoginDialogExecutor.getInstance().clear();
				if(this.loginResponse != null){
					this.loginResponse.errorCode = CsCloudServiceErrorCode.CANCEL_FROM_USER;
				}
				return;
			}
		}
		// ログインダイアログが成功していた場合は保存済みのログイン情報を使う
		if(CsShowLoginDialogExecutor.getInstance().getResponseState() != null){
			if(CsShowLoginDialogExecutor.getInstance().getResponseState().errorCode == CsCloudServiceErrorCode.NO_ERROR){
				CsShowLoginDialogExecutor.getInstance().clear();
				CsDCUserInfo savedInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
				email = savedInfo.email;
				password = savedInfo.password;
				qwd = savedInfo.qwd;
				coLoginId = savedInfo.coLoginId;
				loginName = savedInfo.loginName;
			}
		}
		
		//************************************************************************************************
		// 実行段階：自動ログイン実行
		//************************************************************************************************
		CsDCUserInfoSettings tmpObject = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		// Changes to this object are kept only through updateUserInfoForSettings below.
		CsDCUserInfo tmplogin = tmpObject.getUserInfo();

		//実行・・・自動ログイン
		CsLoginParam loginParam = new CsLoginParam();
		loginParam.coLoginId = coLoginId;
		loginParam.loginName = loginName;
		loginParam.password = password;
		loginParam.qwd = qwd;

		CsLoginResponse resp = CsCloudService.executeLoginWithParam(loginParam);
		//ログイン成功
		if(resp != null && resp.errorCode == 0){
			// 前回と別のユーザーの場合は同期情報をリセットする
			if(tmplogin.previousUserId == null || resp.userId.equals(tmplogin.previousUserId));
			else{
				// If the previous user id is set and differs from the new userId, it is cleared
				// and all sync info is reset. A null id or the same user keeps sync state.
				tmplogin.previousUserId = null;
				DmDCSyncManager.getInstance().resetAllSyncInfo();
			}
			tmplogin.coLoginId = coLoginId;
			tmplogin.companyId = resp.companyId;
			tmplogin.loginName = resp.loginName;
   			tmplogin.restHost = resp.restHost;
			tmplogin.companyName = resp.companyName;
			// A companyVersion of 0 from the server is saved as 1.
			if (resp.companyVersion != 0) {
				tmplogin.companyVersion = resp.companyVersion;
			}
			else {
				tmplogin.companyVersion = 1;
			}
			tmplogin.isOnPremise = resp.isOnPremise;
			tmplogin. isClassRoom = resp.isClassRoom;
			tmplogin.serverDeviceId = resp.serverDeviceId;
			doAutoLogin = true;
			tmplogin.email = resp.email;
			tmplogin.userId = resp.userId;
			// The saved credentials are the ones that were sent, not values from the response.
			tmplogin.password =password;
			tmplogin.qwd = qwd ;
			tmplogin.nickname = resp.name;
			tmplogin.autologin = doAutoLogin ;
			tmplogin.loginedPassword = password ;
			tmplogin.loginedQwd = qwd ;
			tmplogin.alreadyLogined = true;

			tmplogin.maintenanceCheckURL = resp.maintCheckURL;			
			if (resp.serverVersion != 0.0) {
				// The cast truncates, so a serverVersion of 2.5 is saved as 2, and 0.0 becomes 1.
				tmplogin.serverVersion = (int) resp.serverVersion;
			}
			else {
				tmplogin.serverVersion = 1;
			}
			// ユーザー種別を設定
			if(tmplogin.userType != 4){
				tmplogin.userType = 4;
			}
			tmpObject.updateUserInfoForSettings(tmplogin);
		}
		// ログイン失敗
		else if(resp != null && (resp.errorCode == CsCloudServiceErrorCode.INVALID_EMAIL_EXCEPTION ||
								resp.errorCode == CsCloudServiceErrorCode.INVALID_PASSWORD_EXCEPTION ||
								resp.errorCode == CsCloudServiceErrorCode.MPS_INVALID_IPADDRESS) ){
			// ログイン済みの情報をなくす
			tmplogin.loginedPassword = null ;
			// Only the logged-in markers and the maintenance URL are cleared; password and qwd
			// stay saved.
			tmplogin.loginedQwd = null ;
			tmplogin.alreadyLogined = false;
			tmplogin.maintenanceCheckURL = null;
			
			// Saved first. The response code is then replaced by FAILED_TO_LOGIN_AUTO, since the
			// check that follows excludes none of the three codes that lead here.
			tmpObject.updateUserInfoForSettings(tmplogin);
			
			// 自動ログイン失敗のエラーコードを設定
			if(resp.errorCode != CsCloudServiceErrorCode.ALREADY_DELETED_EXCEPTION &&
					resp.errorCode != CsCloudServiceErrorCode.LOGIN_LIMIT_EXCEPTION)
				resp.errorCode = CsCloudServiceErrorCode.FAILED_TO_LOGIN_AUTO;

		}
		else{
			// その他の場合
			CsShowLoginDialogExecutor.getInstance().clear();
		}
		
		// Stored in every branch that reaches here, including a null response or an unhandled
		// error code; in that last case only the dialog state was cleared and the saved info is
		// untouched.
		loginResponse = resp;
	}
	
/** ICsExecutor 実装 */
	@Override
	public void onSuccessSubExecutor(ICsExecutor executor){};
	@Override
	public void onFailedSubExecutor(ICsExecutor executor){};
	@Override
	public void onCancelSubExecutor(ICsExecutor executor){};
	@Override
	public CsLoginResponse getResponseState(){return loginResponse;};
	/**
	 * The credential fields survive clear; only the response is dropped.
	 */
	@Override
	public void clear(){loginResponse = null;}
}
