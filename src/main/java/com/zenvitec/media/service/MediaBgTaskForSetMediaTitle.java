/*
 * Sends a batch of media title changes and reports which targets the server acknowledged. Callers
 * fill _titles through setTitle, set the id kind and user info, then run the task. taskExec posts
 * one MediaSetMediaTitle request and parses its line-based text reply. Each line before a "finish"
 * line names a completed target, and the line after "finish" carries the overall status code. That
 * code and the collected ids go to the callback.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * メディアタイトル設定タスク.
 *
 */
public class MediaBgTaskForSetMediaTitle extends MediaBgTask {
	private IMediaBgTaskForSetMediaTitleCompleteAction _completeAction;
	private Map<String,String> _titles;
	/**
	 * Stays -1 unless a line follows "finish", so a reply without that marker is logged as failed.
	 */
	private int _statusCode;
	/**
	 * Supplied through setUserInfo; this task does not read cabinet user info itself.
	 */
	private CsDCUserInfo _userInfo = null;
	private boolean _isMediaId;
	private List<String> _completedRecordIds;
	public int getCount() {
		return _titles.size();
	}
	public void setIsMediaId(boolean isMediaId) {
		_isMediaId = isMediaId;
	}

	public void setUserInfo(CsDCUserInfo userInfo) {
		_userInfo = userInfo;
	}

	/**
	 * A null or empty title or id is ignored, and a repeated targetId replaces the earlier title.
	 */
	public void setTitle(String targetId, String title) {
		if( title == null || title.length() == 0 ) {
			return;
		}
		if( targetId == null || targetId.length() == 0 ) {
			return;
		}

		_titles.put(targetId,title);
	}

	public MediaBgTaskForSetMediaTitle(IMediaAction action, IMediaBgTaskForSetMediaTitleCompleteAction completeAction) {
		super(action);
		_completeAction = completeAction;
		_titles = new HashMap<String,String>();
		_completedRecordIds = new ArrayList<String>();
		_statusCode = -1;
	}


	@Override
	protected void taskExec() {
		if( _displayWaitView ) {
			// NP待受けを表示
			NsCollaboWaitView waitView = this.getWaitView();
			waitView.setMessage(R.string.PostGallery_Requesting);
			waitView.cancelable(true);
		}

		MediaSetMediaTitle request = new MediaSetMediaTitle(this);
		request.setTitles(_titles);
		request.setIsMediaId(_isMediaId);
		request.setUserInfo(_userInfo);

		String data = null;
		try {
			data = request.responseStringFromRequest();
		} catch(Exception e) {
			this.cancel();
			CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
			return;
		}



		if( data == null ) {
			// キャンセルの場合
			this.cancel();
			return;
		}

		CmLog.debug("[MMJMediaBgTaskForSetMediaTitleMedia] response\n%s",data);

		// CRLF/CR/LFのいずれでも行に分割
		String[] lines = data.split("\r\n|\r|\n");
		boolean finish=false;
		// For example, "a1,OK\nb2,OK\nfinish\n0,done" collects a1 and b2 and sets _statusCode to
		// 0.
		for( String line : lines ) {
			if (finish) {
				// Only the text before the first comma is parsed as the status.
				_statusCode = Integer.parseInt(line.substring(0, line.indexOf(',')));
				break;
			}
			if (line.startsWith("finish")) {
				finish=true;
				continue;
			}

			int index = line.indexOf(',');
			String targetId = line.substring(0,index);
			_completedRecordIds.add(targetId);
		}

		if( _statusCode != 0 ) {
			CmLog.debug("Set media title failed\n(%s)", data);
		}
	}

	@Override
	protected void onCompleted(boolean result, Throwable t) {
	    super.onCompleted(result, t);

	    if (_completeAction != null) {
	        // Also invoked after a cancel; the id list may then be empty and the status still -1.
	        _completeAction.action(_statusCode, _completedRecordIds);
	    }
    }

	public interface IMediaBgTaskForSetMediaTitleCompleteAction {
		void action(int statusCode, List<String> targetIds);
	}
}
