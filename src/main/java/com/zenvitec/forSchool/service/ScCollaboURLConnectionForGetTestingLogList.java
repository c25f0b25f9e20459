/*
 * Sends a request for the testing log list of one room. The caller sets the auth fields and
 * roomId, then calls sendRequest. It posts a multipart form with authInfo and a param JSON holding
 * roomID. Sending stops with false when roomId is null or empty, when the auth part is null, or
 * when JSON creation fails.
 */
package com.zenvitec.forSchool.service;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ScCollaboURLConnectionForGetTestingLogList  extends NsCollaboURLConnection {

    /** リクエストパラメータ */
    public String    companyId;
    public String    email;
    public String    password;
    public String    qwd;
    public String    roomId;

    public ScCollaboURLConnectionForGetTestingLogList(NsCollaboBgTaskBase owner) {
        super(owner);
    }

    @Override
    public boolean sendRequest() {
        // A null or empty room id stops the request before any auth work is done.
        if(roomId == null || (roomId != null && roomId.length() == 0) )
        {
            return false;
        }

        RequestBody authParam = createAuthInfoParam(companyId, email, password, qwd);
        if (authParam == null) {
            // エラーログを出力するため、nilにならないことは保証する
            return false;
        }
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        multipartBuilder.addFormDataPart("authInfo", null, authParam);

        // The key is roomID, not the field name roomId; the double-brace map reads the field at
        // this point.
        final Map<String, Object> paramDic = new HashMap<String, Object>()
        {{
            put("roomID", roomId);
        }};

        Object jsonVal = null;
        try {
            // Exceptions are swallowed so that the single null check below handles every failure,
            // logging the map and returning false.
            jsonVal = CmJson.createJsonValue(paramDic);
        } catch (Exception e) { }
        if (jsonVal == null) {
            CmLog.error("[ScCollaboURLConnectionForGetTestingLogList] Invalid Parameter... paramDic : {0}", paramDic);
            return false;
        }
        String jsonString = jsonVal.toString();

        // The JSON text is sent as the param part with an application/json type, alongside
        // authInfo.
        RequestBody paramBody = RequestBody.create(jsonString, MediaType.get("application/json"));
        multipartBuilder.addFormDataPart("param", null, paramBody);

        // The result comes from postRequest for the GetTestingLogList post.
        return postRequest(baseURL("/cosmos/GetTestingLogList"), multipartBuilder.build());
    }
}
