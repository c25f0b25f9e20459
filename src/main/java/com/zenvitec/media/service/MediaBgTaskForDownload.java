package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.io.File;

/**
 * Media download task
 */
public class MediaBgTaskForDownload extends MediaBgTask {
	private String _url;
	private File   _downloadFile;
	private IMediaBgTaskForDownloadCompleteAction _completeAction;
	
	/** 
	 * Download media URL
	 *
	 * @return Download URL
	 */
	public String getUrl() {return _url;}
	/** 
	 * Download media URL setting
	 *
	 * @param url Download URL
	 */
	public void setUrl(String url) {_url = url;}
	
	/** Configuration of download tasks
	 * @param afterAction Processing that will be executed after this object
	 * @param waitView Run wait view
	 * @param completeAction Processing that will be executed when this tasks has been completed.
	 */
	public MediaBgTaskForDownload(
			MediaBgTask.IMediaAction afterAction
			, boolean waitView
			, MediaBgTaskForDownload.IMediaBgTaskForDownloadCompleteAction completeAction) {
		
		super(afterAction);
		_completeAction = completeAction;
		_displayWaitView = waitView; 
	}
    
	/**
	 *  Main
	 *
	 */
    @Override
	protected void taskExec() {
    	
		if (_url == null || _url.length() == 0) {
			cancel();
			return;
		}
		
		if (_displayWaitView) {
			NsCollaboWaitView waitView = getWaitView();
			waitView.setMessage(R.string.Now_Downloading);
			waitView.cancelable(true);
		}
		
		CsDCUserInfo cabinetUserInfo = getCabinetUserInfo();
		if (cabinetUserInfo == null) {
			cancel();
			return;
		}
		
		// リクエスト
		MediaDownload request = new MediaDownload(this);

		request.setUrl(_url);

		// on forbidden, log in once and retry
		boolean tryLogin = true;
		// At most one login is attempted; a second forbidden response falls through with no file.
		while (true) {
			try {
				_downloadFile = request.downloadFileFromRequest();

				if (request.isForbidden()) {
					_downloadFile = null;
					if (tryLogin) {
						tryLogin = false;
						if (login(cabinetUserInfo)) {
							continue;
						}
					}
				}
				// Anything that is not an audio MIME type yields no file, which leads to
				// cancellation below. A null m_mimeType would throw.
				if (!request.m_mimeType.startsWith("audio/")) {
					// 音声ファイル以外は対象外
					_downloadFile = null;
				}
			}
			catch (Exception e) {
				if (tryLogin && request.isForbidden()) {
					tryLogin = false;
					if (login(cabinetUserInfo)) {
						continue;
					}
				}
				String msg = MediaServiceUtil.messageWithException(e, R.string.Library_Store_Msg_Download_Failed);
				CmLog.debug(msg);
				cancel();
				return;
			}
			break;
		}
		if (_downloadFile == null) {
			// Cancelling makes the base report failure, so onCompleted skips the completion
			// action.
			cancel();
		}
	}
	
    /**
     * Completed processing of task
     *
     */
    @Override
	protected void onCompleted(boolean isSuccess, Throwable exception) {
    	super.onCompleted(isSuccess, exception);
    	if (isSuccess) {
    		// The callback runs only on success, so file is non-null and cancelled is false here.
    		_completeAction.action(_downloadFile, isCancelled());
    	}
    }
    
    /* Interface */

	/** Download Completion action
	 */
	public static interface IMediaBgTaskForDownloadCompleteAction {
		/** completion action
		 * @param file Result file
		 * @param cancelled Whether cancelled
		 */
		public void action(File file, boolean cancelled);
	}
}
