/*
 * Builds and posts a multipart form that asks the server for the caller's role in a room. It
 * authenticates with the stored device identity plus user credentials. The caller sets the public
 * fields first and then calls sendRequest.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForCheckRole extends NsCollaboURLConnection {

    public NsCollaboURLConnectionForCheckRole(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }

    public String roomId;
    public String email;
    public String password;
    public String companyId;
    public String qwd;

    @Override
    public boolean sendRequest()
    {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // Any missing prerequisite returns false before anything is built, so no request is sent.
        // email is only checked for null, so an empty string passes.
        if (deviceInfo.valid() == false || roomId == null || roomId.length() == 0 || email == null || (password == null && qwd == null)) {
            return false;
        }
        
        if(companyId == null) return false;
        
        
        String requestURL = baseURL("/mmjcloud/ShareViewGetMyRole");
        String versionString = ModelInfo.getProductVersion();
        String localeString = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        
        String formatString = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		// When both are set, qwd takes precedence: it replaces the password value, and the
		// template swaps the userPassword key for a qwd key.
		String passPw = password;
		if (qwd != null) {
			passPw = qwd;
			formatString = "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		}
		
		// The arguments fill the nine %s slots in template order. The password or qwd value goes
		// through encodeJsonValue before it is inserted.
		String payload = String.format(formatString, 
        		deviceInfo.getDeviceId(),
        		deviceInfo.getDeviceCode(),
        		email,
        		encodeJsonValue(passPw),
				"Android-Share-G-ClassRoom",
        		versionString,
        		localeString,
				companyId);
        requestBuilder.addFormDataPart("authInfo",
				null,
				RequestBody.create(payload, MediaType.get("application/json")));
        
        // roomId goes inside the brackets verbatim, so 42 becomes [ 42 ]. It must already be valid
        // content for a JSON array.
        String roomIdList = String.format("[ %s ]", roomId);
        requestBuilder.addFormDataPart("roomIdList",
        		null,
        		RequestBody.create(roomIdList, MediaType.get("application/json")));
        
        // Returns whatever postRequest reports for the two-part form of authInfo and roomIdList.
        return postRequest(requestURL, requestBuilder.build());
    }
    
}
