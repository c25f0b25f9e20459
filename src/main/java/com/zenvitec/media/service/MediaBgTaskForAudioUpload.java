package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

/**
 * Media uploading task
 */
public class MediaBgTaskForAudioUpload extends MediaBgTask {
	private String _shareFile;
	private String _ticket;
	private String _recordId;
	private String _url;
	private IMediaBgTaskForAudioUploadCompleteAction _completeAction;
	int _statusCode;
	
	
	/*
	 * Share file
	 *
	 * @return file to uploading.
	 */
    public String getShareFile() {return _shareFile;}
	/**
	 * Share file
	 *
	 * @param shareFile file to uploading.
	 */
    public void setShareFile(String shareFile) {_shareFile = shareFile;}
	
	/*
	 * Upload ticket
	 *
	 * @return Upload ticket.
	 */
	public String getTicket() {return _ticket;}
	/**
	 * Upload ticket
	 *
	 * @param ticket upload ticket.
	 */
	public void setTicket(String ticket) {_ticket = ticket;}
	
	/*
	 * Record ID
	 *
	 * @return record ID.
	 */
	public String getRecordId() {return _recordId;}
	/**
	 * setup Record ID
	 *
	 * @param recordId record ID
	 */
	public void setRecordId(String recordId) {_recordId = recordId;}
	
	/**
	 * setup media uploading task
	 *
	 * @param afterAction Processing that will be executed after this object
	 * @param completeAction Processing that will be executed when this task has just completed.
	 */
	public MediaBgTaskForAudioUpload(MediaBgTask.IMediaAction afterAction, IMediaBgTaskForAudioUploadCompleteAction completeAction) {
		super(afterAction);
		_completeAction = completeAction;
		_statusCode = -1;
	}
	
	/**
	 * Main
	 *
	 */
	@Override
	protected void taskExec() {
		if (_shareFile == null || _shareFile.length() == 0) {
			return;
		}
		
		if (_displayWaitView) {
			NsCollaboWaitView waitView = getWaitView();
			waitView.setMessage(R.string.PostGallery_Requesting);
			waitView.cancelable(true);
		}
		MediaUpload request = new MediaUpload(this);
		request.setShareFile(_shareFile);
		request.setTargetId(_recordId);
		request.setIsMediaId(false);

		// サーバーにリクエスト
		String response = null;
		try {
			response = request.responseStringFromRequest();
		}
		catch (Exception e) {
			String msg = MediaServiceUtil.messageWithException(e, R.string.PostGallery_Msg_Failed);
			CmLog.debug(msg);
			return;
		}
		
		if (response == null) {
			return;
		}
		
		// 受信データチェック
		CmLog.debug("[MMJMediaBgTaskForAudioUpload] response\n%s", response);
		String[] lines = response.split("\r\n|\r|\n");
		// The status is taken from the last line when the line before it is "finish"; otherwise
		// _statusCode stays -1.
		if (lines.length >= 2 && "finish".equals(lines[lines.length - 2])) {
			String status = lines[lines.length - 1];
			// The status line must contain a comma, or substring throws and the task reports
			// failure.
			_statusCode = Integer.parseInt(status.substring(0, status.indexOf(',')));
			if (_statusCode != 0) {
				CmLog.debug(String.format("%s\n(%s)", CmUtils.loadString(R.string.PostGallery_Msg_Failed), response));
			}
		}
	}
	
	/**
	 * Upload completion
	 *
	 */
	@Override
	protected void onCompleted(boolean isSuccess, Throwable exception) {
		super.onCompleted(isSuccess, exception);
		if (isSuccess) {
			// The callback runs only on success; a missing file or a failed request still returns
			// normally, so the action may receive -1.
			_completeAction.action(_statusCode, _ticket);
		}
	}
	
    /* Interface */

	/** Upload completion action
	 */
	public static interface IMediaBgTaskForAudioUploadCompleteAction {
		/** 
		 * completion action
		 * @param statusCode Status code
		 * @param ticket ticket
		 */
		public void action(int statusCode, String ticket);
	}
}
