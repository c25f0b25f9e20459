/*
 * Sends an EULA agreement for a given version through CsCloudService and keeps the response for
 * whoever runs this executor; the sub-executor callbacks do nothing.
 */
package com.zenvitec.cs.dc;

import com.zenvitec.cs.dc.params.CsAgreeEulaParam;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;

/** 
 * EULAに同意を行う
 * @param eulaAgreeVersion 同意するEULAのバージョンを設定します。
 */

public class CsAgreeEULAExecutor implements ICsExecutor{
	/**
	 * Package-private, so it is set from this package before executeSync; clear resets it to 0.
	 */
	int eulaAgreeVersion;
	private CsResponseBaseAbstract response = null;
	
	@Override
	public void executeSync() throws Exception {
		// エラーコード
		int errorCode;
		
		CsAgreeEulaParam param = new CsAgreeEulaParam();
		param.eulaAgreeVersion = eulaAgreeVersion;
		
		// EULA同意実行
		CsAgreeEulaResponse resp =  CsCloudService.executeAgreeEULAWithParams(param);
		if (resp != null){
			errorCode = resp.errorCode;
		}
		// Stored even when null, so getResponseState can return null after a run.
		response = resp;
	}
/** ICsExecutor 実装 */
	@Override
	public void onSuccessSubExecutor(ICsExecutor executor){};
	@Override
	public void onFailedSubExecutor(ICsExecutor executor){};
	@Override
	public void onCancelSubExecutor(ICsExecutor executor){};
	@Override
	public CsResponseBaseAbstract getResponseState(){return response;};
	@Override
	public void clear(){
		eulaAgreeVersion = 0;
		response = null;
	}
}
