/*
 * Posts a multipart request to enter a room, either as a signed-in user or as a guest. sendRequest
 * needs a valid device info singleton, a non-empty roomId and a companyId. The user credential
 * block is used only when email and one of password or qwd are set; otherwise a guest block with
 * no user or company fields is sent. Optional room passwords follow as plain form fields, and the
 * method returns the inherited postRequest result.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForLoginRoom extends NsCollaboURLConnection {
	
	public String email;
	public String password;
	public String qwd;
	public String roomId; 
	public String roomPassword; 
	public String secureRoomPassword; 
	public String companyId;
	
	public NsCollaboURLConnectionForLoginRoom (NsCollaboBgTaskBase bgTask) {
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
		if (companyId == null) {
			return false;
		}
    	// URLの準備.
		String urlStr = baseURL("cosmos/LoginRoom");
        // product version.
        String productVersion = ModelInfo.getProductVersion();
        // locale.
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // request body.
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		String auth = "";
		// Missing credentials do not fail this request as they do in the other room requests; they
		// switch the login to guest.
		if (email != null && (password != null || qwd != null)) {
			auth =
				(qwd == null) ?
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }" :
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
			// qwd is preferred when both secrets are set, matching the template picked just above.
			String s = (qwd == null) ? password : qwd;
			auth = String.format(auth, deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), email, encodeJsonValue(s), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
		}
		else {
			// The guest template has five placeholders and leaves out userID, the secret and
			// companyID, so in this branch companyId is checked above but not sent.
			auth = String.format("{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"guest\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }", deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), "Android-Share-G-ClassRoom", productVersion, locale);
		}
		multiPartBuilder.addFormDataPart("authInfo", null, RequestBody.create(auth, MediaType.get("application/json")));
		multiPartBuilder.addFormDataPart("roomID", roomId);
		// The room password is sent under the key roomPassword2, and an empty value is skipped
		// like null.
		if (roomPassword != null && roomPassword.length() > 0) {
			multiPartBuilder.addFormDataPart("roomPassword2", roomPassword);
		}
		// Unlike roomPassword, secureRoomPassword is sent whenever it is non-null, even when it is
		// empty.
		if (secureRoomPassword != null) {
			multiPartBuilder.addFormDataPart("secureRoomPassword", secureRoomPassword);
		}
		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);

    }

}
