/*
 * Sends a score-list request for a set of rooms. The caller fills the public fields and then calls
 * sendRequest. It posts a multipart form with an authInfo part and a JSON param part holding
 * roomIdList and needLog. It returns false without posting when the room list is null or empty,
 * when no auth part can be built, or when the JSON cannot be created.
 */
package com.zenvitec.forSchool.service;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ScCollaboURLConnectionForGetScoreList extends NsCollaboURLConnection {

    /** リクエストパラメータ */
    public String		companyId;
    public String		email;
    public String		password;
    public String		qwd;
    public List<String>roomIdList;
    /**
     * Sent as the needLog boolean in the param JSON, and false unless the caller sets it.
     */
    public boolean needLog = false;

    public ScCollaboURLConnectionForGetScoreList(NsCollaboBgTaskBase owner) {
        super(owner);
    }

    @Override
    public boolean sendRequest() {
        // A null or empty room list stops the request before any auth part is built.
        if(roomIdList == null || (roomIdList != null && roomIdList.size() == 0) )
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

        // The double-brace map reads the fields at this moment, so later changes to them are not
        // sent.
        final Map<String, Object> paramDic = new HashMap<String, Object>()
        {{
                put("roomIdList", roomIdList);
                put("needLog", needLog);
        }};

        Object jsonVal = null;
        try {
            // Exceptions are swallowed here. The null check below covers both a thrown exception
            // and a null result, logging the map.
            jsonVal = CmJson.createJsonValue(paramDic);
        } catch (Exception e) { }
        if (jsonVal == null) {
            CmLog.error("[ScCollaboURLConnectionForGetScoreList] Invalid Parameter... paramDic : {0}", paramDic);
            return false;
        }
        String jsonString = jsonVal.toString();

        // The JSON text goes out as a form part named param with an application/json type.
        RequestBody paramBody = RequestBody.create(jsonString, MediaType.get("application/json"));
        multipartBuilder.addFormDataPart("param", null, paramBody);

        // The return value is whatever postRequest reports for the GetScoreList post.
        return postRequest(baseURL("/cosmos/GetScoreList"), multipartBuilder.build());
    }
}
