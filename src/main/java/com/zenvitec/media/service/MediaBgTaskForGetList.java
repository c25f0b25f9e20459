/*
 * Fetches the media list in the background and hands it to a completion callback. taskExec shows a
 * cancelable wait view, requires cabinet user info, then sends a MediaGetList request, retrying
 * once after a new login when the first attempt fails as forbidden. The parsed "mediaList" is
 * stored in _mediaList. onCompleted passes it to the callback only when the base class reports
 * success.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * メディア一覧取得タスク.
 *
 */
public class MediaBgTaskForGetList extends MediaBgTask {
	/**
	 * Receives _mediaList; it is invoked only when onCompleted gets a successful result.
	 */
	private IMediaBgTaskForGetListCompleteAction _completeAction;
	private List<Object> _mediaList;
	
	public interface IMediaBgTaskForGetListCompleteAction {
		void action(List<Object> mediaList);
	}
	
	public MediaBgTaskForGetList(IMediaAction action, IMediaBgTaskForGetListCompleteAction completeAction) {
		super(action);
		_completeAction = completeAction;
		_displayWaitView = true;		
	}
	
	@Override
	protected void taskExec() {
		if( _displayWaitView ) {
			// NP待受けを表示
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(R.string.Now_Downloading);
			waitView.cancelable(true);
		}
		
		CsDCUserInfo userInfo = this.getCabinetUserInfo();
		if( userInfo == null ) {
			return;
		}
		
		MediaGetList request = new MediaGetList(this); 

		// count starts at 1 to allow one login retry. A first forbidden failure followed by a
		// successful login drops it to 0 and loops, so a second failure falls through to logging
		// and break.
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
				CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.Library_Store_Msg_Download_Failed));
				// A not-found status leaves an empty list in _mediaList instead of null.
				if (HttpURLConnection.HTTP_NOT_FOUND == request.m_statusCode) {
					// 404は空のリストとして扱う。
					_mediaList = new ArrayList<Object>();
				}
				break;
			}

			if( data == null ) {
				// キャンセルの場合
				this.cancel();
				break;
			}

			// ビジネスエラーハンドリング
			int statusCode = CmUtils.toInt(data.get("statusCode"));
			// Any nonzero business statusCode in the JSON cancels the task and leaves _mediaList
			// unset.
			if( statusCode != 0 ) {
				this.cancel();
				CmLog.debug("%s\n%s", CmUtils.loadString(R.string.Library_Store_Msg_Download_Failed), data.get("statusMessage"));
				break;
			}			
			
			_mediaList = (List<Object>)data.get("mediaList");
			break;
		}		
	}
	
	@Override
	protected void onCompleted(boolean result, Throwable t) {
		super.onCompleted(result, t);		
		if( result ) {
			_completeAction.action(_mediaList);
		}
	}

}
