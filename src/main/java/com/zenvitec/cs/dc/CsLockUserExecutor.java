package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsParamBaseAbstract;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

public class CsLockUserExecutor extends CsCloudServiceExecutor {
	
	public CsLockUserExecutor(CsParamBaseAbstract params){
		super("executeLockUserWithParams", params);
	}

	@Override
	public void executeSync() throws Exception {
		
		// Inspects a response already set on this executor before calling the server, so a second
		// run after a sub-executor can rewrite the outcome.
		if(response != null && response.errorCode == -200){
			//キャンセルされた場合はそのまま終了
			return;
		}
		else if(response != null && response.errorCode == -202){
			//パスワード失敗の場合、アカウント無効のエラーに変更して終了
			response.errorCode = 106;
			return;
		}

		else if(response != null && response.errorCode == -1104){
			//エラーを正常扱いにして終了
			response.errorCode = 0;
			return;
		}
		
		// The server call is made only when there is no response yet or the previous one
		// succeeded.
		if(response == null || response.errorCode == 0 )
			response = (CsResponseBaseAbstract) executeMethod.invoke(null, params);
		
	}
	
	
}
