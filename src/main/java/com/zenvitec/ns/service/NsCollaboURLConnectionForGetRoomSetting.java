/*
 * Posts a multipart request for a room's settings. It sends the same JSON credential block as the
 * room info request, plus the room ID and a fixed selector value. sendRequest validates the device
 * info singleton and the caller's fields, and returns false without sending if any check fails.
 * Otherwise it returns the result of the inherited postRequest.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForGetRoomSetting extends NsCollaboURLConnection {
	
	public String email;
	public String password;
	public String qwd;
	public String companyId;

	public String accessToken; 
	public String roomId; 

	public NsCollaboURLConnectionForGetRoomSetting (NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}
	
    @Override
    public boolean sendRequest (){
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		if (!deviceInfo.valid()) {
			return false;
		}
		// An empty roomId fails here as well as null, since an empty room field would still be a
		// valid form part.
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
		String urlStr = baseURL("/mmjcloud/ShareViewGetRoomSetting");
        // product version.
        String productVersion = ModelInfo.getProductVersion();
        // locale.
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // request body.
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// Credential template: the qwd variant replaces the userPassword key and keeps all eight
		// placeholders in the same order.
		String auth =
				(qwd == null) ?
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }" :
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		String s =
				(qwd == null) ?
				password :
				qwd;
		// Fills the placeholders in order: device ID, device code, email, encoded secret, fixed
		// product name, product version, locale and company ID.
		String authInfo = String.format(auth, deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), email, encodeJsonValue(s), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
		multiPartBuilder.addFormDataPart("authInfo", null, RequestBody.create(authInfo, MediaType.get("application/json")));


    	// This endpoint takes the room under the key roomId, not the roomID spelling used by the
    	// room info and login requests.
    	multiPartBuilder.addFormDataPart("roomId", roomId);
    	// A fixed literal selector sent with every request from this class; no field affects it.
    	multiPartBuilder.addFormDataPart("key1", "#ClassRoom");

		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);

    }

}
