/*
 * Posts a report value for one user in one room. After the caller fills the fields, sendRequest
 * checks that roomId and userId are non-empty. It builds the authInfo part and JSON-encodes
 * roomID, userID and report into a param part, then posts the multipart form. Any failed check, a
 * null auth part or a JSON failure returns false without posting.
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

public class ScCollaboURLConnectionForSetReport extends NsCollaboURLConnection {

    /** リクエストパラメータ */
    public String		companyId;
    public String		email;
    public String		password;
    public String		qwd;
    public String		roomId;
    public String		userId;
    /**
     * A primitive int, so it is always sent and is 0 unless the caller sets it.
     */
    public int			report;

    public ScCollaboURLConnectionForSetReport(NsCollaboBgTaskBase owner) {
        super(owner);
    }

    @Override
    public boolean sendRequest() {
        // Both ids must be non-null and non-empty. Either failing check returns false before
        // credentials are used.
        if (this.roomId == null || this.roomId.length() == 0) { return false; }
        if (this.userId == null || this.userId.length() == 0) { return false; }

        RequestBody authParam = createAuthInfoParam(companyId, email, password, qwd);
        if (authParam == null) {
            // エラーログを出力するため、nilにならないことは保証する
            return false;
        }
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        multipartBuilder.addFormDataPart("authInfo", null, authParam);

        // The keys use the ID spelling the server gets (roomID, userID). The report value is boxed
        // to an Integer in the map.
        final Map<String, Object> paramDic = new HashMap<String, Object>()
        {{
            put("roomID", roomId);
            put("userID", userId);
            put("report", report);
        }};

        Object jsonVal = null;
        try {
            // Any exception leaves jsonVal null, so the check below logs the map and returns
            // false.
            jsonVal = CmJson.createJsonValue(paramDic);
        } catch (Exception e) { }
        if (jsonVal == null) {
            CmLog.error("[ScCollaboURLConnectionForSetReport] Invalid Parameter... paramDic : {0}", paramDic);
            return false;
        }
        String jsonString = jsonVal.toString();

        // The JSON text travels as the param part, typed application/json.
        RequestBody paramBody = RequestBody.create(jsonString, MediaType.get("application/json"));
        multipartBuilder.addFormDataPart("param", null, paramBody);

        // The result comes from postRequest for the SetReport post.
        return postRequest(baseURL("/cosmos/SetReport"), multipartBuilder.build());
    }
}
