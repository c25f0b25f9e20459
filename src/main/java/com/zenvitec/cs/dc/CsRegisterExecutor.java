/*
 * Registers an account with the email, password and nickname set on its fields. On NO_ERROR it
 * saves those details as a type 2 user who is not yet logged in, with autologin on. It then
 * rewrites the code to SUCCESS_ENTRY_USER so the state machine runs its registration-success path;
 * other responses are kept unchanged.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsRegisterParam;
import com.zenvitec.cs.dc.response.CsRegisterResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;

public class CsRegisterExecutor implements ICsExecutor {

	String email;
	String password;
	String nickname;
	
	private CsResponseBaseAbstract registerResponse = null;
	@Override
	public void executeSync() throws Exception {
		CsDCUserInfoSettings userInfoSettings =  CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = userInfoSettings.getUserInfo();
		
		CsRegisterParam param = new CsRegisterParam();
				
		param.email = this.email;
		param.password = this.password;
		param.name = this.nickname;
		CsRegisterResponse responseParams = CsCloudService.executeRegisterWithParams(param);
		if(responseParams != null && responseParams.errorCode == CsCloudServiceErrorCode.NO_ERROR){
			//登録した情報をユーザ情報に保存する（未ログイン状態）
			userInfo.alreadyLogined = false;
			// With user type 2, the state machine's auto-login branch, which needs type 4, is not
			// taken for this user.
			userInfo.autologin = true;
			userInfo.email = param.email;
			userInfo.password = param.password;
			userInfo.nickname = param.name;
			userInfo.loginedPassword = null;
			userInfo.userType = 2;
			
			userInfoSettings.updateUserInfoForSettings(userInfo);
			
			// Replaces NO_ERROR so the state machine pops this executor together with the register
			// dialog beneath it.
			responseParams.errorCode = CsCloudServiceErrorCode.SUCCESS_ENTRY_USER;

		}
		registerResponse = responseParams;

	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor subExecutor) {

	}

	@Override
	public void onFailedSubExecutor(ICsExecutor subExecutor) {

	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return registerResponse;
	}

	@Override
	public void clear() {
		registerResponse = null;
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor subExecutor) {

	}

}
