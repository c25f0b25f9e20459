/*
 * Sends one or more room setting changes to the ShareViewSetRoomSetting endpoint. sendRequest
 * validates the fields the caller set, then adds an authInfo JSON part and a roomId text field. It
 * turns each usable map in roomSettingList into a JSON object and joins them, in list order, into
 * one JSON array sent as the roomSettingList part. The method returns false on missing input, and
 * otherwise the result of postRequest.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

//------------------------------------------------------------
// ルームセッティング・パラメータ変更 URLConnection
//------------------------------------------------------------
public class NsCollaboURLConnectionForUpdateRoomSetting extends NsCollaboURLConnection
{
    //------------------------------------------------------------
    public NsCollaboURLConnectionForUpdateRoomSetting(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }
    
    //------------------------------------------------------------
    @Override
    public boolean sendRequest() {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // The list must be non-empty here, but entries are filtered later. A list whose entries
        // are all skipped still passes this check, and a request is still posted.
        if (!deviceInfo.valid() ||
                roomId == null || roomId.length() == 0 ||
                email == null ||
                (password == null && qwd == null) ||
                roomSettingList == null || roomSettingList.size() == 0) {
            return false;
        }
        if (companyId == null) {
            return false;
        }

        String url = baseURL("/mmjcloud/ShareViewSetRoomSetting");

        String productVersion = ModelInfo.getProductVersion();
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        String formatString = qwd == null
                ? "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }"
                : "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
        String passwordOrQwd = qwd == null ? password : qwd;
        String body = String.format(formatString, deviceInfo.getDeviceId(),
                        deviceInfo.getDeviceCode(),
                        email, encodeJsonValue(passwordOrQwd), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
        RequestBody requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("authInfo",null,requestBody);

        // This field is spelled "roomId", unlike the "roomID" field in the UpdateRoomInfo
        // requests.
        requestBodyBuilder.addFormDataPart("roomId", roomId);
        List<String> stringList = new ArrayList<>();
        // Elements are typed Object and cast to a map, so an element that is not a Map throws
        // ClassCastException at the cast. Null elements are skipped.
        for (Object obj : roomSettingList) {
            Map<String, Object> dict = (Map<String, Object>)obj;
            if (dict == null) {
                continue;
            }
            Object updated = NsCollaboUtils.GetValue(dict, "updated");
            // key1, key2 and value are cast to String, so a non-string value throws here. If any
            // of the three is null, the entry is skipped below.
            String key1 = (String)NsCollaboUtils.GetValue(dict, "key1");
            String key2 = (String)NsCollaboUtils.GetValue(dict, "key2");
            String value = (String)NsCollaboUtils.GetValue(dict, "value");
            if (key1 == null || key2 == null || value == null) {
                continue;
            }
            // updated can be any object and is written unquoted in its toString form. For example,
            // a Boolean true with keys "a", "b" and value "c" gives { "updated":true, "key1":"a",
            // "key2":"b", "value":"c" }. Without updated, the key is left out. The string values
            // are inserted without encodeJsonValue.
            if (updated == null) {
                stringList.add(String.format("{ \"key1\":\"%s\", \"key2\":\"%s\", \"value\":\"%s\" }", key1, key2, value));
            }
            else {
                stringList.add(String.format("{ \"updated\":%s, \"key1\":\"%s\", \"key2\":\"%s\", \"value\":\"%s\" }", updated, key1, key2, value));
            }
        }
        // The joined entry strings are wrapped in brackets, so the part is a single JSON array
        // whose order follows roomSettingList.
        requestBody = RequestBody.create(String.format("[ %s ]", NsCollaboUtils.jointString(stringList, false)),MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("roomSettingList",null,requestBody);

        return postRequest(url, requestBodyBuilder.build());
    }

    //------------------------------------------------------------
    public String roomId;
    /**
     * Each element is expected to be a Map holding String key1, key2 and value, plus an optional
     * updated entry.
     */
    public List<Object> roomSettingList;
    public String accessToken;
    public String email;
    public String password;
    public String qwd;
    public String companyId;
    //------------------------------------------------------------
}
//------------------------------------------------------------
