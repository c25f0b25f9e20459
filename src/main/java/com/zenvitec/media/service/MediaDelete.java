/*
 * Builds and posts a multipart form that deletes a list of media on the server. The owning task
 * sets the ids, their kind and the user info. sendRequest then adds credentials, product fields,
 * numbered id parameters and the company id, and posts them through postRequest.
 */
package com.zenvitec.media.service;

import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.MediaUtil;
import com.zenvitec.noteanytime.ModelInfo;

import java.util.List;

import okhttp3.MultipartBody;

/**
 * メディア削除リクエスト.
 *
 */
class MediaDelete extends MediaURLConnection {
	private List<String> _targetIds;
	public List<String> getTargetIds() {
		return _targetIds;
	}
	public void setTargetIds(List<String> targetIds) {
		_targetIds = targetIds;
	}
	private boolean _isMediaId;
	public boolean getIsMediaId() {
		return _isMediaId;
	}
	public void setIsMediaId(boolean isMediaId) {
		_isMediaId = isMediaId;
	}

	private CsDCUserInfo _userInfo;
	public CsDCUserInfo getUserInfo() {
		return _userInfo;
	}
	public void setUserInfo(CsDCUserInfo userInfo) {
		_userInfo = userInfo;
	}

	public MediaDelete(MediaBgTask bgTask) {
		super(bgTask);
	}


	@Override
	public boolean sendRequest() {
		// With no ids, no request is sent.
		if( _targetIds == null || _targetIds.size() == 0 ) {
			return false;
		}
		String url = MediaUtil.baseURLForEditIt("gallery/DeleteMediaFile");

		MultipartBody.Builder builder = new MultipartBody.Builder().setType( MultipartBody.FORM );
		addContent(builder,"userId", _userInfo.userId);
		// The password field is added only when one is available, under a parameter name chosen
		// per user.
		String password = MediaUtil.getLoginPassword(_userInfo);
		String paramName = MediaUtil.getPasswordParamName(_userInfo);
		if( password != null ) {
			addContent(builder,paramName, password);
		}
		addContent(builder,"productName", "Android-Share-G-ClassRoom");
		addContent(builder,"productVersion", ModelInfo.getProductVersion());
		addContent(builder,"timeZone", LbInAppPurchaseUtils.systemTimeZone());

		// The ids become numbered fields; for example, two ids give clientMediaId0 and
		// clientMediaId1, or recordId0 and recordId1.
		String idParameterPrefix = _isMediaId ? "clientMediaId" : "recordId";
		int index = 0;
		for (String param : _targetIds) {
			String mediatIdParamName = idParameterPrefix + index++;
			addContent(builder, mediatIdParamName, param);
		}
		addContent(builder,"companyID", _userInfo.companyId);
		return postRequest(url, builder.build());
	}
}
