/*
 * Posts a request for member information covering several room and user pairs, scoped to the
 * company stored in the user settings. The caller fills memberDicArray. sendRequest turns each
 * usable entry into a small JSON object and sends them all in one memberList form part.
 */
package com.zenvitec.ns.service;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class NsCollaboURLConnectionForGetMemberList extends NsCollaboURLConnection {
	public NsCollaboURLConnectionForGetMemberList(NsCollaboBgTaskBase bgTask)
	{
		super(bgTask);
	}

	public List<Map<String, Object>> memberDicArray;

	@Override
	public boolean sendRequest() {
		// A null list returns false, but an empty list still goes ahead.
		if (memberDicArray == null) {
			return false;
		}
        String requestURL = baseURL("cosmos/GetMemberList");

        // 複数ルーム情報からパラメータ作成
        List<String> memberList = new ArrayList<String>();
        for(Map<String, Object> memberElement : memberDicArray){
            String roomId = (String) NsCollaboManager.GetValue(memberElement, "roomID");
            String userId = (String) NsCollaboManager.GetValue(memberElement, "userID");
            // Entries whose roomID or userID is missing or empty are skipped without notice, so
            // the request may cover fewer members than were supplied.
            if(roomId != null && roomId.length() != 0 && userId != null && userId.length() != 0){
                String member = String.format("{ \"roomID\":\"%s\", \"userID\":\"%s\" }", roomId, userId);
                memberList.add(member);
            }
        }
        final boolean USE_BRACKET_FOR_FORM_PARAM = false;
        // The payload template below supplies the enclosing brackets around the joined string.
        String memberListStrings = NsCollaboUtils.jointString(memberList, USE_BRACKET_FOR_FORM_PARAM);
        CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
        // Without a stored user info or company ID, nothing is sent and false is returned.
        if( userInfo != null && userInfo.companyId != null ){

            MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            String payload = String.format("{ \"memberList\":[%s], \"companyID\":\"%s\" }",
                                           memberListStrings, userInfo.companyId );
            requestBuilder.addFormDataPart("memberList",
					null,
					RequestBody.create(payload, MediaType.get("application/json")));
            return postRequest(requestURL, requestBuilder.build());
        }
		return false;
	}
	
}
