/*
 * Sends a tentative registration to the remote converter with the user id, password, a fixed
 * product name, the app's product version and the system time zone. It returns false without
 * contacting the server when the user id or password is null; otherwise it returns the result of
 * postRequest.
 */
package com.zenvitec.rc;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class RcTentativeRegistURLConnection extends RcRemoteConverterURLConnection {
	private String _userId = null;
	private String _password = null;
	
	
	public RcTentativeRegistURLConnection(NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}

	public String getUserId() {
		return _userId;
	}
	public void setUserId(String userId) {
		_userId = userId;
	}

	public String getPassword() {
		return _password;
	}
	public void setPassword(String password) {
		_password = password;
	}


	@Override
	public boolean sendRequest() {
		if(_userId == null || _password == null) {
			return false;
		}
		
		String path = baseURL(RcRemoteConverterServiceConstants.TENTATIVE_REGIST_PATH);
		
        // A fixed value identifying this client, sent unchanged on every registration.
        String productName = "Android-Share-G-ClassRoom";
        String productVersion =  ModelInfo.getProductVersion();
                
        // The device time zone is sent so the server can place the job in the user's local time.
        String systemTimeZone = LbInAppPurchaseUtils.systemTimeZone();

		// Five text fields are added, and only the user id and password were checked for null
		// above.
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_PARAM_USER_ID, _userId);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_PARAM_PASSWORD, _password);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_PARAM_PRODUCT_NAME, productName);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_PARAM_PRODUCT_VERSION, productVersion);
		addContent(bodyBuilder, RcRemoteConverterServiceConstants.TENTATIVE_REGIST_PARAM_TIME_ZONE, systemTimeZone);
		RequestBody body = bodyBuilder.build();
		
		return postRequest(path, body);
	}
}
