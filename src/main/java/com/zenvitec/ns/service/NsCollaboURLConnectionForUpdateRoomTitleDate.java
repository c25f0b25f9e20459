/*
 * Updates a room's title and open date through the ShareViewSetRoomInfo endpoint, the same path
 * the private flag update uses. sendRequest checks the fields the caller set and adds the authInfo
 * JSON part. It then builds a roomInfo JSON part with the room id, the title encoded as Base64 of
 * its UTF-8 bytes, and the date converted by NsShareViewCommand.convertDateFromDate. It returns
 * false on missing input and throws NsCollaboServiceException if encoding fails; otherwise it
 * returns the result of postRequest.
 */
package com.zenvitec.ns.service;

import android.util.Base64;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;
import com.zenvitec.nt.NtLocaleUtils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

//------------------------------------------------------------
// ルームタイトル・日付変更 URLConnection
//------------------------------------------------------------
public class NsCollaboURLConnectionForUpdateRoomTitleDate extends NsCollaboURLConnection
{
    //------------------------------------------------------------
    public NsCollaboURLConnectionForUpdateRoomTitleDate(NsCollaboBgTaskBase bgTask)
    {
        super(bgTask);
    }
    
    //------------------------------------------------------------
    @Override
    public boolean sendRequest() {
        NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
        // An empty roomId or title is refused. date is not checked here, so a null date reaches
        // convertDateFromDate as is.
        if (!deviceInfo.valid() ||
                roomId == null || roomId.length() == 0 ||
                email == null ||
                (password == null && qwd == null) ||
                title == null || title.length() == 0) {
            return false;
        }
        if (companyId == null) {
            return false;
        }

        String url = baseURL("/mmjcloud/ShareViewSetRoomInfo");

        String productVersion = ModelInfo.getProductVersion();
        String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // When qwd is set it is sent under "qwd"; otherwise password goes under "userPassword".
        // Either value passes through encodeJsonValue.
        String formatString = qwd == null
                ? "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }"
                : "{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
        String passwordOrQwd = qwd == null ? password : qwd;
        String body = String.format(formatString, deviceInfo.getDeviceId(),
                        deviceInfo.getDeviceCode(),
                        email, encodeJsonValue(passwordOrQwd), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
        RequestBody requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("authInfo",null,requestBody);

        String base64Title;
        try {
            // Base64 output from the UTF-8 bytes with NO_WRAP has no line breaks, so it can sit
            // inside a JSON string without escaping. For example, "Hi" becomes "SGk=".
            base64Title = Base64.encodeToString(title.getBytes("UTF-8"), Base64.NO_WRAP);
            base64Title = base64Title.trim();
        }
        catch(UnsupportedEncodingException e){
            CmLog.error(e,"NsCollaboURLConnectionForUpdateRoomTitleDate.sendRequest");
            throw new NsCollaboServiceException(0, "encoding", "", e);
        }

        // openDate is a long formatted with %d, and roomId is again unquoted. This gives, for
        // example, { "roomId":42, "title":"SGk=", "openDate":… }.
        long openDate = NsShareViewCommand.convertDateFromDate(date);
        body = String.format("{ \"roomId\":%s, \"title\":\"%s\", \"openDate\":%d }", roomId, base64Title, openDate);
        requestBody = RequestBody.create(body,MediaType.get("application/json"));
        requestBodyBuilder.addFormDataPart("roomInfo",null,requestBody);

        return postRequest(url, requestBodyBuilder.build());
    }

    //------------------------------------------------------------
    public String roomId;
    /**
     * Plain text. The Base64 encoding happens in sendRequest, so callers pass the title unencoded.
     */
    public String title;
    /**
     * Read only when sendRequest runs, where it is converted to the numeric openDate.
     */
    public Date date;
    public String email;
    public String password;
    public String qwd;
    public String companyId;
    //------------------------------------------------------------
}
//------------------------------------------------------------
