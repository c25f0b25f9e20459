/*
 * Posts a multipart request for room title and date information. It reuses the shared credential
 * JSON and wraps the single room ID in a JSON list. sendRequest requires a valid device info
 * singleton, a non-empty roomId, email, one of password or qwd, and companyId, and returns false
 * without sending when any is missing. Otherwise it returns the inherited postRequest result.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForGetRoomTitleDate extends NsCollaboURLConnection {
	
	public String email;
	public String password;
	public String qwd;
	public String companyId;
	public String roomId; 

	public NsCollaboURLConnectionForGetRoomTitleDate (NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}
	
    @Override
    public boolean sendRequest (){
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		if (!deviceInfo.valid()) {
			return false;
		}
		// Empty and null room IDs are both refused, because either would produce an empty list
		// entry below.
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
		String urlStr = baseURL("/mmjcloud/ShareViewGetRoomInfo");
        // product version.
        String productVersion = ModelInfo.getProductVersion();
        // locale.
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // request body.
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// As in the other credential blocks, qwd selects the second template and replaces the
		// userPassword key.
		String auth =
				(qwd == null) ?
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }" :
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		String s =
				(qwd == null) ?
				password :
				qwd;
		// Only the secret is escaped through encodeJsonValue; the other seven values are formatted
		// in unchanged.
		String authInfo = String.format(auth, deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), email, encodeJsonValue(s), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
		multiPartBuilder.addFormDataPart("authInfo", null, RequestBody.create(authInfo, MediaType.get("application/json")));

    	// roomId goes between the brackets as is, without quotes, so roomId 42 yields the JSON
    	// text [ 42 ] as a one-element list.
    	multiPartBuilder.addFormDataPart("roomIdList", null, RequestBody.create(String.format("[ %s ]", roomId), MediaType.get("application/json")));

		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);

    }
}
