package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public class CsLockUserExecutor extends CsCloudServiceExecutor {
	
	public CsLockUserExecutor(CsParamBaseAbstract params){
		super("executeLockUserWithParams", params);
	}

	@Override
	public void executeSync() throws Exception {
		
		if(response != null && response.errorCode == CsCloudServiceErrorCode.CANCEL_FROM_USER){
			//キャンセルされた場合はそのまま終了
			return;
		}
		else if(response != null && response.errorCode == CsCloudServiceErrorCode.FAILED_TO_LOGIN){
			//パスワード失敗の場合、アカウント無効のエラーに変更して終了
			response.errorCode = CsCloudServiceErrorCode.NOT_LOGIN_EXCEPTION;
			return;
		}

		else if(response != null && response.errorCode == CsCloudServiceErrorCode.TODO_LOCK_FORCE){
			//エラーを正常扱いにして終了
			response.errorCode = CsCloudServiceErrorCode.NO_ERROR;
			return;
		}
		
		// Any other held error code is returned unchanged without calling the service; the invoke
		// target is static, so the receiver is null.
		if(response == null || response.errorCode == CsCloudServiceErrorCode.NO_ERROR )
			response = (CsResponseBaseAbstract) executeMethod.invoke(null, params);
		
	}
	
	
}
