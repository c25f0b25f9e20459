/*
 * Keeps a saved queue of sound-file uploads and media-title uploads, keyed by ticket, and pushes
 * them to the cloud service when the task manager reports idle or when the connection comes back.
 * Each file goes through two stages: a tentative registration that returns a record id and URL,
 * then the audio upload. The per-ticket map records these results, plus "uploaded" and
 * "notification completed" flags, and is written to user defaults after each change. Once both
 * flags are true, the entry is removed and the editor's recordings controller or page units are
 * told. Any failure starts a five-second back-off timer, and new sync runs are refused until it
 * expires.
 */
package com.zenvitec.media;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ManualResetEvent;
import com.zenvitec.cm.ResetableEvent;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForAudioUpload;
import com.zenvitec.media.service.MediaBgTaskForSetMediaTitle;
import com.zenvitec.media.service.MediaBgTaskForTentativeRegist;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class MediaUploadManager implements CmTaskManager.IOnIdleProcess {

	/**
	 * Keys of each per-ticket upload-data map; because the maps are written to user defaults,
	 * these strings are also the stored field names.
	 */
	final static public String UPLOAD_DATA_DOCUMENT_TITLE					= "documentTitle";
	final static public String UPLOAD_DATA_SOUND_FILE_PATH					= "soundFilePath";
	final static public String UPLOAD_DATA_TICKET							= "ticket";
	final static public String UPLOAD_DATA_MEDIA_TITLE						= "mediaTitle";
	final static public String UPLOAD_DATA_DRIVE_ID							= "driveId";
	final static public String UPLOAD_DATA_ROOM_ID							= "roomId";
	final static public String UPLOAD_DATA_DOC_ID							= "docId";
	final static public String UPLOAD_DATA_IS_SHARE_NOTE_OWNER				= "isShareNoteOwner";
	final static public String UPLOAD_DATA_IS_COLLABO						= "isCollabo";
	final static public String UPLOAD_DATA_RECORD_ID						= "recordId";
	final static public String UPLOAD_DATA_URL								= "url";
	final static public String UPLOAD_DATA_UPLOADED							= "uploaded";
	final static public String UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED	= "recordIdNotificationCompleted";
	
	public final static int SyncMediaUploadResult_Uploaded					= 0;
	public final static int SyncMediaUploadResult_Error						= 1;
	public final static int SyncMediaUploadResult_NeedTentativeRegistNotify	= 2;
	public final static int SyncMediaUploadResult_ModifiedDocument			= 3;
	public final static int SyncMediaUploadResult_Offline					= 4;
	
	/**
	 * Created lazily on the first SharedInstance call and kept for the process lifetime.
	 */
	private static MediaUploadManager _sharedInstance		= null;

	/**
	 * Ticket to upload-data map for sound files, guarded by lockObjectForUploadFiles_. An entry
	 * stays here until notifyUploadedFile removes it, so isUploaded treats presence as "not
	 * finished".
	 */
	Map<String, Object> needsUploadFiles_;
	/**
	 * Key to upload-data map holding document and media titles still to be sent, guarded by
	 * lockObjectForUploadTitles_.
	 */
	Map<String, Object> needsUploadTitles_;
	
	/**
	 * The locks are static, so every instance shares them; the third one makes uploadFiles runs
	 * happen one at a time.
	 */
	private static final Object lockObjectForUploadFiles_	= new Object();
	private static final Object lockObjectForUploadTitles_	= new Object();
	private static final Object lockObjectDoingSyncMediaUpload_ = new Object();

	/**
	 * True while updateUserInfo waits for its callback; uploadFiles returns false instead of
	 * starting while it is set.
	 */
	boolean isUpdatingUserInfo_;
	/**
	 * Set only by checkUploadError from upload and registration status codes.
	 */
	boolean isDiskFull_;
	/**
	 * Set before the worker thread starts and cleared in its finally block, so onIdle does not
	 * start an overlapping run.
	 */
	boolean isDoingsyncMediaUpload_;
	
	/**
	 * Non-null during the back-off period; syncMediaUpload refuses to start and uploadTitles stops
	 * while it is set.
	 */
	Timer retryTimer_;

	private MediaUploadManager() {
		// The saved queues are restored before registering for idle callbacks, so the first onIdle
		// already sees pending work.
		restoreNeedsUploadDatas();
		retryTimer_ = null;
		
		CmTaskManager taskManager = CmTaskManager.getInstance();
		taskManager.addOnIdleListener(this);
	}
	
	// 終了処理
	public void destroy() {

		// リスナー削除
		CmTaskManager taskManager = CmTaskManager.getInstance();
		// Only unregisters the idle listener; the queues and any pending retry timer are left as
		// they are.
		taskManager.removeOnIdleListener(this);
	}

	/**
	 * Lazy creation; the first call restores the queues and starts listening for idle callbacks.
	 */
	public static MediaUploadManager SharedInstance() {
		if (_sharedInstance == null) {
			_sharedInstance = new MediaUploadManager();
		}
		return _sharedInstance;
	}

	public void prepare() {}
	
	// アップロードデータを復帰する
	@SuppressWarnings("unchecked")
	public void restoreNeedsUploadDatas() {
		isUpdatingUserInfo_ = false;
		isDiskFull_ = false;
		
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		
		// サウンドファイルアップロードデータを復帰
		Map<String, Object> uploadFileInfos = (Map<String, Object>)userDefaults.getMapValue("MMJSoundUnitUploadSoundFilesData");
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {
			if (uploadFileInfos == null) {
				this.needsUploadFiles_ = new HashMap<String, Object>();
			}
			else {
				this.needsUploadFiles_ = uploadFileInfos;
			}
		}

		// タイトルアップロードデータを復帰
		Map<String, Object> uploadTitleInfos = (Map<String, Object>)userDefaults.getMapValue("MMJSoundUnitUploadSoundTitlesData");
		synchronized (MediaUploadManager.lockObjectForUploadTitles_) {
			if (uploadTitleInfos == null) {
				this.needsUploadTitles_ = new HashMap<String, Object>();
			}
			else {
				this.needsUploadTitles_ = uploadTitleInfos;
			}
		}
	}

	// アップロードデータをすべて破棄する
	public void clearNeedsUploadDatas()
	{
		// Each map is cleared under its own lock and then saved, so the stored copy is also
		// emptied.
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {
			this.needsUploadFiles_.clear();
		}
		saveNeedsUploadFiles();
		
		synchronized (MediaUploadManager.lockObjectForUploadTitles_) {
			this.needsUploadTitles_.clear();
		}
		saveNeedsUploadTitles();	
	}
		
	// アイドルのタイミングでアップロードを行う
	@Override
	public void onIdle() {
		if (isDoingsyncMediaUpload_) {
			// アップロード中なのでリターン
			return;
		}
		
		// syncMediaUpload may still decline, if the back-off timer is pending.
		syncMediaUpload();
	}
	
	void syncMediaUpload() {
		// While the back-off timer exists, nothing starts and isDoingsyncMediaUpload_ is left
		// unchanged.
		if (retryTimer_ != null) return;
		
		// Set on the calling thread, before the worker exists, so a second idle callback arriving
		// before the thread runs sees the run as busy.
		isDoingsyncMediaUpload_ = true;
		
		// メディアアップロード実行
		new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// When the media operation queue is busy, this round is skipped; the
						// finally block still clears the flag, so the next idle callback tries
						// again.
						if (MediaUtil.busyOperationQueue()) {
							return;
						}
						else {
							// Files are handled before titles, both with wait=false, which
							// suppresses the wait screen during the network calls.
							if (needsUploadFiles()) 	uploadFiles(false);
							if (needsUploadTitles()) 	uploadTitles(false);
						}
					} finally {
						isDoingsyncMediaUpload_ = false;
					}
				}
			}).start();
	}

	//----------------------------------------------------------------------
	// ファイルアップロード
	//----------------------------------------------------------------------

	public Map<String, Object> uploadFileDataForTicket(String ticket) {
		// Returns the stored inner map itself, not a copy, so callers see and change the live
		// entry; returns null for an unknown ticket.
		return (Map<String, Object>) needsUploadFiles_.get(ticket);
	}

	public void removeUploadFileDataForTicket(String ticket) {
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {
			this.needsUploadFiles_.remove(ticket);
		}
		// Saved after the lock is released; saveNeedsUploadFiles takes the same lock again while
		// writing.
		saveNeedsUploadFiles();
	}
	
	void saveNeedsUploadFiles() {
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {
			// The whole map is written on every change, not just the entry that changed.
			userDefaults.setValue("MMJSoundUnitUploadSoundFilesData", this.needsUploadFiles_);
		}
	}

	//----------------------------------------------------------------------
	// タイトルアップロード
	//----------------------------------------------------------------------
	public Map<String, Object> uploadTitleDataForTicket(String ticket) {
		return (Map<String, Object>) needsUploadTitles_.get(ticket);
	}

	public void removeUploadTitleDataForTicket(String ticket) {
		synchronized (MediaUploadManager.lockObjectForUploadTitles_) {
			this.needsUploadTitles_.remove(ticket);
		}
		saveNeedsUploadTitles();
	}

	public void saveNeedsUploadTitles() {
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
		synchronized (MediaUploadManager.lockObjectForUploadTitles_) {
			userDefaults.setValue("MMJSoundUnitUploadSoundTitlesData", this.needsUploadTitles_);
		}
	}
	
	//----------------------------------------------------------------------
	// 実処理
	//----------------------------------------------------------------------
	
	// userInfoを更新する(完了まで待つ)
	boolean updateUserInfo(final boolean wait) {
		
		final CmContext callResult = new CmContext();
		
		isUpdatingUserInfo_ = true;
		final ManualResetEvent waitEvent = new ManualResetEvent(false);
		
		// The AsyncTask only launches UpdateUserInfoCacheAsync; completion comes through the
		// callback, not through the task's own result.
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				CabinetUserManager cum = CabinetUserManager.getInstance();
				FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
				cum.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
					@Override
					public void callBack(CsResponseBaseAbstract response) {
						// Only a clean response stores result=true in callResult; a null response
						// counts as a failure.
						if (response!= null && response.errorCode == 0) {
							callResult.setExtData("result", true);
						} else {
							startRetryTimer();	// 送信エラーが発生した場合 一定時間経過後に再開する
						}
						// Signalled in both branches, so waitOne below returns for success and for
						// failure alike.
						waitEvent.set();
					}
				}, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,activity);
				return null;
			}
		};

		CmTaskManager taskManager = CmTaskManager.getInstance();
		
		// With wait=false the wait screen is suppressed, and the finally block below turns it back
		// on.
		if (!wait) taskManager.suppressWaitScreen(true);
		try {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	//AsyncTaskを並列実行するために THREAD_POOL_EXECUTOR を使う
			waitEvent.waitOne();				
		} catch (Exception e) {
			startRetryTimer();	// エラーが発生した場合 一定時間経過後に再開する
		} finally {
			if (!wait) taskManager.suppressWaitScreen(false);
		}
		isUpdatingUserInfo_ = false;
		// Defaults to false when the callback never stored a result, for example after an
		// exception.
		return callResult.getExtData("result", false);
	}

	/**
	 * Runs stage one (tentative registration), then on success stage two (doBgTaskUpload),
	 * blocking on each. Example: an entry with no roomId, for a user whose userType is 4 and who
	 * has a userId, registers; the callback then returns errorCode 0 with record id "r1" and a
	 * URL, and the method returns whatever uploading the file under "r1" returns. Without user
	 * info, or with no roomId and another user type, it returns false before any network call.
	 */
	boolean uploadSoundFileWithUploadData(Map<String, Object> uploadFileData, boolean wait) {
		CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		
		CsDCUserInfo csDCUserInfo = userInfoSettings.getUserInfo();
		
		String tempDocumentTitle = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_DOCUMENT_TITLE);
		String tempSoundFilePath = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_SOUND_FILE_PATH);
		String ticket = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_TICKET);
		
		// Media title defaults to empty, and driveId and roomId to null, when the entry lacks
		// those keys.
		String tempMediaTitle = "";
		if (uploadFileData.containsKey(MediaUploadManager.UPLOAD_DATA_MEDIA_TITLE)) {
			tempMediaTitle = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_MEDIA_TITLE);
		}

		String driveId = null;
		if (uploadFileData.containsKey(MediaUploadManager.UPLOAD_DATA_DRIVE_ID)) {
			driveId = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_DRIVE_ID);
		}

		String roomId = null;
		if (uploadFileData.containsKey(MediaUploadManager.UPLOAD_DATA_ROOM_ID)) {
			roomId = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_ROOM_ID);
		}

		if (csDCUserInfo == null) return false;
		
		// Entries without a roomId need userType equal to 4 and a non-null userId; entries with a
		// roomId only need user info.
		if (roomId == null) {
			// ドライブユーザのノートの場合
			if (csDCUserInfo.userType != 4 || csDCUserInfo.userId == null) return false;
		}

		// 既に仮登録済みのメディアがあれば削除する
		if (uploadFileData.containsKey(MediaUploadManager.UPLOAD_DATA_RECORD_ID)) {
			String recordId = (String) uploadFileData.get(MediaUploadManager.UPLOAD_DATA_RECORD_ID);
			if (recordId != null) {
				this.setRecordIdNotificationCompleted(false, ticket);
				
				List<String> list = new ArrayList<String>();
				list.add(recordId);
				MediaUtil.removeMedia(list, false, false, null);
			}
		}
		
		if (!wait) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			taskManager.suppressWaitScreen(true);
		}
		
		final CmContext contextResult = new CmContext();
		
		ResetableEvent resetableEvent = new ResetableEvent(false, true);
		
		final ResetableEvent innerResetableEvent = resetableEvent;
		final String tentativeTicket = ticket;
		
		MediaBgTaskForTentativeRegist.IMediaBgTaskForTentativeRegistCompleteAction action = new MediaBgTaskForTentativeRegist.IMediaBgTaskForTentativeRegistCompleteAction() {
			@Override
			public void action(int errorCode, String argTicket, String argShareFile, String recordId, String url) {
				// Called before the success check, so the disk-full flag is updated on failures
				// too.
				checkUploadError(errorCode);				
				
				try {
					// Success needs errorCode 0 plus a non-empty url and recordId. Otherwise
					// back-off starts and result stays unset, so the method returns false.
					if (errorCode != 0 || url == null || url.length() == 0 || recordId == null || recordId.length() == 0) {
						
						CmLog.error("MediaTentativeRegistError : statusCode = %d", errorCode);
						
						startRetryTimer();
						return;
					}

					// The record id and URL are saved into the queue before the UI is told, so
					// tentativeRegistCompletedTickets can still find them for pages opened later.
					setRecordIdAndUrlToUploadData(recordId, url, argTicket);
					
					// すでにページ等でデータインしていたらUIをこの時点で更新
					notifyUploadingFile(argTicket, recordId, url);
	
					contextResult.setExtData("recordId", recordId);
					contextResult.setExtData("result",true);
					
				} finally {
					CmLog.info("uploadSoundFileWithUploadData:TentativeRegist:End:ticket = %s", tentativeTicket);
					// Signalled in finally, so the waiting thread resumes on every path, including
					// the early return above.
					innerResetableEvent.set();
				}
			}
		};
		
		MediaBgTaskForTentativeRegist task = new MediaBgTaskForTentativeRegist(MediaBgTask.IMediaAction.NOP, action);
		
		Date recordingStartDate = new Date();
		String recorderName = MediaUtil.makeRecorderName();
		
		//処理定義
		task.setShareFile(tempSoundFilePath);
		// The server-side title is built from the media title and the document title via
		// MediaUtil.titleOnMediaServer.
		task.setTitle(MediaUtil.titleOnMediaServer(tempMediaTitle, tempDocumentTitle));
		task.setRoomId(roomId);
		task.setDriveId(driveId);
		task.setNickname(recorderName);
		task.setDate(recordingStartDate);
		task.setTicket(ticket);
		
		CmLog.info("uploadSoundFileWithUploadData:TentativeRegist:Start:ticket = %s", tentativeTicket);
		
		//処理開始
		task.doInBackground();
		
		try {
			resetableEvent.reset();
			// An interruption is only logged; the code then reads whatever the action has stored,
			// which is false when nothing was stored.
			resetableEvent.waitOne();
		} catch (InterruptedException e) {
			CmLog.error("MediaTentativeRegistError : error = %s", e.toString());
		}
		
		if (!wait) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			taskManager.suppressWaitScreen(false);
		}

		boolean result			= contextResult.getExtData("result", false);
		Object  recordIdData	= contextResult.getExtData("recordId");
		String  recordId		= recordIdData != null ? recordIdData.toString() : null;

		// The audio upload runs only after a successful registration that produced a record id;
		// the method then returns that upload's result.
		if(result && recordId != null) {
			// 音声ファイルアップロード
			return doBgTaskUpload(tempSoundFilePath, ticket, recordId, wait);
		}
		
		return result;
	}
	
	/**
	 * Uploads the sound file under an already registered record id and blocks until the completion
	 * action runs. Returns true only when the status is 0 and a non-empty ticket comes back. Any
	 * other outcome starts the back-off timer and returns false.
	 */
	boolean doBgTaskUpload(final String aFileName, final String aTicket, final String aRecordId, boolean wait) {

		if (!wait) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			taskManager.suppressWaitScreen(true);
		}
		
		final CmContext contextResult 	= new CmContext();		
		final ResetableEvent resetableEvent		= new ResetableEvent(false, true);
		
		final String recordId = aRecordId;
		final String ticket  = aTicket;
		
		MediaBgTaskForAudioUpload.IMediaBgTaskForAudioUploadCompleteAction action = new MediaBgTaskForAudioUpload.IMediaBgTaskForAudioUploadCompleteAction() {
			@Override
			public void action(int statusCode, String argTicket) {
				checkUploadError(statusCode);
				
				try {
					if (statusCode != 0 || argTicket == null || argTicket.length() == 0) {
						startRetryTimer();
						CmLog.error("MediaUploadError : statusCode = %d", statusCode);
						return;
					}
					
					// Marks the entry uploaded first. If the page already acknowledged the record
					// id, the entry is complete now; otherwise it stays queued until a later scan
					// finds both flags set.
					setUploadedToUploadData(argTicket);
					
					boolean recordIdNotificationCompleted = false;
					
					// Looks up by the ticket passed in by the caller, not by argTicket from the
					// callback.
					Map<String, Object> uploadData = MediaUploadManager.this.uploadFileDataForTicket(ticket);
					String key = MediaUploadManager.UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED;
					if (uploadData.containsKey(key)) {
						recordIdNotificationCompleted = CmUtils.toBool(uploadData.get(key));
					}
					
					if (recordIdNotificationCompleted) {
						// notifyUploadedFile also removes the entry from the queue, so after this
						// isUploaded returns true.
						notifyUploadedFile(argTicket);
					}
					
					contextResult.setExtData("result",true);
					
				} finally {
					CmLog.info("doBgTaskUpload:UploadMediaFile:End:ticket = {0}", ticket);
					// Signalled in finally, so the caller's wait ends even after the early return
					// on error.
					resetableEvent.set();
				}
			}
		};
		
		MediaBgTaskForAudioUpload task = new MediaBgTaskForAudioUpload(MediaBgTask.IMediaAction.NOP, action);
		task.setShareFile(aFileName);
		task.setTicket(aTicket);
		task.setRecordId(aRecordId);

		CmLog.info("doBgTaskUpload:UploadMediaFile:Start:ticket = %s", ticket);
		
		task.doInBackground();
		
		try {
			resetableEvent.reset();
			resetableEvent.waitOne();
		} catch (InterruptedException e) {
			CmLog.error("MediaUploadError : error = %s", e.toString());
		}
		
		if(!wait) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			taskManager.suppressWaitScreen(false);
		}
		
		return contextResult.getExtData("result", false);
	}
	
	// アップロード完了をアップロードデータに設定する
	void setUploadedToUploadData(String ticket) {
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {
			Map<String, Object> uploadFileData = (Map<String, Object>) this.needsUploadFiles_.get(ticket);
			uploadFileData.remove(MediaUploadManager.UPLOAD_DATA_UPLOADED);
			uploadFileData.put(MediaUploadManager.UPLOAD_DATA_UPLOADED, true);

			// The remove and put use the same key, so the map ends up holding the same inner map
			// under that ticket.
			this.needsUploadFiles_.remove(ticket);
			this.needsUploadFiles_.put(ticket, uploadFileData);

			saveNeedsUploadFiles();
		}
	}

	// Model取得前にpageの通知を完了したことを記憶
	public void setRecordIdNotificationCompletedToUploadData(String ticket) {
		// Called once a page has taken over the record id; this is one of the two flags that let
		// an entry be removed.
		setRecordIdNotificationCompleted(true, ticket);
	}
	
	void setRecordIdNotificationCompleted(boolean value, String ticket) {
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {

			// Unknown tickets are ignored, so calls made after notifyUploadedFile has removed the
			// entry do nothing.
			if (! this.needsUploadFiles_.containsKey(ticket)) {
				// もう消えているので何もせずに抜ける
				return;
			}

			Map<String, Object> uploadFileData = (Map<String, Object>) this.needsUploadFiles_.get(ticket);
			String key = MediaUploadManager.UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED;

			uploadFileData.remove(key);
			uploadFileData.put(key, value);

			this.needsUploadFiles_.remove(ticket);
			this.needsUploadFiles_.put(ticket, uploadFileData);

			saveNeedsUploadFiles();
		}
	}

	// アップロード仮登録完了をアップロードデータに設定
	void setRecordIdAndUrlToUploadData(String recordId, String url, String ticket) {
		synchronized (MediaUploadManager.lockObjectForUploadFiles_) {
			Map<String, Object> uploadFileData = (Map<String, Object>) this.needsUploadFiles_.get(ticket);
			String key = MediaUploadManager.UPLOAD_DATA_RECORD_ID;
			uploadFileData.remove(key);
			uploadFileData.put(key, recordId);
			
			key = MediaUploadManager.UPLOAD_DATA_URL;
			uploadFileData.remove(key);
			uploadFileData.put(key, url);
			
			this.needsUploadFiles_.remove(ticket);
			this.needsUploadFiles_.put(ticket, uploadFileData);
			
			saveNeedsUploadFiles();
		}
	}

	// アップロード中通知
	void notifyUploadingFile(String ticket, String argRecordId, String argUrl) {

		// EditorWindowControllerゲット
		NtEditorWindowController nt = NtEditorWindowController.getInstance();
		if (nt == null) return;
		
		// NtNoteControllerゲット
		NtNoteController notebook = nt.getMainSheet();
		if (notebook == null) return;
		
		// RecordingsController
		VcRecordingsController recordingsController = notebook.getRecordingsController();
		if (recordingsController != null) {
			
			if (recordingsController.notifyUploadingFile(ticket, argRecordId, false, argUrl)) {
				// 通知できたので終了
				return;
			}
		}
		
		// カレントページ取得
		NtPageController currentPage = notebook.getCurrentPage();
		if (currentPage == null) return;
		
		// 全ユニットに送信
		// イベント通知
		MediaUploadingEventContext context = new MediaUploadingEventContext();
		context.ticket = ticket;
		context.recordId = argRecordId;
		context.url = argUrl;

		currentPage.broadcastEventToDescendent(context, false);
	}
	
	// アップロード完了通知
	void notifyUploadedFile(String ticket) {

		// アップロードデータを削除する
		this.removeUploadFileDataForTicket(ticket);

		// EditorWindowControllerゲット
		NtEditorWindowController nt = NtEditorWindowController.getInstance();
		if (nt == null) return;
		
		// NtNoteControllerゲット
		NtNoteController notebook = nt.getMainSheet();
		if (notebook == null) return;
		
		// RecordingsController
		VcRecordingsController recordingsController = notebook.getRecordingsController();
		if (recordingsController != null) {
			
			if (recordingsController.notifyUploadedFile(ticket)) {
				// 通知できたので終了
				return;
			}
		}
		
		// カレントページ取得
		NtPageController currentPage = notebook.getCurrentPage();
		if (currentPage == null) return;
		
		// 全ユニットに送信
		// イベント通知
		MediaUploadedEventContext context = new MediaUploadedEventContext();
		context.ticket = ticket;
		context.uploaded = true;
		
		currentPage.broadcastEventToDescendent(context, false);
	}
	
	// 音声ファイルがアップロード完了かどうかを判定
	public boolean isUploaded(String ticket) {
		if (ticket == null) return true;
		
		boolean b = this.needsUploadFiles_.containsKey(ticket);
		return !b;
	}

	// アップロード時のエラーチェック
	void checkUploadError(int statusCode) {
		switch (statusCode) {
			case 0:
				isDiskFull_ = false;
				break;
			case 822:
				// ストレージ空き容量不足
				if (!isDiskFull_) {
					isDiskFull_ = true;
				}
				break;
			default :
				// その他のエラーは何もしない
				break;
		}
	}
	
	// 音声ファイルアップロード処理
	@SuppressWarnings("unchecked")
	public boolean uploadFiles(final boolean wait) {

		synchronized(lockObjectDoingSyncMediaUpload_) {
			
			if (!LbInAppPurchaseUtils.isNetworkAvailable()) return false;
			
			// When sync is off, only collaboration entries are processed; all others are skipped.
			boolean isUseSync = CabinetUserUtils.isUseSync();
			
			CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			CsDCUserInfo csDCUserInfo = userInfoSettings.getUserInfo();
			
			if (csDCUserInfo == null || csDCUserInfo.userId == null) return false;
			if (!MediaBgTask.login(csDCUserInfo)) return false;
			if (isUpdatingUserInfo_) return false;
	
			// 前の処理がすべて終わるのを待つ
			MediaUtil.waitOperationQueue();
			
			NtEditorWindowController edw = NtEditorWindowController.getInstance();
			if (edw != null) {
				NtNoteController noteController = edw.getMainSheet();
				if (noteController != null) {
					noteController.getCurrentPage();
				}
			}

			Map<String, Object> checkUploadFiles = null;
			List<String>		checkKeys = null;
			synchronized (lockObjectForUploadFiles_) {
				// The loop works on a copy taken under the lock, so notifyUploadedFile can remove
				// entries from the real map during the run; the inner maps are shared with the
				// queue.
				checkUploadFiles = new HashMap<String, Object>(needsUploadFiles_);
				checkKeys = new ArrayList<String>(checkUploadFiles.keySet());
			}
			
			
			//アップロードが完了したデータを整理
			List<String> doneTickets		= new ArrayList<String>();
			List<Map<String, Object>> notifyData = new ArrayList<Map<String, Object>>();

			boolean				isUserInfoUpdated		= false;
			boolean				isFileUploaded			= false;
			boolean				needsMainThreadNotify	= false;

			for (String ticket : checkKeys) {

				Map<String, Object> uploadData = (Map<String, Object>) checkUploadFiles.get(ticket);
				
				// アップロードデータが無い場合はスキップ
				if (uploadData == null) {
					continue;
				}

				boolean isCollabo = CmUtils.toBool(uploadData.get(UPLOAD_DATA_IS_COLLABO));

				// 同期利用でなくコラボでもなければ対象外
				if (!isUseSync && !isCollabo) {
					continue;
				}

				boolean recordIdNotificationCompleted = false;
				
				String key = UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED;
				if (uploadData.containsKey(key)) {
					recordIdNotificationCompleted = CmUtils.toBool(uploadData.get(key));
				}

				// A missing uploaded flag reads as false.
				boolean uploaded = CmUtils.toBool(uploadData.get(UPLOAD_DATA_UPLOADED));

				if (! recordIdNotificationCompleted) {

					String recordId = (String) uploadData.get(UPLOAD_DATA_RECORD_ID);
					String url		= (String) uploadData.get(UPLOAD_DATA_URL);

					// 仮登録済み(recordId, url あり)かつアップロード済みで未通知の場合
					if (url != null && recordId != null && uploaded) {
						Map<String,Object> notifyDetail = new HashMap<String, Object>();
						notifyDetail.put("ticket", ticket);
						notifyDetail.put("recordId", recordId);
						notifyDetail.put("url", url);
						notifyData.add(notifyDetail);

						// メインスレッドでの通知が必要
						needsMainThreadNotify = true;
						continue;
					}
				}

				// Uploaded but unacknowledged entries that lack a url or record id fall through
				// here and are left alone.
				if (uploaded) {
					if (recordIdNotificationCompleted) {
						doneTickets.add(ticket);
					}
				}
				else {
					String tempSoundFilePath = (String) uploadData.get(UPLOAD_DATA_SOUND_FILE_PATH);
					// An entry whose sound file no longer exists is left in the queue untouched.
					if (isFileExist(tempSoundFilePath)) {
						boolean willUpdateUserInfo = true;
						// Collaboration entries refresh user info only when they are marked as the
						// share-note owner; all other entries always refresh.
						if (isCollabo) {
							willUpdateUserInfo = CmUtils.toBool(uploadData.get(UPLOAD_DATA_IS_SHARE_NOTE_OWNER));
						}

						CmLog.info("MediaUploadManager:uploadFiles:uploadProcess:Start");
						
						// 過去にupdateUserInfoを試行していなければ試行
						if (willUpdateUserInfo && !isUserInfoUpdated) {
							// A failed refresh ends the whole run; the tickets still waiting are
							// retried on a later idle callback once the back-off has ended.
							if (!updateUserInfo(wait)) return false;
							isUserInfoUpdated = true;
						}
						
						// アップロードデータを指定してアップロード処理実行
						boolean result = uploadSoundFileWithUploadData(uploadData, wait);

						CmLog.info("MediaUploadManager:uploadFiles:uploadProcess:End");
						
						// The first failed upload ends the run in the same way, leaving later
						// tickets for a later run.
						if (!result) return false;
						isFileUploaded = true;
					}
				}
			}

			if (needsMainThreadNotify) {
				
				for (final Map<String, Object> notifyDetail : notifyData) {
					// メインスレッドで通知する
					CmTaskManager taskManager = CmTaskManager.getInstance();

					// Uploading notifications are posted to the UI thread without waiting for
					// them. The completion notifications below run on this worker thread.
					taskManager.runOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							String ticket	= (String) notifyDetail.get("ticket");
							String recordId	= (String) notifyDetail.get("recordId");
							String url		= (String) notifyDetail.get("url");
							notifyUploadingFile(ticket, recordId, url);
						}
					});
				}
			}
			
			// アップロード完了済みのチケットに完了通知を送信
			for (String ticket : doneTickets) {
				notifyUploadedFile(ticket);
			}
			
			// Only when something was uploaded and the caller asked to wait does it block on the
			// operation queue again.
			if (isFileUploaded && wait) {		
				// 全てのファイルアップロードを完了待ち
				MediaUtil.waitOperationQueue();
			}
			
			return true;
		}
	}
	
	// MediaUploadを通知する
	public void notifyMediaUpload() {
		
		final String sNotifyTicket					= "ticket";
		final String sNotifyRecordId				= "recordId";
		final String sNotifyUrl						= "url";
		
		Map<String, Object> checkUploadFiles = null;
		List<String>		checkKeys = null;
		
		synchronized (lockObjectForUploadFiles_) {
			checkUploadFiles = new HashMap<String, Object>(needsUploadFiles_);
			checkKeys = new ArrayList<String>(checkUploadFiles.keySet());
		}
		
		//アップロードが完了したデータを整理
		List<String>		 doneTickets	= new ArrayList<String>();
		final List<Map<String, Object>> notifyData = new ArrayList<Map<String, Object>>();

		for (String ticket : checkKeys) {

			Map<String, Object> uploadData = (Map<String, Object>) checkUploadFiles.get(ticket);
			
			// アップロードデータが無い場合はスキップ
			if (uploadData == null) {
				continue;
			}

			boolean recordIdNotificationCompleted = false;
			
			String key = UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED;
			if (uploadData.containsKey(key)) {
				recordIdNotificationCompleted = CmUtils.toBool(uploadData.get(key));
			}

			boolean uploaded = CmUtils.toBool(uploadData.get(UPLOAD_DATA_UPLOADED));

			if (! recordIdNotificationCompleted) {
				String recordId = (String) uploadData.get(UPLOAD_DATA_RECORD_ID);
				String url		= (String) uploadData.get(UPLOAD_DATA_URL);
				
				// 仮登録済み(recordId, url あり)かつアップロード済みで未通知の場合
				if (url != null && recordId != null && uploaded) {
					Map<String,Object> notifyDetail = new HashMap<String, Object>();
					notifyDetail.put(sNotifyTicket, ticket);
					notifyDetail.put(sNotifyRecordId, recordId);
					notifyDetail.put(sNotifyUrl, url);
					notifyData.add(notifyDetail);
					
					continue;
				}
			}
			
			// Unlike uploadFiles, an entry needs both flags here and nothing else is done for it.
			if (uploaded && recordIdNotificationCompleted) {
				doneTickets.add(ticket);
			}
		}

		// メインスレッドで通知する
		for (final Map<String, Object> notifyDetail : notifyData) {
			CmTaskManager taskManager = CmTaskManager.getInstance();
			
			taskManager.runOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					String ticket	= (String) notifyDetail.get(sNotifyTicket);
					String recordId = (String) notifyDetail.get(sNotifyRecordId);
					String url		= (String) notifyDetail.get(sNotifyUrl);
					notifyUploadingFile(ticket, recordId, url);
				}
			});			
		}
		
		// アップロード完了済みのチケットに完了通知を送信
		for (String ticket : doneTickets) {
			notifyUploadedFile(ticket);
		}
	}

	
    // 音声ファイルのタイトルアップロード処理
    public boolean uploadTitles(final boolean wait) {
    	
		if (!LbInAppPurchaseUtils.isNetworkAvailable()) return false;
		
		// 同期を利用しない場合は何もせずに終了
		
		if (!CabinetUserUtils.isUseSync()) return true;
		
		CsDCUserInfoSettings userInfoSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo csDCUserInfo = userInfoSettings.getUserInfo();
		if (csDCUserInfo == null		|| 
				(
				 csDCUserInfo.userType != 4 	|| 
				 csDCUserInfo.userId == null									
				)) {
			// Missing user info, a userType other than 4, or no userId counts as nothing to do,
			// not as a failure.
			return true;
		}
		if (!MediaBgTask.login(csDCUserInfo)) return false;

		// タイトルアップロード処理オブジェクト生成
		MediaBgTaskForSetMediaTitle.IMediaBgTaskForSetMediaTitleCompleteAction action = new MediaBgTaskForSetMediaTitle.IMediaBgTaskForSetMediaTitleCompleteAction(){
			@Override
			public void action(int errorCode, List<String> recordIds) {
				//エラーが発生した場合は復旧まち
				if(errorCode != 0) {
					startRetryTimer();
					return;
				}
				
				// 成功した場合はアップロードデータを削除	
				synchronized (MediaUploadManager.lockObjectForUploadTitles_) {
					for(String recordId : recordIds) {
						needsUploadTitles_.remove(recordId);
					}
					saveNeedsUploadTitles();
				}
			}
		};
		
		MediaBgTaskForSetMediaTitle task = new MediaBgTaskForSetMediaTitle(MediaBgTask.IMediaAction.NOP, action);
		
		List<String> tickets;
		
		synchronized (lockObjectForUploadTitles_) {
			// A snapshot of the keys, so the callback can remove entries while this loop runs.
			tickets = new ArrayList<String>(needsUploadTitles_.keySet());
		}
		
		for(String ticket : tickets) {
			// Empty keys are skipped, matching needsUploadTitles, which ignores them too.
			if (ticket.length() == 0) continue;
			
			Map<String, Object> uploadData = (Map<String, Object>)needsUploadTitles_.get(ticket);
			if(uploadData == null) continue;
			
			String tempDocumentTitle		= (String)uploadData.get(MediaUploadManager.UPLOAD_DATA_DOCUMENT_TITLE);
			String tempMediaTitle = "";
			if (uploadData.containsKey(MediaUploadManager.UPLOAD_DATA_MEDIA_TITLE)) {
				tempMediaTitle = (String) uploadData.get(MediaUploadManager.UPLOAD_DATA_MEDIA_TITLE);
			}
			
			task.setTitle(ticket, MediaUtil.titleOnMediaServer(tempMediaTitle, tempDocumentTitle));
			
			// A back-off started by an earlier key in this loop ends the loop here with false.
			if(retryTimer_ != null) return false;
			
			if(task.getCount() == 0) continue;
			
			// When the refresh fails it has already started back-off, so the next key returns
			// false at the retry check above.
			if (!updateUserInfo(wait)) {
				// エラーが発生した場合は復旧待ち
				startRetryTimer();
			} else {
				task.doInBackground();
			}
			
			if (wait) {		
				// 全てのアップロードを完了待ち
				MediaUtil.waitOperationQueue();
			}
		}
		
		return true;
    }



	/**
	 * Tickets whose entries are both uploaded and acknowledged, read from a snapshot taken under
	 * the lock; these are ready for notifyUploadedFile.
	 */
	List<String> uploadedTickets() {
		Map<String, Object> checkUploadFiles = null;
		List<String>		checkKeys = null;

		synchronized (lockObjectForUploadFiles_) {
			checkUploadFiles = new HashMap<String, Object>(needsUploadFiles_);
			checkKeys = new ArrayList<String>(checkUploadFiles.keySet());
		}

		List<String> uploaded = new ArrayList<String>();

		for (String ticket : checkKeys) {

			Map<String, Object> uploadData = (Map<String, Object>) checkUploadFiles.get(ticket);

			// アップロードデータが無い場合はスキップ
			if (uploadData == null) {
				continue;
			}

			boolean recordIdNotificationCompleted = false;

			String key = UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED;
			if (uploadData.containsKey(key)) {
				recordIdNotificationCompleted = CmUtils.toBool(uploadData.get(key));
			}

			boolean u = CmUtils.toBool(uploadData.get(UPLOAD_DATA_UPLOADED));
			if (u && recordIdNotificationCompleted) {
				uploaded.add(ticket);
			}
		}

		return uploaded;
	}


	/**
	 * Lists entries whose sound file exists, which are not yet acknowledged and already have a url
	 * and record id. Each result map holds ticket, recordId and url, plus roomId and docId when
	 * present. With noteOnly, only entries that have a docId and no roomId are kept.
	 */
	public List<Map<String,Object>> tentativeRegistCompletedTickets(boolean noteOnly) {
		Map<String, Object> checkUploadFiles = null;
		List<String>		checkKeys = null;

		synchronized (lockObjectForUploadFiles_) {
			checkUploadFiles = new HashMap<String, Object>(needsUploadFiles_);
			checkKeys = new ArrayList<String>(checkUploadFiles.keySet());
		}

		List<Map<String,Object>> uploaded = new ArrayList<Map<String,Object>>();

		for (String ticket : checkKeys) {

			Map<String, Object> uploadData = (Map<String, Object>) checkUploadFiles.get(ticket);

			// アップロードデータが無い場合はスキップ
			if (uploadData == null) {
				continue;
			}

			boolean recordIdNotificationCompleted = false;

			String key = UPLOAD_DATA_RECORD_ID_NOTIFICATION_COMPLETED;
			if (uploadData.containsKey(key)) {
				recordIdNotificationCompleted = CmUtils.toBool(uploadData.get(key));
			}

			String tempSoundFilePath = (String) uploadData.get(UPLOAD_DATA_SOUND_FILE_PATH);
			boolean exists = isFileExist(tempSoundFilePath);
			// A missing sound file drops the entry from the result before any other check.
			if (!exists) continue;

			// 既に通知済み
			if (recordIdNotificationCompleted) continue;

			String recordId = (String) uploadData.get(UPLOAD_DATA_RECORD_ID);
			String url		= (String) uploadData.get(UPLOAD_DATA_URL);

			String roomId	= (String) uploadData.get(UPLOAD_DATA_ROOM_ID);
			String docId	= null;
			if (uploadData.containsKey(UPLOAD_DATA_DOC_ID)) {
				docId = (String)uploadData.get(UPLOAD_DATA_DOC_ID);
			}

			String driveId	= (String) uploadData.get(UPLOAD_DATA_DRIVE_ID);

			// ノートのみ対象の場合はroomIdが無くdocIdがあるものに限る
			if (noteOnly && (roomId != null || docId == null)) continue;

			if (url == null || recordId == null) continue;

			Map<String,Object> data = new HashMap<String,Object>();
			data.put("ticket", ticket);
			data.put("recordId", recordId);
			data.put("url", url);
			if (roomId != null) {
				data.put("roomId", roomId);
			}
			if (docId != null) {
				data.put("docId", docId);
			}

			uploaded.add(data);
		}

		return uploaded;
	}

	/**
	 * True as soon as any entry has an existing sound file that is not yet uploaded. The file
	 * checks run while the lock is held.
	 */
	public boolean needsUploadFiles() {
		synchronized (lockObjectForUploadFiles_) {
			List<String> checkKeys = new ArrayList<String>(needsUploadFiles_.keySet());

			for (String ticket : checkKeys) {

				Map<String, Object> uploadData = (Map<String, Object>) needsUploadFiles_.get(ticket);

				// アップロードデータが無い場合はスキップ
				if (uploadData == null) {
					continue;
				}

				boolean uploaded = CmUtils.toBool(uploadData.get(UPLOAD_DATA_UPLOADED));

				String tempSoundFilePath = (String) uploadData.get(UPLOAD_DATA_SOUND_FILE_PATH);
				boolean exists = isFileExist(tempSoundFilePath);

				if (exists && !uploaded) {
					// 未アップロードのファイルがある
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * True when any title key is non-empty; the map contents are not inspected.
	 */
	public boolean needsUploadTitles() {
		synchronized (needsUploadTitles_) {
			List<String> checkTitleKeys = new ArrayList<String>(needsUploadTitles_.keySet());
			Iterator<String> iterator = checkTitleKeys.iterator();

			while (iterator.hasNext()) {
				if (iterator.next().length() != 0) {
					return true;
				}
			}

			return false;
		}
	}

	public static boolean isFileExist(String filePath) {
		// The File constructor throws NullPointerException for a null path, so every entry checked
		// here must carry a sound file path.
		File file = new File(filePath);
		return file.exists();
	}

	public void didChangeConnectionMode(boolean isConnectOrDisConnect) {
		CmLog.debug("didChangeConnectionMode");
		// 接続時にアップロードを再開する
		if (isConnectOrDisConnect) {
			clearRetryTimer();
			syncMediaUpload();
		}
	}
	
	void clearRetryTimer() {
		if (retryTimer_ != null) {
			retryTimer_.cancel();
			retryTimer_ = null;
		}
	}

	/**
	 * Each call replaces retryTimer_ with a new Timer. After 5 * 1000 ms its task calls
	 * clearRetryTimer, which cancels the timer and nulls the field, so syncMediaUpload can run
	 * again.
	 */
	void startRetryTimer() {
		// 一定時間アップロードを止め、経過後に再開可能にする
		retryTimer_ = new Timer();
		retryTimer_.schedule(new TimerTask() {
			
			@Override
			public void run() {
				clearRetryTimer();				
			}
		}, 5 * 1000);
	}
	
	public void onDocumentEditStart() {
		// First notifies the currently shown UI from the queue, then walks every page of the note
		// in the background.
		notifyMediaUpload();
		notifyMediaUplaodToAllPages();
	}
	
	/**
	 * Matches the queue against the sound units on one page by ticket.
	 * Registered-but-unacknowledged tickets get uploading notifications, and fully acknowledged
	 * tickets get completion, which removes them from the queue. Returns at once when the page has
	 * no sound units.
	 */
	public void notifyMediaUploadToPage(NtPageController pageController) {
		// ページ内のSoundUnitをticketで収集
		
		Map<String, IModel> soundUnitModels = collectSoundUnit(pageController.getModel());
		if (soundUnitModels.size() == 0) return;
		
		List<Map<String,Object>> ticketDatas = tentativeRegistCompletedTickets(false);
		if (ticketDatas.size() > 0) {
			for (Map<String,Object> ticketData : ticketDatas) {
				String ticket = (String) ticketData.get("ticket");
				if (soundUnitModels.containsKey(ticket)) {
					IModel model = soundUnitModels.get(ticket);
					String recordId = (String) ticketData.get("recordId");
					String url = (String) ticketData.get("url");
					notifyUploadingFile(ticket, recordId, url);
				}
			}
		}
		
		List<String> tickets = uploadedTickets();
		if (tickets.size() > 0) {
			for (String ticket : tickets) {
				if (soundUnitModels.containsKey(ticket)) {
					notifyUploadedFile(ticket);
				}
			}
		}
	}

	/**
	 * The page list is collected on the calling thread, and the pages are then processed one by
	 * one by a background runnable. Nothing happens when no ticket is waiting to be acknowledged
	 * or no note is open.
	 */
	void notifyMediaUplaodToAllPages() {
		final List<Map<String, Object>> ticketDatas = tentativeRegistCompletedTickets(false);
		if (ticketDatas.size() == 0) return;

		final NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
		if (editorWindowController == null) return;
		
		final NtNoteController ntNoteController = editorWindowController.getMainSheet();
		if (ntNoteController == null) return;

		int numPages = ntNoteController.getNumberOfPages();
		final List<NtPageController> targetPages = new ArrayList<NtPageController>();
		for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {
			targetPages.add(ntNoteController.getPage(pageIndex));
		}
		
		CmTaskManager taskManager = CmTaskManager.getInstance();
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				int numPages = targetPages.size();
				
				for (int pageIndex = 0; pageIndex < numPages; pageIndex++) {

					NtPageController pc = targetPages.get(pageIndex);
					processOnePage(pc, editorWindowController, ticketDatas);
				}
			}
		};
		taskManager.ensureRunOnBackground(run, null, null);
	}
	
	/**
	 * Loads a page temporarily so its sound units can be matched, then returns it to its previous
	 * state. Both steps run as modal background calls, with layer creation posted to the UI
	 * thread. Every Throwable is swallowed, so one failing page does not stop the loop in
	 * notifyMediaUplaodToAllPages.
	 */
	void processOnePage(final NtPageController pageController, NtEditorWindowController editorViewController, final List<Map<String, Object>> ticketDatas) {
		
		CmLog.debug("notify soundUnit completed of page %s", pageController.getPageId());
		
		CmTaskManager taskManager = CmTaskManager.getInstance();
		
		try {
			// ページを一時的に復元する
			Callable<ControllerContext> callContext = new Callable<ControllerContext>() {
				@Override
				public ControllerContext call() {

					 // A page without a model yields a null context, and the reset step below then
					 // does nothing.
					 if (pageController.getModel() == null) return  null;
						
					ControllerContext context = pageController.createControllerContext(pageController);
					context.mediaType = ControllerContext.MediaType.MEDIATYPE_NONE;
					
					pageController.restoreTemporary(context);
					
					// 復元後にUIスレッドでレイヤーを作成
					CmTaskManager taskManager = CmTaskManager.getInstance();
					taskManager.safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							pageController.makeLayersForSchool(true);
						}
					});
					
					return context;
				}
			};
			
			final ControllerContext controllerContext = taskManager
					.runModalOnBackground(callContext);

			CmLog.debug("notify soundUnit.processOnePage: restoreTemporary finished");
			
			// Runs between restore and turn-in, so the page model is loaded while the sound units
			// are collected.
			processOneRestoredPage(pageController, ticketDatas);
	
			// 一時的に復元したページを戻す
			Callable<Void> callReset = new Callable<Void>() {
				@Override
				public Void call() {

					if (pageController.getModel() == null || controllerContext == null) return null;
					
					pageController.turnInTemporary(controllerContext);
					return null;
				}
			};
	
			taskManager.runModalOnBackground(callReset);
	
			CmLog.debug("ReceiveAllData.processOnePage: turnInTemporary finished");
			
		} catch (Throwable e) {
			// エラーは無視する
		}
	}

	/**
	 * Sends uploading notifications for every waiting ticket that has a sound unit in this page's
	 * model; nothing is removed from the queue here.
	 */
	void processOneRestoredPage(NtPageController pc, List<Map<String, Object>> ticketDatas) {
		Map<String, IModel> soundUnitModels = collectSoundUnit(pc.getModel());
		if (soundUnitModels.size() == 0) return;
		
		for (Map<String,Object> ticketData : ticketDatas) {
			String ticket = (String) ticketData.get("ticket");
			if (soundUnitModels.containsKey(ticket)) {
				IModel model = soundUnitModels.get(ticket);
				String recordId = (String) ticketData.get("recordId");
				String url = (String) ticketData.get("url");
				notifyUploadingFile(ticket, recordId, url);
			}
		}
	}
	
	/**
	 * True only when the model tree holds a sound unit with this ticket. Any exception during the
	 * traversal returns false.
	 */
	public boolean hasSoundUnit(IModel model, String ticket) {
		try {
			Map<String, IModel> soundUnitModels = collectSoundUnit(model);
			if (soundUnitModels.size() == 0) return false;
			
			boolean contained = soundUnitModels.containsKey(ticket);
			if (contained) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Writes recordId and url straight onto the matching sound-unit model, with no UI
	 * notification, and appends the ticket to doneTicketList. Returns false when there is no match
	 * or an exception occurs.
	 */
	public boolean notifyUploadingFileToSoundUnit(IModel model, Map<String, Object> ticketData, List<String> doneTicketList) {
		boolean notified = false;
		try {
			Map<String, IModel> soundUnitModels = collectSoundUnit(model);
			if (soundUnitModels.size() == 0) return false;
			
			String ticket = (String) ticketData.get("ticket");
			
			boolean contained = soundUnitModels.containsKey(ticket);
			if (contained) {
				IModel soundUnit = soundUnitModels.get(ticket);
				String recordId = (String) ticketData.get("recordId");
				String url = (String) ticketData.get("url");

				soundUnit.setProperty("recordId", recordId);
				soundUnit.setProperty("url", url);
				
				notified = true;
				doneTicketList.add(ticket);
			}
		} catch (Exception e) {
		}
		
		return notified;
	}
		
	/**
	 * Walks the model tree with the transport traverser and indexes every "$soundunit" model by
	 * its ticket property. When two units share a ticket, the one visited later replaces the
	 * earlier one. A null ticket is stored under the null key, which HashMap allows.
	 */
	Map<String, IModel> collectSoundUnit(IModel model) {
		final Map<String, IModel> soundUnits = new HashMap<String, IModel>();

		// Transportパターンの遷移子作成
		ModelTraverser transportModelTraverser = NtFactoryMaps.createTransportModelTraverser();
		IModelVisitor visitor = new IModelVisitor() {
			@Override
			public void visit(IModel orgModel, ModelVisitContext aContext) {
				if (!"$soundunit".equals(orgModel.getModelType())) return;

				String ticket = orgModel.getPropertyAsString("ticket");
				soundUnits.put(ticket, orgModel);
			}
		};
				
		// モデル走査実行
		ModelVisitContext context = new ModelVisitContext(visitor);
		transportModelTraverser.traverse(model, context);
		
		return soundUnits;
	}
}
