/*
 * Posts a score for one user in one room, or marks it cleared. The caller fills the fields and
 * calls sendRequest. It checks that roomId and userId are non-empty, builds the authInfo part, and
 * JSON-encodes roomID, userID, score and, when clearScore is set, a scoreString entry. All of this
 * is posted as a multipart form. A failed check, a null auth part or a JSON failure returns false
 * without posting.
 */
package com.zenvitec.forSchool.service;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.ns.NsShareViewCommand;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ScCollaboURLConnectionForSetScore  extends NsCollaboURLConnection {

    /** リクエストパラメータ */
    public String		companyId;
    public String		email;
    public String		password;
    public String		qwd;
    public String		roomId;
    public String		userId;
    /**
     * Always sent, even when clearScore is set, and 0 if never assigned.
     */
    public int			score;
    public boolean		clearScore;

    public ScCollaboURLConnectionForSetScore(NsCollaboBgTaskBase owner) {
        super(owner);
    }

    @Override
    public boolean sendRequest() {
        // A null or empty room id or user id ends the request with false.
        if(roomId == null || (roomId != null && roomId.length() == 0) )
        {
            return false;
        }
        if(userId == null || (userId != null && userId.length() == 0) )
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

        // The map is filled from the fields at this point, using the roomID and userID key
        // spelling.
        final Map<String, Object> paramDic = new HashMap<String, Object>()
        {{
            put("roomID", roomId);
            put("userID", userId);
            put("score", score);
        }};

        // When clearing, the score entry stays and scoreString is added holding the base64 of the
        // literal ClearScore.
        if(clearScore)
        {
            paramDic.put("scoreString", NsShareViewCommand.base64Encode("ClearScore"));
        }

        Object jsonVal = null;
        try {
            // Exceptions are swallowed. The null check below logs the whole map, including any
            // scoreString, and returns false.
            jsonVal = CmJson.createJsonValue(paramDic);
        } catch (Exception e) { }
        if (jsonVal == null) {
            CmLog.error("[ScCollaboURLConnectionForSetScore] Invalid Parameter... paramDic : {0}", paramDic);
            return false;
        }
        String jsonString = jsonVal.toString();

        // The JSON text is sent as the param part with an application/json type.
        RequestBody paramBody = RequestBody.create(jsonString, MediaType.get("application/json"));
        multipartBuilder.addFormDataPart("param", null, paramBody);

        // The result comes from postRequest for the SetScore post.
        return postRequest(baseURL("/cosmos/SetScore"), multipartBuilder.build());
    }
}
