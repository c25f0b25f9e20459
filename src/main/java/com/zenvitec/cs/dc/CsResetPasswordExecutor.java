package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.response.CsResetPasswordResponse;

public class CsResetPasswordExecutor implements ICsExecutor {

	/**
	 * Copied from the login dialog executor by the state machine before the push.
	 */
	String email;
	
	private CsResetPasswordResponse response = null;
	
	@Override
	public void executeSync() throws Exception {
		CsResetPasswordParam param = new CsResetPasswordParam();
		param.email = email;
		CsResetPasswordResponse responseParams = CsCloudService.executeResetPasswordWithParams(param);
		if(responseParams != null)
		{
			
		}
		// A null response is kept as null, which the state machine handles as DMS_EXCEPTION.
		response = responseParams;
	}

	@Override
	public void onSuccessSubExecutor(ICsExecutor subExecutor) {

	}

	@Override
	public void onFailedSubExecutor(ICsExecutor subExecutor) {

	}

	@Override
	public CsResetPasswordResponse getResponseState() {
		return response;
	}

	@Override
	public void clear() {
		response = null;

	}

	@Override
	public void onCancelSubExecutor(ICsExecutor subExecutor) {

	}

}
