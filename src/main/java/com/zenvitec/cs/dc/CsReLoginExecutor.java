/*
 * Logs in with the credentials set in its package fields. On NO_ERROR it copies the server's
 * account data into the stored user info, marks the user as logged in with type 4, and saves. On
 * any other result it clears the logged-in state, saves, and rewrites most error codes to
 * FAILED_TO_LOGIN, which the state machine treats as failure. The callback methods do nothing.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsLoginParam;
import com.zenvitec.cs.dc.response.CsLoginResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;

public class CsReLoginExecutor implements ICsExecutor {

	/**
	 * Filled in by the state machine before the executor is pushed; executeSync does not read
	 * email or userId.
	 */
	String coLoginId;
	String loginName;
	String email;
	String userId;
	String password;
    String qwd;
	boolean doAutoLogin;
	
	private CsLoginResponse loginResponse = null;

	@Override
	public void executeSync() throws Exception {

		CsDCUserInfoSettings userInfoSettings =  CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
		
		CsLoginParam param = new CsLoginParam();
		
		param.coLoginId = this.coLoginId;
		param.loginName = this.loginName;
		param.password = this.password;
        param.qwd = this.qwd;

		CsLoginResponse response = CsCloudService.executeLoginWithParam(param);
		if(response != null && response.errorCode == CsCloudServiceErrorCode.NO_ERROR){
	
			// When a different user has logged in, previousUserId is cleared and all sync info is
			// reset. This reads response.userId, so it must be set on a successful response.
			if(userInfo.previousUserId != null && !response.userId.equals(userInfo.previousUserId)){
				//ユーザが異なる場合はsyncInfoを全リセット
				userInfo.previousUserId = null;					
				DmDCSyncManager.getInstance().resetAllSyncInfo();
			}

			//パスワードに関しては、loginResponseから更新しない
			userInfo.coLoginId = this.coLoginId;

			userInfo.companyId = response.companyId;
			userInfo.loginName = response.loginName;
			userInfo.restHost = response.restHost;
			userInfo.companyName = response.companyName;
			//サーバから値がとれなかった場合は1を使う
			if (response.companyVersion != 0) {
				userInfo.companyVersion = response.companyVersion;
			} else {
				userInfo.companyVersion = 1;
			}
			
			userInfo.isOnPremise = response.isOnPremise;
			userInfo.isClassRoom = response.isClassRoom;
			userInfo.serverDeviceId = response.serverDeviceId;

			// Forced to true here, so autologin is always saved as true after a successful
			// re-login.
			doAutoLogin = true;



			userInfo.email = response.email;
			userInfo.userId = response.userId;
			userInfo.password = this.password;
            userInfo.qwd = this.qwd;

			userInfo.nickname = response.name;
			userInfo.autologin = this.doAutoLogin;
			userInfo.loginedPassword = this.password;
            userInfo.loginedQwd = this.qwd;

			userInfo.alreadyLogined = true;
			userInfo.maintenanceCheckURL = response.maintCheckURL;
			
			if ( response.serverVersion != 0 ){
				// The server version is narrowed to int when stored.
				userInfo.serverVersion = (int) response.serverVersion;
			} else {
				userInfo.serverVersion = 1;
			}
			
			if(userInfo.userType != 4 ) {
				userInfo.userType = 4;
			}

			userInfoSettings.updateUserInfoForSettings(userInfo);
			
			
		}else{
			
			// Clearing loginedPassword makes a later auto login fall back to the stored password.
			userInfo.loginedPassword = null;
			userInfo.alreadyLogined = false;
			
			userInfo.maintenanceCheckURL = null;
			userInfoSettings.updateUserInfoForSettings(userInfo);
		
			// Codes 117 and 114 pass through unchanged, and every other failure becomes
			// FAILED_TO_LOGIN. A null response stays null, which the state machine treats as
			// DMS_EXCEPTION.
			if(response != null && response.errorCode != 117 && 
					response.errorCode != 114)
				response.errorCode = CsCloudServiceErrorCode.FAILED_TO_LOGIN;
		}
				
		// Stored for getResponseState, which the state machine reads right after executeSync.
		loginResponse = response;
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor subExecutor) {

	}

	@Override
	public void onFailedSubExecutor(ICsExecutor subExecutor) {

	}

	@Override
	public CsLoginResponse getResponseState() {
		return loginResponse;
	}

	@Override
	public void clear() {
		loginResponse = null;

	}

	@Override
	public void onCancelSubExecutor(ICsExecutor subExecutor) {

	}

}
