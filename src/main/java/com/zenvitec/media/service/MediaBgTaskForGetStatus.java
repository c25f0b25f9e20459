/*
 * Asks the server for the status of a list of media ids and reports the returned list. Callers set
 * the ids and their kind through the setters before the task runs. taskExec needs cabinet user
 * info and attempts a login before the first request, then retries once more after a forbidden
 * failure. Only a JSON reply with statusCode 0 sets _result and _mediaList; every other path
 * cancels the task.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.List;
import java.util.Map;

/**
 * メディア状態取得タスク.
 *
 */
public class MediaBgTaskForGetStatus extends MediaBgTask {
	private IMediaBgTaskForGetStatusCompleteAction _completeAction;
	private List<String> _targetIds;
	private boolean _isMediaId;
	/**
	 * Starts false and becomes true only after a statusCode-0 reply. The callback is invoked
	 * regardless of the base result, so it relies on this flag.
	 */
	private boolean _result;
	private List<Map<String, String>> _mediaList;

	public interface IMediaBgTaskForGetStatusCompleteAction {
		void action(boolean result, List<Map<String, String>> mediaList);
	}

	public void setTargetIds(List<String> targetIds) {
		_targetIds = targetIds;
	}
	public void setIsMediaId(boolean isMediaId) {
		_isMediaId = isMediaId;
	}


	public MediaBgTaskForGetStatus(IMediaAction action, IMediaBgTaskForGetStatusCompleteAction completeAction) {
		super(action);
		_completeAction = completeAction;
		_result = false;
		_displayWaitView = false;
	}

	@Override
	protected void taskExec() {
		if( _displayWaitView ) {
			// NP待受けを表示
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(R.string.PostGallery_Requesting);
			waitView.cancelable(true);
		}

		CsDCUserInfo userInfo = this.getCabinetUserInfo();
		if( userInfo == null ) {
			return;
		}

		MediaGetStatus request = new MediaGetStatus(this);
		request.targetIds = _targetIds;
		request.isMediaId = _isMediaId;
		request.userInfo = userInfo;
		
		// This login is attempted on every run before the first request, whatever it returns; the
		// forbidden retry below is a separate second attempt.
		login(userInfo);

		int count = 1;
		while(true) {
			Map<String, Object> data = null;
			try {
				data = request.responseJsonFromRequest();
			} catch(Exception e) {
				if( count == 1 && request.isForbidden() && login(userInfo) ) {
					--count;
					continue;
				}		
				// キャンセル
				this.cancel();
				CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.Library_Store_Msg_Download_Failed));
				break;
			}

			if( data == null ) {
				// キャンセルの場合
				this.cancel();
				break;
			}

			// ビジネスエラーハンドリング
			int statusCode = CmUtils.toInt(data.get("statusCode"));
			if( statusCode != 0 ) {
				// キャンセル
				this.cancel();
				CmLog.debug("Get media status failed¥n %s", data.get("statusMessage"));
				break;
			}

			CmLog.debug("[MediaBgTaskForGetStatus] response\n%s",data.toString());
			// Entries are cast from the parsed JSON as they are, without checking.
			_mediaList = (List<Map<String, String>>)data.get("mediaList");
			_result = true;
			break;
		}
	}

	@Override
	protected void onCompleted(boolean result, Throwable t) {
		super.onCompleted(result, t);
		// A null callback is allowed, and nothing is reported then.
		if (_completeAction != null) {
			_completeAction.action(_result, _mediaList);
		}
	}

}
