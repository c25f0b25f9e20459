package com.zenvitec.media;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForDelete;
import com.zenvitec.media.service.MediaBgTaskForGetList;
import com.zenvitec.media.service.MediaBgTaskForGetMediaFile;
import com.zenvitec.media.ui.MediaUploadedListDialog;
import com.zenvitec.media.voice.VcUtil;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.ns.ui.NsCollaboProgressView;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.dialog.UiDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers for media upload, download, listing and deletion; the user type value 4 gates the
 * server features below.
 */
public class MediaUtil {
	/**
	 * Register the upload-required media files that exist.
	 *
	 * @param uploadRequiredMedias media file list
	 * @param noteId note ID
	 * @param noteTitle note title 
	 */
	static public void registUploadRequiredMedias(Map<String, Object> uploadRequiredMedias, String noteId
			, String noteTitle) {
		MediaUploadManager2 mmgr = MediaUploadManager2.SharedInstance();
		
		// Entries whose page file is missing on disk are skipped, so an empty or stale map
		// registers nothing.
		for ( String mediaFileName : uploadRequiredMedias.keySet() ) {
			String pagePath = (String)uploadRequiredMedias.get(mediaFileName);

			File pageFile = new File(pagePath);
			if ( ! pageFile.exists() ) {
				continue;
			}
			
			mmgr.registFile(
								pagePath
								, mediaFileName
								, null
								, null
								, noteTitle
								, noteId 
								, false 
								, null
								, false 
							);
		}
	}

	/**
	 * Download sound file synchronously.
	 *
	 * <p>
	 * this function will be blocked until download is finished.
	 * </p>
	 *
	 * @param url URL to download sound file.
	 * @param targetId target ID(recordId or mediaId).
	 * @param isMediaId whether targetId is mediaId or not.
	 * @param cacheFilename cache file name.
	 *
	 * @return true : succeeded, false : failed or cancelled.
	 */
	static public boolean downloadSoundFileSync(String url, String targetId, boolean isMediaId
			, final String cacheFilename) {
		// Written only on the UI thread before the event is set, and read after waitOne returns;
		// an empty list means failure or cancellation.
		final List<Boolean> result = new ArrayList<>();

		// Wait ScreenをInvoke
		CmTaskManager.getInstance().invokeWaitScreenNow();
		// The event is reset before the download starts so waitOne cannot return before the
		// completion callback runs.
		final ResetableEvent re = new ResetableEvent(false, true);
		re.reset();
		downloadSoundFile(url, targetId, isMediaId, cacheFilename, new VcRecordingsManager.IVcDownloadCompletionAction() {

			@Override
			public void onCompletion(final File cacheFile, boolean modifiedModel, boolean cancelled) {
				// The wait screen is revoked on the UI thread, and the event is set in finally so
				// the caller is released even if that throws.
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

					@Override
					public void run() {
						try {
							// Wait Screenを解除
							CmTaskManager.getInstance().revokeWaitScreenNow();

							// 成功した場合は、true
							if (cacheFile != null) { result.add(true); }
						} finally {
							re.set();
						}
					}
				});
			}
		});
		try {
			// If interrupted, the method returns with whatever result is present, which may be
			// false while the download is still running.
			re.waitOne();
		} catch (InterruptedException e) {
			CmLog.debug(e.toString());
		}

		// 成功した場合は、true
		return result.size() != 0;
	}

	/**
	 * Create to download sound file.
	 *
	 * @param url URL to download sound file.
	 * @param targetId target ID(recordId or mediaId).
	 * @param isMediaId whether targetId is mediaId or not.
	 * @param cacheFilename name of sound file(after downloading).
	 * @param downloadCompletionAction Interface of downloading completion.
	 *
	 */
	static public void downloadSoundFile(String url, String targetId, 
			boolean isMediaId, final String cacheFilename, 
			final VcRecordingsManager.IVcDownloadCompletionAction downloadCompletionAction) {

		// ダウンロードの完了後処理
		MediaBgTaskForGetMediaFile.IMediaBgTaskForGetMediaFileCompleteAction action 
			= new MediaBgTaskForGetMediaFile.IMediaBgTaskForGetMediaFileCompleteAction() {

			@Override
			public void action(File downloadFile, boolean cancelled) {
				// ダウンロードが失敗した場合
				if (downloadFile == null) {
					downloadCompletionAction.onCompletion(null, false, cancelled);
					return;
				}
				
			    // Get Cache directory
				File cacheDir = VcUtil.getCacheDir();
				// Without a cache directory the download is reported as failed, and the downloaded
				// file is left where it is.
				if (cacheDir == null) {
					downloadCompletionAction.onCompletion(null, false, cancelled);
					return;
				}

			    // Move the downloaded file to the cache file
				File cacheFile = null;
				try {
					// Any existing cache file of the same name is deleted first so the rename can
					// take its place; the rename result is not checked, and the existence check
					// below decides success.
					cacheFile = new File(cacheDir, cacheFilename);
	
					cacheFile.delete();
					downloadFile.renameTo(cacheFile);
				} catch (Exception e) {
					CmLog.debug("failed to copy recording file. message:" + e.toString());
					// This path returns without invoking the completion action, so a caller
					// blocked in downloadSoundFileSync would keep waiting.
					return;
				}
		
				// Check the file exists
				if (!cacheFile.exists()) {
					downloadCompletionAction.onCompletion(null, false, cancelled);
					return;
				}

				// ダウンロードに成功した場合
				downloadCompletionAction.onCompletion(cacheFile, false, cancelled);
			}
		};

		// Set and invoke
		MediaBgTaskForGetMediaFile task = new MediaBgTaskForGetMediaFile(MediaBgTask.IMediaAction.NOP, action);
		task.targetId = targetId;
		task.isMediaId = isMediaId;
	    task.url = url;
		// The task runs through MediaBgTask.doInBackground, so the completion action may run on a
		// background thread.
		task.doInBackground();
	}
    
	/**
	 * Make recorder name.
	 *
	 * @return recorder name of make. 
	 */
	static public String makeRecorderName() {
		CsDCUserInfoSettings info = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		String nickname = info.getUserInfo().nickname;
		// Falls back to the device nickname when the user nickname is null or empty; the result is
		// never null but may be empty.
		if (nickname == null || nickname.length() == 0) {
			nickname = NsCollaboDeviceInfo.getInstance().getNickName();
			if (nickname == null) { nickname = ""; }
		}
		
		return nickname;
	}
	
	/**
	 * 
	 *
	 * @param fileTitle file
	 * @param pageTitle page
	 * @return みんなのメディアライブラリの「ノート」欄に表示するタイトル
	 */
	static public String titleOnMediaServer(String fileTitle, String pageTitle) {
		// みんなのメディアライブラリには、「ファイル」「ページ」の値をタブで区切って１つのタイトル情報としてアップロードする
		String title = String.format("%s\t%s", fileTitle.replace('\t', ' '), pageTitle.replace('\t', ' '));
		// Tabs inside either part are replaced by spaces, so the single tab separator stays
		// unambiguous, e.g. "a\tb", "p" gives "a b\tp".
		return title;
	}
	
	/**
	 * Clear old cache files.
	 *
	 * @param cacheDir directory of cache. 
	 */
	static public void clearOldCacheFiles(File cacheDir) {
		// Nothing is cleared while offline or unless the user is type 4 with a user ID; the loop
		// computes a cutoff 90 days back but deletes no file.
		if ( !LbInAppPurchaseUtils.isNetworkAvailable() ) { return; }
			// オフラインなら削除しない

		// ユーザー種別がプレミアムユーザーのみ
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		if ( userInfo.userType != 4 || userInfo.userId == null ) { return; }

		// 期限を算出（３ヶ月前）
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -90);

		// すべてのファイルについて
		File[] files = cacheDir.listFiles();
		// listFiles returns null for a missing or unreadable directory, which would throw here.
		for (int i = 0; i < files.length; i++) {
			if ( files[i].isDirectory() ) {
				continue;
			}
		}
	}

	/**
	 * whether media jobs are running.
	 *
	 * @return true if busy
	 */
	static public boolean busyOperationQueue() {
		return MediaBgTask.isBusy();
	}

	/**
	 * wait operation.
	 */
	static public void waitOperationQueue() {
		MediaBgTask.waitJobs();
	}

	/**
	 * format date from string.
	 *
	 * @param date date to format.
	 *
	 * @return date string of formated. 
	 */
	static public String formattedDateStringFromDate(Date date) {
	    return TimeUtils.getDateTimeText(date);
	}
	
	/**
	 * format time from string.
	 *
	 * @param t time to format.
	 *
	 * @return time string of formated. 
	 */
	static public String formattedTimeStringFromTime(double t) {
		// total is whole minutes; e.g. t = 3725.9 gives total 62, h 1, m 2, s 5, so "01:02:05".
		// Fractional seconds are truncated.
		int total = (int)(t / 60);
		int h = total / 60;
		int m = total % 60;
		int s = (int)(t - total * 60);
		return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
	}

	/**
	 * make ticket
	 *
	 * @return made ticket
	 */
	static public String makeTicket() {
        String uuid = UUID.randomUUID().toString();
		// Locale.US keeps upper-casing independent of the device locale.
		return uuid.toUpperCase(Locale.US);
	}

	/**
	 * make base URL for edit.
	 *
	 * @param path path
	 * @return base URL made for edit.
	 */
	static public String baseURLForEditIt(String path) {
		// One leading slash is dropped so the base URL and path do not meet with a double slash.
		if (path.startsWith("/")) { path = path.substring(1); }
		return ModelInfo.BuildOptions.DIGITAL_CABINET_URL_BASE() + path;
	}

	/**
	 * create cache file name.
	 *
	 * @param ticket ticket 
	 * @param extension extension 
	 *
	 * @return  created cache file name
	 */
	static public String createCacheFileName(String ticket, String extension) {
		// The extension is appended as is, so it must include its own dot.
		return ticket + extension;
	}

	/**
	 * MIME type from file extension.
	 *
	 * @param extension extension 
	 *
	 * @return MIME type.
	 */
	static public String mimeTypeFromFileExtension(String extension) {
		return CmUtils.getMimeTypeByExtension(extension);
	}
	
	/**
	 * show message
	 *
	 * @param msg message to show
	 */
	static public void showMessage(final String msg) {
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

			@Override
			public void run() {
				NsCollaboProgressView.toast(msg);
			}
		});
	}

	/**
	 * open media list dialog.
	 *
	 * @param fromDocument whether media list is opened from document.
	 */
	static public void openMediaListDialog(final boolean fromDocument) {
		MediaUtil.openMediaListDialog(fromDocument, null);
	}
	/**
	 * open media list dialog.
	 *
	 * @param fromDocument whether media list is opened from document.
	 * @param closedListener closed action	 
	 */
	static public void openMediaListDialog(
			final boolean fromDocument,
			final UiDialog.OnClosedListener closedListener) {

		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		// Only type 4 users may open the list; others get the registration message.
		if ( userInfo == null || userInfo.userType != 4 ) {
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_MSG_NOT_REGIST_CABINETUSER_FOR_CREATESHARENOTE);
			return;
		}

		if ( !LbInAppPurchaseUtils.isNetworkAvailable() ) {
			// オフライン状態の場合、報知メッセージを表示する
			NtAnytimeNotifyButton.showOfflineMsg(CmUtils.getApplicationContext(), R.string.Voice_UploadedFiles_Title);
			return;
		}
			
		MediaBgTaskForGetList.IMediaBgTaskForGetListCompleteAction action = new MediaBgTaskForGetList.IMediaBgTaskForGetListCompleteAction() {
			
			@Override
			public void action(final List<Object> arrayMedias) {
				// A null list means the fetch failed; an empty list still opens the dialog.
				if ( arrayMedias == null ) {
					MediaResultCheck.showError(CmUtils.loadString(R.string.Voice_Msg_Error_FailedToGetMediaFiles_Message));
				} else {
					// 画面表示
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {

						@Override
						public void run() {
						    // Assumes a current activity exists when the UI runnable runs.
						    FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
							MediaUploadedListDialog dialog = new MediaUploadedListDialog();
							dialog.init(arrayMedias, fromDocument);
							dialog.setOnClosedListener(closedListener);
						    dialog.show(activity.getSupportFragmentManager(), "MediaUploadedList");
						}
					});
				}
			}
		};
		// Main
		MediaBgTaskForGetList task = new MediaBgTaskForGetList(MediaBgTask.IMediaAction.NOP, action);
		task.doInBackground();
	}
	
	/**
	 * Returns the first non-empty credential in priority order: loginedQwd, loginedPassword, qwd,
	 * then password only when autologin is set. Must stay in step with getPasswordParamName.
	 */
	static public String getLoginPassword(CsDCUserInfo userInfo) {
		if ( userInfo == null ) {
			return null;
		} else if ( userInfo.loginedQwd != null && userInfo.loginedQwd.length() > 0 ) {
			return userInfo.loginedQwd;
		} else if ( userInfo.loginedPassword != null && userInfo.loginedPassword.length() > 0 ) {
			return userInfo.loginedPassword;
		} else if ( userInfo.qwd != null && userInfo.qwd.length() > 0 ) {
			return userInfo.qwd;
		} else if ( userInfo.autologin ) {
			return userInfo.password;
		}
        return null;
	}
	
	/**
	 * Returns the parameter name matching the value getLoginPassword picks, following the same
	 * branch order.
	 */
	static public String getPasswordParamName(CsDCUserInfo userInfo) {
		if ( userInfo == null ) {
			return null;
		} else if ( userInfo.loginedQwd != null && userInfo.loginedQwd.length() > 0 ) {
			return "qwd";
		} else if ( userInfo.loginedPassword != null && userInfo.loginedPassword.length() > 0 ) {
			return "password";
		} else if ( userInfo.qwd != null && userInfo.qwd.length() > 0 ) {
			return "qwd";
		} else if ( userInfo.autologin ) {
			return "password";
		}
	    return null;
	}

	/**
	 * process to inhibit media server uploaded files 
	 *
	 * @return true  = is not need MediaServer uploaded files
	 */
	static public boolean processInhibitMediaServerUploadedFiles() {

		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		// Assumes getUserInfo is non-null here, unlike openMediaListDialog.
		if ( userInfo.userType != 4 ) { return true; }	// is not need MediaServer uploaded files
		return false;
	}

	/**
	 *  result check when remove media.
	 */
	static public class MediaResultCheck {
		static public void showError(final String msg) {
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					CmUtils.confirmDialog(UiCurrentActivityManager.getInstance().getCurrentActivity(), msg, null, null);
				}
			});
		}
		/**
		 * Subclasses may override onError; by default the error is shown in a confirm dialog on
		 * the UI thread.
		 */
		protected void onError(String error) { MediaResultCheck.showError(error); }
		public void result(boolean succeeded, String error) {
			if (!succeeded) { this.onError(error); }
		}
	}

	/**
	 * delete media file.
	 *
	 * @param targetIds target IDs to delete.
	 * @param isMediaId whether target IDs is mediaIDs.
	 * @param displayWaitView whether item to display wait view. 
	 * @param completionAction completion action. 
	 */
	static public void removeMedia(List<String> targetIds, boolean isMediaId, boolean displayWaitView, MediaBgTaskForDelete.IMediaBgTaskForDeleteCompleteAction completionAction) {
		MediaBgTaskForDelete task = new MediaBgTaskForDelete(MediaBgTask.IMediaAction.NOP, completionAction);
		task.setTargetIds(targetIds);
		task.setIsMediaId(isMediaId);
		task.setDisplayWaitView(displayWaitView);
		task.doInBackground();
	}
	
	/**
	 * User metadata is to the server(cloud) or the not (On-Premise)
	 * @return true : metadata is to onpremise server. false : metadata is to cloud server
	 */
	public static boolean isOnPremise() {

		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userInfo = settings.getUserInfo();
		return userInfo.isOnPremise;
	}
}
