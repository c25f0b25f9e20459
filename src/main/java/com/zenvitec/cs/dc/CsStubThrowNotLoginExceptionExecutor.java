/*
 * Stub executor that ensures a response exists after its children run: a null response, or one
 * whose errorCode is neither 0 nor -200, becomes a CsGetUserInfoResponse with errorCode 106.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

/**
 * ログイン状態ではない時にわかりやすくするために。
 */
public class CsStubThrowNotLoginExceptionExecutor implements ICsExecutor {
	
	CsResponseBaseAbstract response;

	@Override
	public void executeSync() throws Exception {
		// Example: a child that stored -1104 leaves 106 here, while a stored 0 or -200 passes
		// through unchanged.
		if(this.response == null || (this.response.errorCode !=  0  && this.response.errorCode != -200)){
			this.response = new CsGetUserInfoResponse();
			this.response.errorCode = 106;
		}
	}

	@Override
	public CsResponseBaseAbstract getResponseState() {
		return this.response;
	}

	@Override
	public void clear() {
		this.response = null;
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor sub) {
		this.response = sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onFailedSubExecutor(ICsExecutor sub) {
		this.response = sub.getResponseState();
		sub.clear();
	}

	@Override
	public void onCancelSubExecutor(ICsExecutor sub) {
		this.response = sub.getResponseState();
		sub.clear();
	}

}
