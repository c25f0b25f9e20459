/*
 * Posts a guest-authenticated request that asks the server to create a unique ID for the device
 * code set in the public field. Unlike the other requests here, it needs no device ID, no user
 * credentials and no company.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForCreateUniqueID extends NsCollaboURLConnection {

    public NsCollaboURLConnectionForCreateUniqueID(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }

    public String deviceCode;

    @Override
    public boolean sendRequest()
    {
        // A null or empty deviceCode returns false, and nothing is sent.
        if (deviceCode == null || deviceCode.length() == 0) {
            return false;
        }
        
        String requestURL = baseURL("cosmos/CreateUniqueID");
        String versionString = ModelInfo.getProductVersion();
        String localeString = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
       
        // The form has a single authInfo part. deviceCode is inserted as is, and the product name
        // is a fixed literal.
        String payload = String.format("{ \"deviceCode\":\"%s\", \"authType\":\"guest\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\" }",
        		deviceCode,"Android-Share-G-ClassRoom", versionString, localeString);
        
        requestBuilder.addFormDataPart("authInfo",
				null,
				RequestBody.create(payload, MediaType.get("application/json")));
        
        return postRequest(requestURL, requestBuilder.build());

    }
    
}
