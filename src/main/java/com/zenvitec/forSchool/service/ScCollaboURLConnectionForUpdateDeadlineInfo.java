/*
 * Updates a room's deadline settings on the server. The caller fills the room, auth and deadline
 * fields and calls sendRequest. It requires a non-empty roomId and both bits of 0x8001 in
 * validFlag, then posts a multipart form with authInfo, a plain roomID field and a roomInfo JSON
 * part. The room info text is assembled by string formatting around the string returned by the
 * create-room helper.
 */
package com.zenvitec.forSchool.service;

import com.zenvitec.forSchool.ScSchoolManager;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class ScCollaboURLConnectionForUpdateDeadlineInfo extends NsCollaboURLConnection {

    /** リクエストパラメータ */
    public String      companyId;
    public String      email;
    public String      password;
    public String      qwd;
    public String      roomId;

    /**
     * Both bits of the 0x8001 mask must be set for any request to be sent. The whole value is also
     * passed to the create-room helper.
     */
    public int						validFlag;
    public ScSchoolManager.DeadlineMode	prevStartMode;
    public ScSchoolManager.DeadlineMode	endMode;
    public Date					startDate;
    public Date					endDate;

    public ScCollaboURLConnectionForUpdateDeadlineInfo(NsCollaboBgTaskBase owner) {
        super(owner);
    }

    @Override
    public boolean sendRequest() {
        if (roomId == null || roomId.length() == 0) {
            return false;
        }

        // validFlagに必要なフラグ(0x8001)が揃っていなければ送信を取りやめる
        if ((validFlag & 0x8001) != 0x8001) {
            // Reached when either bit is missing. For example, 0x0001 or 0x8000 alone stops here,
            // while 0x8003 passes.
            return false;
        }

        RequestBody authParam = createAuthInfoParam(companyId, email, password, qwd);
        if (authParam == null) {
            // エラーログを出力するため、nilにならないことは保証する
            return false;
        }
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        multipartBuilder.addFormDataPart("authInfo", null, authParam);
        // Unlike the sibling requests, the room id is sent as a plain text form field, not inside
        // a JSON part.
        multipartBuilder.addFormDataPart("roomID", roomId);

        // roomInfo
        //ここでparamを組み立て
        String paramStr = NsCollaboURLConnectionForCreateRoom.mode2ParamStrWithValidFlag(validFlag, prevStartMode, endMode, startDate, endDate);

        //ルーム情報の設定
        String strInfo = String.format("{ \"companyID\":\"%s\"%s }", companyId, paramStr);

        // The helper's string is placed directly after the companyID value inside the braces. For
        // example, company c1 with an empty helper string gives { "companyID":"c1" }.
        RequestBody roomInfoParam = RequestBody.create(strInfo, MediaType.get("application/json"));
        multipartBuilder.addFormDataPart("roomInfo", null, roomInfoParam);

        // The result comes from postRequest for the UpdateRoomInfo post.
        return postRequest(baseURL("cosmos/UpdateRoomInfo"), multipartBuilder.build());
    }
}
