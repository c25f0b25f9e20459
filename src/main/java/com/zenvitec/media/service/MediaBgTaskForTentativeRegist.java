/*
 * Tentatively registers a shared file with the server and returns the record id and URL the server
 * gives back. Callers set the file path and metadata through the setters, then run the task.
 * taskExec does nothing when no file is set; otherwise it sends one MediaTentativeRegist request
 * and reads the reply as three lines: status code, record id, URL. Failures are logged and leave
 * _statusCode at -1 without cancelling. onCompleted forwards the parsed values, with the caller's
 * ticket and file, only when the base class reports success.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.util.Date;

/**
 * メディア仮登録タスク.
 *
 */
public class MediaBgTaskForTentativeRegist extends MediaBgTask {
	private IMediaBgTaskForTentativeRegistCompleteAction _completeAction;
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

	/**
	 * Never sent to the server. It is only echoed back to the callback next to the reply values.
	 */
	private String _ticket;
	public String getTicket() {
		return _ticket;
	}
	public void setTicket(String ticket) {
		_ticket = ticket;
	}

	/*
	 * アップロードしたファイルの recordId
	 */
	private String _recordId;

	/*
	 * アップロードしたファイルの URL
	 */
	private String _url;

	/**
	 * Stays -1 until a reply starting with "0" is parsed.
	 */
	int _statusCode;

	public MediaBgTaskForTentativeRegist(IMediaAction action, IMediaBgTaskForTentativeRegistCompleteAction completeAction) {
		super(action);
		_completeAction = completeAction;
		_statusCode = -1;
	}


	public interface IMediaBgTaskForTentativeRegistCompleteAction {
		void action(int statusCode, String ticket, String shareFile,String recordId, String url);
	}

	@Override
	protected void taskExec() {
		// An empty path returns before the wait view appears or any request is made.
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

		MediaTentativeRegist request = new MediaTentativeRegist(this);
		request.setShareFile(_shareFile);
		request.setTitle(_title);
		request.setRoomId(_roomId);
		request.setDriveId(_driveId);
		request.setNickname(_nickname);
		request.setDate(_date);

		String data = null;
		try {
			data = request.responseStringFromRequest();
		} catch(Exception e) {
			CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed));
			return;
		}



		if( data == null ) {
			// キャンセルの場合
			return;
		}

		CmLog.debug("[MMJMediaBgTaskForTentativeRegistMedia] response\n%s",data);

		// 1行目statusCode
		// 2行目 recordId
		// 3行目 url

		if (!data.startsWith("0")) {
			// A reply not beginning with "0" is treated as a failure and is not parsed.
			CmLog.debug(String.format("%s\n(%s)",CmUtils.loadString(R.string.PostGallery_Msg_Failed), data));
			return;
		}

		// The status is the text before the first comma. For example, "0,OK\nR1\nU1" gives 0, and
		// R1 and U1 are read below.
		int index = data.indexOf(',');
		_statusCode = Integer.parseInt(data.substring(0, index));

		// CRLF/CR/LFのいずれでも行に分割
		String[] lines = data.split("\r\n|\r|\n");
		// A missing line leaves the record id or URL null instead of throwing.
		_recordId = ((lines != null && lines.length >= 2) ? lines[1] : null);
		_url = ((lines != null && lines.length >= 3) ? lines[2] : null);
	}

	@Override
	protected void onCompleted(boolean result, Throwable t) {
		super.onCompleted(result, t);

		if( result ) {
			// The ticket and share file come from the setters, not from the reply.
			_completeAction.action(_statusCode, _ticket, _shareFile,_recordId, _url);
		}
	}
}
