/*
 * Downloads one media file in the background. It tries first by target id through
 * MediaGetMediaFile and, if that gives no usable file, by URL through MediaDownload. Callers set
 * url, targetId and isMediaId before the task runs. Both paths discard a result that comes back
 * forbidden or whose MIME type does not start with "audio/". onCompleted always reports
 * _downloadFile, possibly null, together with the cancel state.
 */
package com.zenvitec.media.service;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.ui.NsCollaboWaitView;

import java.io.File;

/**
 * メディアファイル取得タスク.
 *
 */
public class MediaBgTaskForGetMediaFile extends MediaBgTask {
	private IMediaBgTaskForGetMediaFileCompleteAction _completeAction;
	private File _downloadFile;
	
	public interface IMediaBgTaskForGetMediaFileCompleteAction {
		void action(final File downloadFile,boolean isCancel);
	}
	
	public MediaBgTaskForGetMediaFile(IMediaAction action, IMediaBgTaskForGetMediaFileCompleteAction completeAction) {
		super(action);
		_completeAction = completeAction;
		_displayWaitView = false;
	}
	
	/**
	 * Fallback address, used only when the id-based download leaves _downloadFile null.
	 */
	public String url;
	public String targetId;
	public boolean isMediaId;
	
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
		
		MediaGetMediaFile request = new MediaGetMediaFile(this);
		request.targetId = targetId;
		request.isMediaId = isMediaId;
		
		int count = 1;
		while(true) {						
			try {
				_downloadFile = request.downloadFileFromRequest();
				// ビジネスエラーハンドリングもこなす
				if (request.isForbidden() == true) {
					// 認証エラーの場合リトライさせる
					_downloadFile = null;
					// count is decremented before login, so at most one retry happens even when
					// login fails. A failed login falls through to the MIME check with the file
					// already cleared.
					if (count == 1) {
						--count;
						if (login(userInfo)) {
							continue;
						}
					}
				}
				// audio以外のファイルは無効とし、URLからリトライさせる。
				String mimeType = request.m_mimeType;
				// For example, "audio/mpeg" keeps the file, while "text/html" clears it so the URL
				// fallback below runs.
				if (mimeType.startsWith("audio/") == false) {
					_downloadFile = null;
				}
			} catch(Exception e) {
				// The same single retry applies to exceptions. Any other exception is swallowed so
				// the URL path still gets a chance.
				if( count == 1 && request.isForbidden() && login(userInfo) ) {
					--count;
					continue;
				}		
				// URL固定でダウンロードをリトライ
			}
			break;
		}

		if (_downloadFile == null) {
			// URLを利用してさらにリトライ
			MediaDownload download = new MediaDownload(this);
			download.setUrl(url);
			
			// The loop body always ends in break, so the URL download is tried once, with no login
			// retry.
			while(true) {
				try {
					_downloadFile = download.downloadFileFromRequest();

					if (download.isForbidden() == true) {
						// 認証エラーの場合は無効
						_downloadFile = null;
					}
					String mimeType = download.m_mimeType;
					if (mimeType.startsWith("audio/") == false) {
						_downloadFile = null;
					}
				} catch(Exception e) {
					CmLog.debug(MediaServiceUtil.messageWithException(e, R.string.Library_Store_Msg_Download_Failed));		
					break;
				}
				break;
			}
		}
	}
	
	@Override
	protected void onCompleted(boolean result, Throwable t) {
		super.onCompleted(result, t);		
		// Called whether or not the task succeeded, so the callback must handle a null file.
		_completeAction.action(_downloadFile,this.isCancelled());
	}
}
