/*
 * Sends a room update that changes private flag bits. sendRequest first checks the public fields
 * the caller set and returns false, with no network call, if a required one is missing. Otherwise
 * it posts a multipart form with two JSON parts. The authInfo part is built from device identity
 * and the user's credentials. The roomInfo part carries the room id, the mask and the flag values.
 * The method returns whatever postRequest returns, so every field must be assigned before
 * sendRequest is called.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

//------------------------------------------------------------
// ルームプロパティ変更 URLConnection (プライベートフラグ)
//------------------------------------------------------------
public class NsCollaboURLConnectionForUpdatePrivateFlag extends NsCollaboURLConnection
{
    //------------------------------------------------------------
    public NsCollaboURLConnectionForUpdatePrivateFlag(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }
    
    //------------------------------------------------------------
    @Override
    public boolean sendRequest() {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // An empty roomId counts as missing, and a mask of 0 is refused, so at least one bit must
        // be selected. Either password or qwd satisfies the credential check.
        if (!deviceInfo.valid() || roomId == null || roomId.length() == 0 || email == null
                || (password == null && qwd == null) || mask == 0) {
            return false;
        }
        // companyId is checked on its own, but with the same effect: a null value gives false
        // before the URL is built.
        if (companyId == null) {
            return false;
        }

        String url = baseURL("/mmjcloud/ShareViewSetRoomInfo");

        String productVersion = ModelInfo.getProductVersion();
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // When qwd is set it goes under the "qwd" key and password is ignored, even if it is also
        // set. Otherwise password goes under "userPassword". Only this credential value passes
        // through encodeJsonValue; the other values are inserted as given.
        String formatString = qwd == null
                ? "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }"
                : "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
        String passwordOrQwd = qwd == null ? password : qwd;
        String body = String.format(formatString, deviceInfo.getDeviceId(),
                        deviceInfo.getDeviceCode(),
                        email, encodeJsonValue(passwordOrQwd), "Android-Share-G-ClassRoom", productVersion, locale, companyId);

        RequestBody requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("authInfo",null,requestBody);
        // roomId is written without quotes, while mask and flag are formatted as integers. For
        // example, roomId "42", mask 4 and flag 0 give { "roomId":42, "privateFlagMask":4,
        // "privateFlag":0 }.
        body = String.format("{ \"roomId\":%s, \"privateFlagMask\":%d, \"privateFlag\":%d }", roomId, mask, flag);
        requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("roomInfo",null,requestBody);

        return postRequest(url, requestBodyBuilder.build());
    }

    //------------------------------------------------------------
    public String roomId;
    /**
     * The mask selects which private flag bits this request names, and flag supplies their values;
     * both go into roomInfo unchanged.
     */
    public int mask;
    public int flag;
    public String email;
    public String password;
    public String qwd;
    public String companyId;
    //------------------------------------------------------------
}
//------------------------------------------------------------
