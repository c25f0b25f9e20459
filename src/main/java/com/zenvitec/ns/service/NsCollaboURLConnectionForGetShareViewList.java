/*
 * Posts a multipart request for the share view list. Besides the credential JSON, it can send up
 * to three optional JSON parts: a narrowing condition from searchCondDic, a sort condition from
 * sortCondList, and the ready-made shareDocListJson. sendRequest validates the device info
 * singleton, email, one of password or qwd, and companyId, and returns false without sending if
 * any is missing. Each optional part is added only when its input is present, and the result is
 * whatever the inherited postRequest returns.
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

public class NsCollaboURLConnectionForGetShareViewList extends NsCollaboURLConnection {
	public String email;
	public String password;
	public String qwd;
	public String companyId;

	public String shareDocListJson;
	public Map<String, Object> searchCondDic;
	/**
	 * Each entry is a ready JSON condition; the entries are joined by NsCollaboUtils.jointString
	 * and wrapped as the conditionList array.
	 */
	public List<String> sortCondList;

	public NsCollaboURLConnectionForGetShareViewList(NsCollaboBgTaskBase bgTask) {
		super(bgTask);
	}

	@Override
	public boolean sendRequest() {
		NsCollaboDeviceInfo deviceInfo = NsCollaboDeviceInfo.getInstance();
		if (!deviceInfo.valid()) {
			return false;
		}
		if (email == null) {
			return false;
		}
		if (password == null && qwd == null) {
			return false;
		}
		if (companyId == null) {
			return false;
		}

		// URLの準備.
		String urlStr = baseURL("/mmjcloud/ShareViewGetList");

		// product version.
		String productVersion = ModelInfo.getProductVersion();
		// locale.
		String locale = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

		// request body.
		MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		String auth =
				(qwd == null) ?
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"userPassword\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }" :
				"{ \"deviceID\":\"%s\", \"deviceCode\":\"%s\", \"authType\":\"cabinet\", \"userID\":\"%s\", \"qwd\":\"%s\", \"productName\":\"%s\", \"productVersion\":\"%s\", \"locale\":\"%s\", \"companyID\":\"%s\" }";
		String s =
				(qwd == null) ?
				password :
				qwd;
		String authInfo = String.format(auth, deviceInfo.getDeviceId(), deviceInfo.getDeviceCode(), email, encodeJsonValue(s), "Android-Share-G-ClassRoom", productVersion, locale, companyId);
		multiPartBuilder.addFormDataPart("authInfo", null, RequestBody.create(authInfo, MediaType.get("application/json")));

		if (searchCondDic != null) {
			// The map values are cast directly, so startOpenDate and endOpenDate must be Long and
			// includeNotUseOpenDate Boolean; an Integer date would throw ClassCastException here.
			Long startOpenDate = (Long) NsCollaboUtils.GetValue(searchCondDic, "startOpenDate");
			Long endOpenDate = (Long) NsCollaboUtils.GetValue(searchCondDic, "endOpenDate");
			Boolean includeNotUseOpenDate = (Boolean) NsCollaboUtils.GetValue(searchCondDic, "includeNotUseOpenDate");

			String narrowCond = null;
			// The branches pick a template by which dates are present, and the flag counts as true
			// only when it is non-null and true. Example: startOpenDate 1000, endOpenDate 2000 and
			// a null flag give includeNotUseOpenDate false and includeUseOpenDate true, with both
			// dates.
			if (startOpenDate != null && endOpenDate != null) {
				narrowCond = String.format("{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":true, \"startOpenDate\":%d, \"endOpenDate\":%d, \"includeHidden\":false }", (includeNotUseOpenDate != null && includeNotUseOpenDate) ? "true" : "false", startOpenDate, endOpenDate);
			}
			else if (startOpenDate != null) {
				// Only a start date: the endOpenDate key is left out of the JSON rather than sent
				// empty.
				narrowCond = String.format("{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":true, \"startOpenDate\":%d, \"includeHidden\":false }", (includeNotUseOpenDate != null && includeNotUseOpenDate) ? "true" : "false", startOpenDate);
			}
			else if (endOpenDate != null) {
				// Only an end date: the startOpenDate key is left out in the same way.
				narrowCond = String.format("{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":true, \"endOpenDate\":%d, \"includeHidden\":false }", (includeNotUseOpenDate != null && includeNotUseOpenDate) ? "true" : "false", endOpenDate);
			}
			else if (includeNotUseOpenDate != null) {
				narrowCond = String.format("{ \"includeNotUseOpenDate\":%s, \"includeUseOpenDate\":false, \"includeHidden\":false }", (includeNotUseOpenDate != null && includeNotUseOpenDate) ? "true" : "false");
			}
			else {
				// A map with none of the three keys still sends a narrowing part, one that
				// includes both kinds and excludes hidden items.
				narrowCond = "{ \"includeNotUseOpenDate\":true, \"includeUseOpenDate\":true, \"includeHidden\":false }";
			}
			if (narrowCond != null) {
				multiPartBuilder.addFormDataPart("narrowCond", null, RequestBody.create(narrowCond, MediaType.get("application/json")));
			}
		}
		// An empty sort list is treated like null, and no sortCond part is sent.
		if (sortCondList != null && sortCondList.size() > 0) {
			multiPartBuilder.addFormDataPart("sortCond", null, RequestBody.create(String.format("{ \"conditionList\":[ %s ] }", NsCollaboUtils.jointString(sortCondList, false)), MediaType.get("application/json")));
		}

		// The caller's JSON is sent unchanged as its own part, and an empty string is skipped like
		// null.
		if (shareDocListJson != null && shareDocListJson.length() > 0) {
			multiPartBuilder.addFormDataPart("shareDocList", null, RequestBody.create(String.format("%s", shareDocListJson), MediaType.get("application/json")));
		}

		RequestBody requestBody = multiPartBuilder.build();

		return postRequest(urlStr, requestBody);
	}
}
