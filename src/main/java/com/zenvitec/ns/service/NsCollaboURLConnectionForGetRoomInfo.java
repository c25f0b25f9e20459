/*
 * Builds and posts a multipart form request that asks the server for one room's details, with the
 * user's credentials sent as a JSON part. The caller sets the public fields and then calls
 * sendRequest. sendRequest checks the device info singleton and each required field, and returns
 * false before building anything if a check fails. Otherwise it returns whatever the inherited
 * postRequest returns.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForGetRoomInfo extends NsCollaboURLConnection {
	public String roomId; 
	public String email;
	public String password;
	public String qwd;
	public String companyId;

	public NsCollaboURLConnectionForGetRoomInfo(NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}

	@Override
	public boolean sendRequest() {
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		if (!deviceInfo.valid()) {
			return false;
		}
		// An empty room ID is rejected as well as a null one; the other required fields are only
		// null-checked.
		if (roomId == null || roomId.length() == 0) {
			return false;
		}
		if (email == null) {
			return false;
		}
		// Either secret is enough, and qwd wins when both are set, so password may stay null
		// whenever qwd is given.
		if (password == null && qwd == null) {
			return false;
		}
		if (companyId == null) {
			return false;
		}

		// URLの準備.
		String urlStr = baseURL("cosmos/GetRoomInfo");

        // product version.
        String productVersion = ModelInfo.getProductVersion();
        
        // locale.
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // request body.
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// The two templates differ only in the key of the fourth value, userPassword or qwd, so
		// one argument order below serves both.
		String auth =
				(qwd == null) ?
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }" :
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		// Picks the same secret the template was chosen for. Only this value goes through
		// encodeJsonValue; email, companyId and the other values are inserted into the JSON as
		// they are.
		String s =
				(qwd == null) ?
				password :
				qwd;
		String authInfo = String.format(auth, deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), email, encodeJsonValue(s), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
		multiPartBuilder.addFormDataPart("authInfo", null, RequestBody.create(authInfo, MediaType.get("application/json")));

		// The room ID is sent as a plain text form field beside the JSON part.
		multiPartBuilder.addFormDataPart("roomID", roomId);

		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);
	}
}
