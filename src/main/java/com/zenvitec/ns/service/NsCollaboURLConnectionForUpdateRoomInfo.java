/*
 * Sends a full room property update to cosmos/UpdateRoomInfo. sendRequest validates the fields the
 * caller set, then builds a multipart form. The form has an authInfo JSON part and a plain roomID
 * field. It also has a roomInfo JSON part with the room type, the three role lists, the company
 * id, and optional secure-room and mode2 fragments, plus an optional secureRoomPassword field.
 * Role lists are turned into array contents by NsCollaboUtils.createRoleParamString, and mode2
 * settings by NsCollaboURLConnectionForCreateRoom.mode2ParamJsonStr, so their format is tied to
 * those helpers. The method returns false on missing input, and otherwise the result of
 * postRequest.
 */
package com.zenvitec.ns.service;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

//------------------------------------------------------------
// ルームプロパティ変更 URLConnection
//------------------------------------------------------------
public class NsCollaboURLConnectionForUpdateRoomInfo extends NsCollaboURLConnection
{
    //------------------------------------------------------------
    public NsCollaboURLConnectionForUpdateRoomInfo(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }
    
    //------------------------------------------------------------
    @Override
    public boolean sendRequest() {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // Only null is refused for roomId here; an empty string passes. All three role lists must
        // be non-null, but this check lets any of them be empty.
        if (!deviceInfo.valid() || roomId == null || email == null ||
                (password == null && qwd == null) || roomType == null ||
                formalPresenterArray == null || formalSpeakerArray == null || formalVisitorArray == null) {
            return false;
        }
        if (companyId == null) {
            return false;
        }

        String url = baseURL("cosmos/UpdateRoomInfo");

        String productVersion = ModelInfo.getProductVersion();
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // If qwd is set it is sent under "qwd" and password is ignored; otherwise password goes
        // under "userPassword". Either value passes through encodeJsonValue.
        String formatString = qwd == null
                ? "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }"
                : "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
        String passwordOrQwd = qwd == null ? password : qwd;
        String body = String.format(formatString, deviceInfo.getDeviceId(),
                        deviceInfo.getDeviceCode(),
                        email, encodeJsonValue(passwordOrQwd), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
        RequestBody requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("authInfo",null,requestBody);
        // roomID is a plain text form field, not a JSON part, and it uses the capitalized "ID"
        // spelling.
        requestBodyBuilder.addFormDataPart("roomID", roomId);

        // ロールパラメータを作成する
        String presenterArrayString = NsCollaboUtils.createRoleParamString(formalPresenterArray);
        String speakerArrayString = NsCollaboUtils.createRoleParamString(formalSpeakerArray);
        String visitorArrayString = NsCollaboUtils.createRoleParamString(formalVisitorArray);

        // secure room
        String secureRoomParam = "";
        // updateSecureRoom has three states. Null leaves secureRoom out of roomInfo entirely, true
        // turns secure mode on with a password, and false sends secureRoom "0".
        if (updateSecureRoom != null) {
            if (updateSecureRoom) {
                // Turning secure mode on without updateSecureRoomPassword aborts the whole request
                // with false, even though every earlier check passed.
                if (updateSecureRoomPassword == null) {
                    return false;
                }
                // The fragment begins with a comma because it is appended after companyID inside
                // the roomInfo object. For example, with secure mode on, roomInfo gains ,
                // "secureRoom":"1", "secureRoomPassword":"…" with the password passed through
                // encodeJsonValue.
                secureRoomParam = String.format(", \"secureRoom\":\"1\", \"secureRoomPassword\":\"%s\"",
                                encodeJsonValue(updateSecureRoomPassword));
            }
            else {
                secureRoomParam = ", \"secureRoom\":\"0\"";
            }
        }

        // mode2 parameter
        String mode2ParamJsonStr = "";
        // The helper's result is appended verbatim after the secure-room fragment, so its output
        // has to fit inside the roomInfo object.
        if (mode2ParamDic != null) {
            mode2ParamJsonStr = NsCollaboURLConnectionForCreateRoom.mode2ParamJsonStr(mode2ParamDic);
        }

        // roomInfo
        body = String.format("{ \"roomType\":\"%s\", \"role\":{ \"presenter\":[%s], \"speaker\":[%s], \"visitor\":[%s] }, \"companyID\":\"%s\"%s%s }", roomType,
                presenterArrayString, speakerArrayString, visitorArrayString, companyId, secureRoomParam, mode2ParamJsonStr);
        // With updateSecureRoom null and mode2ParamDic null, roomInfo ends right after
        // "companyID". roomType and companyId are inserted as given.
        requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("roomInfo",null,requestBody);

        // This field is separate from updateSecureRoomPassword. It is sent as its own plain form
        // field whenever it is non-null, whatever updateSecureRoom holds.
        if (secureRoomPassword != null) {
            requestBodyBuilder.addFormDataPart("secureRoomPassword", secureRoomPassword);
        }
        return postRequest(url, requestBodyBuilder.build());
    }

    //------------------------------------------------------------
    public String roomId;
    public String email;
    public String password;
    public String qwd;
    public String companyId;
    public String roomType;
    /**
     * Each map is one role entry, handed as a list to createRoleParamString; the result becomes
     * the contents of the matching array in roomInfo.
     */
    public List<Map<String,Object>> formalPresenterArray;
    public List<Map<String,Object>> formalSpeakerArray;
    public List<Map<String,Object>> formalVisitorArray;

    // セキュア・ルーム
    public Boolean updateSecureRoom;
    public String updateSecureRoomPassword;
    public String secureRoomPassword;

    /**
     * Left null by default, so no mode2 fragment is added unless the caller sets a map.
     */
    public Map<String, Object> mode2ParamDic = null;
    //------------------------------------------------------------
}
//------------------------------------------------------------
