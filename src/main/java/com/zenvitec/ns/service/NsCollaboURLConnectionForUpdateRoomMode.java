/*
 * Changes a room's mode by posting to cosmos/UpdateRoomInfo, the same endpoint used for the full
 * room info update, but with a roomInfo that holds only a mode. sendRequest checks the fields the
 * caller set, adds an authInfo JSON part and a roomID text field, then maps roomMode to "deleted",
 * "readonly" or "free". It returns false on missing input, and otherwise the result of
 * postRequest.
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
// ルームモード変更 URLConnection
//------------------------------------------------------------
public class NsCollaboURLConnectionForUpdateRoomMode extends NsCollaboURLConnection
{
    //------------------------------------------------------------
    public NsCollaboURLConnectionForUpdateRoomMode(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }
    
    //------------------------------------------------------------
    @Override
    public boolean sendRequest() {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // roomMode is not checked here, and roomId may be empty; only null values and a missing
        // credential are refused.
        if (!deviceInfo.valid() ||
                roomId == null ||
                email == null ||
                (password == null && qwd == null)) {
            return false;
        }
        if (companyId == null) {
            return false;
        }

        String url = baseURL("cosmos/UpdateRoomInfo");

        String productVersion = ModelInfo.getProductVersion();
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // A set qwd takes precedence and is sent under "qwd". Otherwise password is sent under
        // "userPassword". Either value passes through encodeJsonValue.
        String formatString = qwd == null
                ? "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }"
                : "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
        String passwordOrQwd = qwd == null ? password : qwd;
        String body = String.format(formatString, deviceInfo.getDeviceId(),
                        deviceInfo.getDeviceCode(),
                        email, encodeJsonValue(passwordOrQwd), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
        RequestBody requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("authInfo",null,requestBody);

        requestBodyBuilder.addFormDataPart("roomID",roomId);

        // Any value other than DELETE or READONLY, including a null roomMode, falls to the else
        // branch. So leaving roomMode unset sends { "mode":"free" }.
        if (roomMode == RoomMode.DELETE) {
            body = "{ \"mode\":\"deleted\" }";
        }
        else if (roomMode == RoomMode.READONLY) {
            body = "{ \"mode\":\"readonly\" }";
        }
        else {
            body = "{ \"mode\":\"free\" }";
        }

        // Here roomInfo is added as a plain text form field with no content type, whereas authInfo
        // above is a part typed application/json.
        requestBodyBuilder.addFormDataPart("roomInfo",body);

        return postRequest(url, requestBodyBuilder.build());
    }

    //------------------------------------------------------------
    public String roomId;
    public String email;
    public String password;
    public String qwd;
    public String companyId;
    public RoomMode roomMode;

    /**
     * Maps one-to-one onto the mode strings sent: DELETE becomes "deleted", READONLY becomes
     * "readonly" and FREE becomes "free".
     */
    public enum RoomMode {
        FREE,
        READONLY,
        DELETE,
    }
    //------------------------------------------------------------
}
//------------------------------------------------------------
