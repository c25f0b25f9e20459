/*
 * Posts a multipart request that adds or removes one role for the signed-in user in a room.
 * sendRequest checks the device info singleton, roomId, email, one of password or qwd, and
 * companyId, and returns false without sending if any is missing. It then sends the credential
 * JSON, the room ID, and a single role field whose key depends on isAddRole.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForModifyRole extends NsCollaboURLConnection {
	
	public String email;
	public String password;
	public String qwd;
	public String roomId; 
	/**
	 * True sends the role under addRole and false under delRole; a request carries only one of the
	 * two keys.
	 */
	public boolean isAddRole; // add/del
	public String role;
	public String companyId;

	public NsCollaboURLConnectionForModifyRole (NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}
	
    @Override
    public boolean sendRequest (){
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		if (!deviceInfo.valid()) {
			return false;
		}
		if (roomId == null || roomId.length() == 0) {
			return false;
		}
		if (email == null) {
			return false;
		}
		if (password == null && qwd == null) {
			return false;
		}
		if (companyId == null) {
			return false;
		}
    	// URLの準備.
		String urlStr = baseURL("/cosmos/ModifyRole");
        // product version.
        String productVersion = ModelInfo.getProductVersion();
        // locale.
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // request body.
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		String auth =
				(qwd == null) ?
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }" :
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		// qwd is preferred when both secrets are set, matching the template chosen just above.
		String s = (qwd == null) ? password : qwd;
		auth = String.format(auth, deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), email, encodeJsonValue(s), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
		multiPartBuilder.addFormDataPart("authInfo", null, RequestBody.create(auth, MediaType.get("application/json")));
		multiPartBuilder.addFormDataPart("roomID", roomId);
		// The role value is identical for both cases, and only the form key changes: isAddRole
		// false with role X sends delRole=X.
		multiPartBuilder.addFormDataPart(isAddRole ? "addRole" : "delRole", role);
		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);
    }

}
