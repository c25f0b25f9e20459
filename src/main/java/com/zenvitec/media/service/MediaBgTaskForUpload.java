/*
 * Uploads a shared file in two requests: a tentative registration, then the file itself. Callers
 * set the file, metadata, target id, id kind and ticket, then run the task. taskExec needs cabinet
 * user info and sends MediaTentativeRegist, stopping with a cancel unless its status is 0. It then
 * sends MediaUpload, whose final status replaces _statusCode when the second-to-last reply line is
 * "finish". Any exception or missing reply cancels the task. onCompleted always hands _statusCode
 * and the caller's ticket to the callback, so the code is the callback's outcome signal.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Date;

public class MediaBgTaskForUpload extends MediaBgTask {
	IMediaBgTaskForUploadCompleteAction _completeAction;
	public interface IMediaBgTaskForUploadCompleteAction {
		void action(int statusCode, String ticket);
	}

	private String _shareFile;
	public String getShareFile() {
		return _shareFile;
	}
	public void setShareFile(String shareFile) {
		_shareFile = shareFile;
	}

	private String _title;
	public String getTitle() {
		return _title;
	}
	public void setTitle(String title) {
		_title = title;
	}

	private String _roomId;
	public String getRoomId() {
		return _roomId;
	}
	public void setRoomId(String roomId) {
		_roomId = roomId;
	}

	private String _driveId;
	public String getDriveId() {
		return _driveId;
	}
	public void setDriveId(String driveId) {
		_driveId = driveId;
	}

	private String _nickname;
	public String getNickname() {
		return _nickname;
	}
	public void setNickname(String nickname) {
		_nickname = nickname;
	}

	private Date _date;
	public Date getDate() {
		return _date;
	}
	public void setDate(Date date) {
		_date = date;
	}

	private String _ticket;
	public String getTicket() {
		return _ticket;
	}
	public void setTicket(String ticket) {
		_ticket = ticket;
	}

	/**
	 * Passed to both the registration request and the upload request.
	 */
	private String _targetId;
	public String getTargetId() {
		return _targetId;
	}
	public void setTargetId(String recordId) {
		_targetId = recordId;
	}

	private boolean _isMediaId;
	public boolean getIsMediaId() {
		return _isMediaId;
	}
	public void setIsMediaId(boolean isMediaId) {
		_isMediaId = isMediaId;
	}

	/*
	 * アップロードしたファイルの URL
	 */
	String _url;
	/**
	 * Stays -1 until the registration reply is parsed. It keeps that reply's status if the upload
	 * reply has no "finish" marker.
	 */
	int _statusCode;

	public MediaBgTaskForUpload(IMediaAction action, IMediaBgTaskForUploadCompleteAction completeAction) {
		super(action);
		_completeAction = completeAction;
		_statusCode = -1;
		_displayWaitView = false;
	}

	@Override
	protected void taskExec() {
		// An empty path returns before any request and leaves the status at -1.
		String shareFile = _shareFile;
		if( shareFile == null || shareFile.length() == 0 ) {
			return;
		}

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

		MediaTentativeRegist request = new MediaTentativeRegist(this);
		request.setShareFile(_shareFile);
		request.setTitle(_title);
		request.setRoomId(_roomId);
		request.setDriveId(_driveId);
		request.setNickname(_nickname);
		request.setDate(_date);
		request.setTargetId(_targetId);
		request.setIsMediaId(_isMediaId);
		request.setUserInfo(userInfo);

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

		CmLog.debug("[MMJMediaBgTaskForUploadMedia] response\n%s",data);

		// 1行目statusCode
		int index = data.indexOf(',');
		// The status is the text before the first comma; for example, "0,OK" gives 0 and lets the
		// upload go ahead.
		_statusCode = Integer.parseInt(data.substring(0, index));

		if( _statusCode != 0 ) {
			this.cancel();
			CmLog.debug(String.format("%s\n(%s)",CmUtils.loadString(R.string.PostGallery_Msg_Failed), data));
			return;
		}

		// アップロード本体
		MediaUpload request2 = new MediaUpload(this);
		// Only the file, target, id kind and user info are sent here; the title and other metadata
		// went with the registration.
		request2.setShareFile(_shareFile);
		request2.setTargetId(_targetId);
		request2.setIsMediaId(_isMediaId);
		request2.setUserInfo(userInfo);


		String data2 = null;
		try {
			data2 = request2.responseStringFromRequest();
		} catch(Exception e) {
			this.cancel();
			CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
			return;
		}

		if( data2 == null ) {
			// キャンセルの場合
			this.cancel();
			return;
		}

		CmLog.debug("[MMJMediaBgTaskForUploadMedia] response\n%s",data2);
		String[] lines = data2.split("\r\n|\r|\n");
		// For example, "...\nfinish\n0,done" takes 0 from the last line. Without "finish", the
		// registration status stays.
		if (lines.length >= 2 && "finish".equals(lines[lines.length-2])) {
			data = lines[lines.length - 1];
			_statusCode = Integer.parseInt(data.substring(0, data.indexOf(',')));
			if (_statusCode != 0) {
				CmLog.debug(String.format("%s\n(%s)",CmUtils.loadString(R.string.PostGallery_Msg_Failed), data2));
			}
		}
	}

	@Override
	protected void onCompleted(boolean result, Throwable t) {
		super.onCompleted(result, t);
		// Called even when the task was cancelled.
		_completeAction.action(_statusCode, _ticket);
	}
}
