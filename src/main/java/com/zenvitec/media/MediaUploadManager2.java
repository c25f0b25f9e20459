/*
 * Keeps two persisted queues of pending media work and sends them to the media server. One queue
 * holds file uploads keyed by ticket, the other holds title updates keyed by media or record ID.
 * Entries come from registFile and registTitle, are written to NtUserDefaults after changes, and
 * are restored when the singleton is built. Passes run on background threads, started by the idle
 * listener, by going online, by logout or sync, or right after a registration. Each pass refreshes
 * user info, logs in through MediaBgTask and blocks until the background task's completion
 * callback fires. A failed refresh or server call starts a five-second backoff that idle passes
 * respect.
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
import com.zenvitec.df.controller.IModelVisitor;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.ModelVisitContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.dvm.fw.IDvmDocumentEditor;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.media.service.MediaBgTask;
import com.zenvitec.media.service.MediaBgTaskForSetMediaTitle;
import com.zenvitec.media.service.MediaBgTaskForUpload;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboSettings;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.un.sound.UnSoundUnit;
import com.zenvitec.un.sound.UnSoundUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor registers this class as an idle listener, and destroy removes it; until then the
 * task manager keeps calling onIdle.
 */
public class MediaUploadManager2 implements CmTaskManager.IOnIdleProcess {
   /**
    * Singleton created on first use by SharedInstance.
    */
   private static MediaUploadManager2 _sharedInstance;

   /**
    * The UPLOAD_DATA_* values are the keys of each per-entry map, and those maps are persisted.
    * Changing a value would stop stored entries from being read back under the new key.
    */
   public static final String UPLOAD_DATA_TICKET = "ticket";
   public static final String UPLOAD_DATA_MEDIA_ID = "mediaId";
   public static final String UPLOAD_DATA_IS_MEDIA_ID = "isMediaId";
   public static final String UPLOAD_DATA_FILE_PATH = "filePath";
   public static final String UPLOAD_DATA_RECORD_ID = "recordId";
   public static final String UPLOAD_DATA_DOCUMENT_TITLE = "documentTitle";
   public static final String UPLOAD_DATA_MEDIA_TITLE = "mediaTitle";
   public static final String UPLOAD_DATA_DRIVE_ID = "driveId";
   public static final String UPLOAD_DATA_ROOM_ID = "roomId";
   public static final String UPLOAD_DATA_DOC_ID = "docId";
   public static final String UPLOAD_DATA_IS_COLLABO = "isCollabo";
   public static final String UPLOAD_DATA_IS_SHARE_NOTE_OWNER = "isShareNoteOwner";

   public static final String UPLOAD_DATA_URL = "url";
   /**
    * Maps ticket to upload-data map and is guarded by lockObjectForUploadFiles_.
    * restoreNeedsUploadDatas replaces the whole map rather than clearing it.
    */
   Map<String, Object> needsUploadFiles_;
   /**
    * Maps a target ID (a media ID or a record ID) to a map holding the document title, the media
    * title and the isMediaId flag.
    */
   Map<String, Object> needsUploadTitles_;

   /**
    * True while updateCabinetUserInfo is running; uploadFiles and uploadTitles return false during
    * that time instead of starting a second refresh.
    */
   boolean isUpdatingUserInfo_;

   /**
    * Each queue has its own lock, so title edits never wait on file edits and the reverse.
    */
   private static final Object lockObjectForUploadFiles_ = new Object();
   private static final Object lockObjectForUploadTitles_ = new Object();

   /**
    * Set by status 822 and cleared by status 0 in checkUploadError; restoreNeedsUploadDatas resets
    * it to false.
    */
   boolean isDiskFull_;

   public static final int SyncMediaUploadResult_Uploaded = 0;
   public static final int SyncMediaUploadResult_Error = 1;
   public static final int SyncMediaUploadResult_NeedTentativeRegistNotify = 2;
   public static final int SyncMediaUploadResult_ModifiedDocument = 3;
   public static final int SyncMediaUploadResult_Offline = 4;

   /**
    * Serializes file-upload passes: uploadFiles and the immediate upload thread in registFile both
    * hold it for their whole run, so at most one of them uploads at a time. uploadTitles does not
    * take it.
    */
   private static final Object lockObjectDoingSyncMediaUpload_ = new Object();
   /**
    * Set before the idle worker thread starts and cleared in its finally block, so onIdle does not
    * stack a second thread while one is running.
    */
   boolean isDoingsyncMediaUpload_;

   /**
    * Set by cancelSyncMediaUpload. The first check that sees it resets it to false, so one cancel
    * stops exactly one pass.
    */
   boolean cancelSyncMediaUpload_;

   /**
    * Non-null during the five-second backoff after a failure; onIdle and syncMediaUploadOnIdle do
    * nothing while it is set.
    */
   Timer retryTimer_;

   private MediaUploadManager2() {

      // Restores the queues before the idle listener is added, so onIdle never runs against maps
      // that have not been created yet.
      restoreNeedsUploadDatas();
      cancelSyncMediaUpload_ = false;
      retryTimer_ = null;

      CmTaskManager.getInstance().addOnIdleListener(this);
   }

   public void destroy() {
      CmTaskManager.getInstance().removeOnIdleListener(this);
   }

   /**
    * Creates the instance on the first call; the constructor restores the queues and registers for
    * idle callbacks.
    */
   public static MediaUploadManager2 SharedInstance() {
      if (_sharedInstance == null) {
         _sharedInstance = new MediaUploadManager2();
      }
      return _sharedInstance;
   }

   /**
    * Storage keys in NtUserDefaults for the two queues.
    */
   private static final String kMediaUploadFiles = "MMJMediaUploadFilesData";
   private static final String kMediaUploadTitles = "MMJMediaUploadTitlesData";

   /**
    * Replaces each queue with its stored map, or with an empty map when nothing is stored, and
    * clears both status flags.
    */
   public void restoreNeedsUploadDatas() {
      isUpdatingUserInfo_ = false;
      isDiskFull_ = false;

      NtUserDefaults userDefaults = NtUserDefaults.getInstance();

      // The stored value is read outside the lock; only the swap of the field happens under it.
      Map<String, Object> needsUploadFiles = userDefaults.getMapValue(kMediaUploadFiles);
      synchronized (lockObjectForUploadFiles_) {
         if (needsUploadFiles == null) {
            needsUploadFiles_ = new HashMap<String, Object>();
         }
         else {
            needsUploadFiles_ = needsUploadFiles;
         }
      }

      Map<String, Object> needsUploadTitles = userDefaults.getMapValue(kMediaUploadTitles);
      synchronized (lockObjectForUploadTitles_) {
         if (needsUploadTitles == null) {
            needsUploadTitles_ = new HashMap<String, Object>();
         }
         else {
            needsUploadTitles_ = needsUploadTitles;
         }
      }
   }

   /**
    * Empties both queues and persists the empty maps. Each map is cleared under its own lock and
    * then saved.
    */
   public void clearNeedsUploadDatas() {
      synchronized (lockObjectForUploadFiles_) {
         needsUploadFiles_.clear();
      }
      saveNeedsUploadFiles();

      synchronized (lockObjectForUploadTitles_) {
         needsUploadTitles_.clear();
      }
      saveNeedsUploadTitles();
   }

   @Override
   public void onIdle() {
      // Guards in order: backoff active, no editor window, no open note, pass already running. Any
      // one of them skips this idle tick.
      if (retryTimer_ != null) {
         return;
      }
      NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
      if (editorWindowController == null) {
         return;
      }
      NtNoteController mainSheet = editorWindowController.getMainSheet();
      if (mainSheet == null) {
         return;
      }
      if (isDoingsyncMediaUpload_) {
         return;
      }
      syncMediaUploadOnIdle();
   }

   /**
    * Called from onIdle and didChangeConnectionMode. The flag is set on the calling thread before
    * the worker starts, so the very next onIdle already sees it.
    */
   void syncMediaUploadOnIdle() {
      if (retryTimer_ != null) {
         return;
      }
      isDoingsyncMediaUpload_ = true;
      Thread taskThread = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               // When the operation queue is busy the pass is skipped. The finally block still
               // clears the flag, so a later idle tick tries again.
               if (MediaUtil.busyOperationQueue()) {
                  return;
               }
               // Files go before titles, both with isWait false; their return values are not used
               // here.
               if (MediaUploadManager2.this.needsUploadFiles()) {
                  MediaUploadManager2.this.uploadFiles(false);
               }
               if (MediaUploadManager2.this.needsUploadTitles()) {
                  MediaUploadManager2.this.uploadTitles(false);
               }
            } finally {
               MediaUploadManager2.this.isDoingsyncMediaUpload_ = false;
            }
         }
      });
      taskThread.start();
   }

   /**
    * ログアウト時の同期メディアアップロード
    * 
    * @return true 送信完了（もしくは対象無し）＼n false 送信失敗
    */
   public boolean syncMediaUploadForLogout() {
      // Runs on the caller's thread with isWait true and stops at the first failure. Entries can
      // still remain after both calls succeed: uploadFiles skips entries when both sync and
      // collabo are off, and uploadTitles returns true without sending when sync is off or the
      // user type is not 4. The final check turns such leftovers into false.
      if (needsUploadFiles()) {
         if (!uploadFiles(true)) {
            return false;
         }
      }
      if (needsUploadTitles()) {
         if (!uploadTitles(true)) {
            return false;
         }
      }
      if (isNeedSyncMediaUpload()) {
         // 送信後も未送信データが残っている場合
         return false;
      }
      return true;
   }

   /**
    * 非同期メディアアップロード（完了時にcompletionを実行）
    */

   public void syncMediaUploadForSync(final Runnable completion) {
      // Runs one pass on a new thread. Cancel is checked before files and again between files and
      // titles. completion runs in the finally block on that worker thread, whether the pass
      // finished, was cancelled or threw.
      Thread taskThread = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               // Consumes a pending cancel here so it does not also stop a later pass.
               if (cancelSyncMediaUpload_) {
                  cancelSyncMediaUpload_ = false;
                  return;
               }
               if (needsUploadFiles()) {
                  uploadFiles(false);
               }
               if (cancelSyncMediaUpload_) {
                  cancelSyncMediaUpload_ = false;
                  return;
               }
               if (needsUploadTitles()) {
                  uploadTitles(false);
               }
            } finally {
               completion.run();
            }
         }
      });
      taskThread.start();
   }

   /**
    * Only sets the flag. It takes effect at the next check: before files, between files and
    * titles, or after each successfully uploaded file inside uploadFiles.
    */
   void cancelSyncMediaUpload() {
      cancelSyncMediaUpload_ = true;
   }

   /**
    * True when some file entry still has an existing file on disk, or when some title entry has a
    * non-empty ID.
    */
   boolean isNeedSyncMediaUpload() {
      if (needsUploadFiles()) {
         return true;
      }
      if (needsUploadTitles()) {
         return true;
      }
      return false;
   }

   // MARK:- Utility

   public Map<String, Object> uploadFileDataForTicket(String ticket) {
      // Returns null when the ticket is not queued.
      return (Map<String, Object>) needsUploadFiles_.get(ticket);
   }

   /**
    * The removal is persisted right away, so a restart does not upload the entry again.
    */
   public void removeUploadFileDataForTicket(String ticket) {
      synchronized (lockObjectForUploadFiles_) {
         needsUploadFiles_.remove(ticket);
      }
      saveNeedsUploadFiles();
   }

   /**
    * Writes the whole map while holding its lock, so no register or remove can change it during
    * the write.
    */
   void saveNeedsUploadFiles() {
      NtUserDefaults userDefaults = NtUserDefaults.getInstance();

      synchronized (lockObjectForUploadFiles_) {
         userDefaults.setValue(kMediaUploadFiles, needsUploadFiles_);
      }
   }

   /**
    * Same lookup for the titles queue; returns null when the ID is not queued.
    */
   public Map<String, Object> uploadTitleDataForTicket(String targetID) {
      return (Map<String, Object>) needsUploadTitles_.get(targetID);
   }

   /**
    * Removes one title entry and persists the queue at once.
    */
   public void removeUploadTitleDataForTicket(String targetID) {
      synchronized (lockObjectForUploadTitles_) {
         needsUploadTitles_.remove(targetID);
      }
      saveNeedsUploadTitles();
   }

   public void saveNeedsUploadTitles() {
      NtUserDefaults userDefaults = NtUserDefaults.getInstance();

      synchronized (lockObjectForUploadTitles_) {
         userDefaults.setValue(kMediaUploadTitles, needsUploadTitles_);
      }
   }

   /**
    * Changes the document title only of an entry that is already queued and does not persist it.
    * Callers must call saveNeedsUploadFiles afterwards, as notifyDocumentTitleChanged does.
    */
   public void setDocumentTitle(String title, String ticket) {

      synchronized (lockObjectForUploadFiles_) {

         Map<String, Object> uploadData = (Map<String, Object>) needsUploadFiles_.get(ticket);
         if (uploadData == null) {
            return;
         }
         uploadData.put(MediaUploadManager2.UPLOAD_DATA_DOCUMENT_TITLE, title);
         needsUploadFiles_.put(ticket, uploadData);
      }

   }

   /**
    * Collects the drive ID, document title, document ID and collabo flag from the document. A room
    * ID is read from the "MMJNsShareSettings" settings only for collabo documents.
    */
   public void registFile(String offlineFilePath, String ticket, String mediaTitle, final NtDocument document, boolean isUploadNow) {

      String driveId = document.getDriveID();
      String documentTitle = document.getDocumentTitle();
      String docId = document.getDocumentID();
      boolean isCollabo = document.isCollabo();
      String roomId = null;
      if (isCollabo) {
         NsCollaboSettings collaboSettings = (NsCollaboSettings) document.getDocumentSettingsForType("MMJNsShareSettings");
         roomId = collaboSettings.getRoomId();
      }
      registFile(offlineFilePath, ticket, mediaTitle, driveId, documentTitle, docId, isCollabo, roomId, isUploadNow);
   }

   /**
    * Builds one queue entry whose media ID equals its ticket. A null media title becomes an empty
    * string, and null drive, room or document IDs are left out, so uploadFile's containsKey checks
    * yield null for them. The entry is queued and persisted before any upload attempt, so a
    * skipped or failed immediate upload leaves it for later idle or sync passes.
    */
   public void registFile(String offlineFilePath, String ticket, String mediatitle, String driveId, String documentTitle, String docId, final boolean isCollabo, String roomId, boolean isUploadNow) {

      boolean isShareNoteOwner = NsCollaboCommand.isShareNoteOwner();

      final Map<String, Object> uploadData = new HashMap<String, Object>();
      uploadData.put(UPLOAD_DATA_TICKET, ticket);
      uploadData.put(UPLOAD_DATA_MEDIA_ID, ticket);
      uploadData.put(UPLOAD_DATA_FILE_PATH, offlineFilePath);
      uploadData.put(UPLOAD_DATA_DOCUMENT_TITLE, documentTitle);
      uploadData.put(UPLOAD_DATA_IS_COLLABO, isCollabo);
      uploadData.put(UPLOAD_DATA_IS_SHARE_NOTE_OWNER, isShareNoteOwner);
      if (mediatitle != null) {
         uploadData.put(UPLOAD_DATA_MEDIA_TITLE, mediatitle);
      }
      else {
         uploadData.put(UPLOAD_DATA_MEDIA_TITLE, "");
      }
      if (driveId != null) {
         uploadData.put(UPLOAD_DATA_DRIVE_ID, driveId);
      }
      if (roomId != null) {
         uploadData.put(UPLOAD_DATA_ROOM_ID, roomId);
      }
      if (docId != null) {
         uploadData.put(UPLOAD_DATA_DOC_ID, docId);
      }

      {

         synchronized (lockObjectForUploadFiles_) {
            needsUploadFiles_.put(ticket, uploadData);

            saveNeedsUploadFiles();
         }
      }

      // The immediate upload needs three things: the caller asked for it, the network is
      // available, and either sync is on or the document is collabo.
      if (isUploadNow == false) {
         return;
      }

      if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
         return;
      }

      if (CabinetUserUtils.isUseSync() == false && isCollabo == false) {
         return;
      }

      Thread taskThread = new Thread(new Runnable() {
         @Override
         public void run() {
            // Waits for the operation queue before taking the upload lock, then runs the whole
            // upload under lockObjectDoingSyncMediaUpload_ so it cannot overlap an uploadFiles
            // pass.
            MediaUtil.waitOperationQueue();
            synchronized (lockObjectDoingSyncMediaUpload_) {
               CmLog.info("MediaUploadManager2:registFile:uploadProcess:Start");
               // A null result means the refresh failed and the backoff has started; the entry
               // stays queued.
               CsDCUserInfo userInfo = updateCabinetUserInfo(false/*isWait*/);

               if (userInfo == null) {
                  return;
               }
               if (MediaBgTask.login(userInfo) == false) {
                  return;
               }
               if (MediaBgTask.login(userInfo) == false) {
                  return;
               }

               // The return value is not used. On success the completion callback removes the
               // entry through notifyUploadedFile.
               uploadFile(uploadData, userInfo, false/*isWait*/);
               CmLog.info("MediaUploadManager2:registFile:uploadProcess:End");
            } // synchronized
         }
      });
      taskThread.start();
   }

   /**
    * 同期メディアのタイトルを登録する
    * 
    * @param title
    *            タイトル
    * @param documentTitle
    *            ドキュメントタイトル
    * @param targetID
    *            メディアID またはレコードID
    * @param isMediaId
    *            targetIDがメディアIDの場合true
    * @param isSave
    *            trueの場合、保存してすぐに送信する
    */
   public void registTitle(String title, String documentTitle, String targetID, boolean isMediaId, boolean isSave) {
      Map<String, Object> uploadData = new HashMap<String, Object>();
      uploadData.put(UPLOAD_DATA_DOCUMENT_TITLE, documentTitle);
      uploadData.put(UPLOAD_DATA_MEDIA_TITLE, title);
      uploadData.put(UPLOAD_DATA_IS_MEDIA_ID, isMediaId);
      if (targetID == null || targetID.length() == 0) {
         return;
      }

      synchronized (lockObjectForUploadTitles_) {
         needsUploadTitles_.put(targetID, uploadData);
         // When isSave is false the entry lives only in memory until someone calls
         // saveNeedsUploadTitles.
         if (isSave) {
            saveNeedsUploadTitles();
            if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
               return;
            }

            Thread taskThread = new Thread(new Runnable() {
               @Override
               public void run() {
                  uploadTitles(false);
               }
            });
            taskThread.start();
         }
      }
   }

   /**
    * Blocks the caller until the refresh callback signals waitEvent, and passes the user info back
    * through the "result" slot of a CmContext. Returns null on any error. With isWait false the
    * wait screen is suppressed for the whole call.
    */
   CsDCUserInfo updateCabinetUserInfo(final boolean isWait) {
      final CmContext context = new CmContext();

      isUpdatingUserInfo_ = true;

      final ManualResetEvent waitEvent = new ManualResetEvent(false);

      // The AsyncTask on the thread pool only starts the asynchronous cache refresh; the result
      // arrives later in the callback.
      final AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... params) {
            CabinetUserManager cabinetUserManager = CabinetUserManager.getInstance();

            FragmentActivity fragmentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            cabinetUserManager.UpdateUserInfoCacheAsync(new ICsCloudServiceExecutorCallBack() {
               @Override
               public void callBack(CsResponseBaseAbstract response) {
                  // A response with errorCode 0 counts as success, and the user info is then read
                  // from system settings. A null response or any other code starts the backoff and
                  // leaves result unset, so the method returns null.
                  if (response != null && response.errorCode == 0) {
                     CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

                     context.setExtData("result", userInfo);
                  }
                  else {
                     startRetryTimer();
                  }

                  // Signalled in both branches so that waitOne below always returns once the
                  // callback runs.
                  waitEvent.set();
               }
            },
                  CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,

                  fragmentActivity);

            return null;
         }
      };

      CmTaskManager taskManager = CmTaskManager.getInstance();
      if (isWait == false) {
         taskManager.suppressWaitScreen(true);
      }
      try {
         updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

         // If starting the task or waiting throws, the backoff starts and the method returns null.
         waitEvent.waitOne();
      } catch (Exception e) {
         startRetryTimer();
      } finally {
         if (isWait == false) {
            taskManager.suppressWaitScreen(false);
         }
      }

      isUpdatingUserInfo_ = false;

      return (CsDCUserInfo) context.getExtData("result", null);
   }

   /**
    * Decides eligibility before contacting the server. userInfo must be non-null; an entry with a
    * room ID is always eligible; an entry without one needs user type 4 and a non-null userId. For
    * example, a personal entry with userType 2 returns false right away, which ends the whole
    * uploadFiles pass.
    */
   boolean uploadFile(Map<String, Object> uploadData, CsDCUserInfo userInfo, boolean isWait) {
      String documentTitle = (String) uploadData.get(UPLOAD_DATA_DOCUMENT_TITLE);
      String offlineFilePath = (String) uploadData.get(UPLOAD_DATA_FILE_PATH);
      final String ticket = (String) uploadData.get(UPLOAD_DATA_TICKET);
      String mediaId = (String) uploadData.get(UPLOAD_DATA_MEDIA_ID);
      String mediaTitle = uploadData.containsKey(UPLOAD_DATA_MEDIA_TITLE) ? (String) uploadData.get(UPLOAD_DATA_MEDIA_TITLE) : "";
      String driveId = uploadData.containsKey(UPLOAD_DATA_DRIVE_ID) ? (String) uploadData.get(UPLOAD_DATA_DRIVE_ID) : null;
      String roomId = uploadData.containsKey(UPLOAD_DATA_ROOM_ID) ? (String) uploadData.get(UPLOAD_DATA_ROOM_ID) : null;

      boolean isEnterCabinet = false;
      if (userInfo == null) {
         return false;
      }
      else if (roomId == null) {
         if (userInfo.userType == 4 && userInfo.userId != null) {
            isEnterCabinet = true;
         }
      }
      else {
         isEnterCabinet = true;
      }

      if (isEnterCabinet == false) {
         return false;
      }

      if (isWait == false) {
         CmTaskManager.getInstance().suppressWaitScreen(true);
      }

      // Holds true only when the callback succeeds; otherwise the default false is returned.
      final CmContext _context = new CmContext();
      final ResetableEvent _resetableEvent = new ResetableEvent(false, true);

      MediaBgTaskForUpload.IMediaBgTaskForUploadCompleteAction completionBlock = new MediaBgTaskForUpload.IMediaBgTaskForUploadCompleteAction() {
         @Override
         public void action(int statusCode, String inTicket) {
            // Updates the disk-full flag before deciding whether the call succeeded.
            checkUploadError(statusCode);
            try {
               // A nonzero status or an empty returned ticket starts the backoff and leaves the
               // entry queued.
               if (statusCode != 0 || inTicket == null || inTicket.length() == 0) {
                  startRetryTimer();
                  CmLog.error("MediaUploadError : statusCode = %d", statusCode);
                  return;
               }

               // Removes and persists the queue entry, then tells the open note that this ticket
               // was uploaded.
               notifyUploadedFile(inTicket);
               _context.setExtData("result", true);
            } finally {
               CmLog.info("doBgTaskUpload:UploadMediaFile:End:ticket = {0}", ticket);
               _resetableEvent.set();
            }
         }
      };

      MediaBgTaskForUpload bgTask = new MediaBgTaskForUpload(MediaBgTask.IMediaAction.NOP, completionBlock);

      // The date sent is the time of this upload call.
      Date recDate = new Date();
      String recorderName = MediaUtil.makeRecorderName();

      bgTask.setShareFile(offlineFilePath);
      // The title on the server is built by MediaUtil.titleOnMediaServer from the media title and
      // the document title.
      bgTask.setTitle(MediaUtil.titleOnMediaServer(mediaTitle, documentTitle));
      bgTask.setRoomId(roomId);
      bgTask.setDriveId(driveId);
      bgTask.setNickname(recorderName);
      bgTask.setDate(recDate);
      bgTask.setTicket(ticket);
      bgTask.setTargetId(mediaId);
      // Always true, because registFile stores the ticket as the media ID.
      bgTask.setIsMediaId(true);
      CmLog.info("MediaUpload:Start:ticket = %s", ticket);
      // doInBackground is called directly on this thread, and waitOne then blocks until the
      // completion callback sets the event.
      bgTask.doInBackground();
      try {
         _resetableEvent.reset();
         _resetableEvent.waitOne();
      } catch (InterruptedException e) {
         CmLog.error("MediaUploadError : error = %s", e.toString());
      }

      if (isWait == false) {
         CmTaskManager.getInstance().suppressWaitScreen(false);
      }

      // Returns false when the call failed or the wait was interrupted.
      return _context.getExtData("result", false);
   }

   /**
    * Removes the queued entry first, whether or not a note is open. The recordings controller gets
    * the first chance to handle the ticket; only if it declines is a MediaUploadedEventContext
    * broadcast to the current page's descendants, not including the page itself.
    */
   void notifyUploadedFile(String ticket) {
      removeUploadFileDataForTicket(ticket);

      NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
      if (editorWindowController == null) {
         return;
      }
      NtNoteController mainSheet = editorWindowController.getMainSheet();
      if (mainSheet == null) {
         return;
      }

      VcRecordingsController recordingsController = mainSheet.getRecordingsController();
      if (recordingsController != null) {
         if (recordingsController.notifyUploadedFile(ticket)) {
            return;
         }
      }

      NtPageController pageController = mainSheet.getCurrentPage();
      if (pageController == null) {
         return;
      }

      MediaUploadedEventContext context = new MediaUploadedEventContext();
      context.ticket = ticket;
      context.uploaded = true;
      pageController.broadcastEventToDescendent(context, false/*inclusive*/);
   }

   /**
    * A null ticket counts as uploaded. Otherwise "uploaded" means "not in the queue", so a queued
    * entry whose file is gone still reports false.
    */
   public boolean isUploaded(String ticket) {
      if (ticket == null) {
         return true;
      }
      boolean isUpdateProcess = this.needsUploadFiles_.containsKey(ticket);
      if (isUpdateProcess == false) {
         return true;
      }
      return false;
   }

   void checkUploadError(int statusCode) {
      // Only status 0 clears the flag and only 822 sets it; every other code leaves it unchanged.
      switch (statusCode) {
         case 0: {
            // 成功　＝＞　フラグクリア
            isDiskFull_ = false;
            break;
         }
         case 822: {
            // ディスク満杯
            if (isDiskFull_ == false) {
               isDiskFull_ = true;
            }
            else {
               return;
            }
            break;
         }
         default: {
            // 何もしない
            break;
         }
      }
   }

   /**
    * 同期メディアのファイルを送信
    * 
    * @return true 送信完了（もしくは対象無し）＼n false 送信失敗
    */
   public boolean uploadFiles(final boolean isWait) {
      synchronized (lockObjectDoingSyncMediaUpload_) {
         if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
            return false;
         }
         // Read once, so changing the sync setting mid-pass has no effect on this pass.
         boolean isSync = CabinetUserUtils.isUseSync();
         if (isUpdatingUserInfo_) {
            return false;
         }

         // Waits for the operation queue while holding the upload lock, so registFile's immediate
         // upload waits behind this pass.
         MediaUtil.waitOperationQueue();

         Map<String, Object> uploadFiles;
         List<String> tickets;
         synchronized (lockObjectForUploadFiles_) {
            uploadFiles = new HashMap<String, Object>(needsUploadFiles_);
            tickets = new ArrayList<String>(uploadFiles.keySet());
         }
         // With an empty queue it returns true before any user-info refresh or login.
         if (tickets.size() == 0) {
            return true;
         }

         CsDCUserInfo userInfo = updateCabinetUserInfo(false/*isWait*/);

         if (userInfo == null) {
            return false;
         }
         if (userInfo.userId == null) {
            return false;
         }
         if (MediaBgTask.login(userInfo) == false) {
            return false;
         }

         boolean isUploaded = false;
         for (String ticket : tickets) {
            Map<String, Object> uploadData = (Map<String, Object>) uploadFiles.get(ticket);
            if (uploadData == null) {
               continue;
            }
            boolean isCollabo = CmUtils.toBool(uploadData.get(UPLOAD_DATA_IS_COLLABO));
            // For example, a personal entry with sync off is skipped here but stays queued.
            if (isSync == false && isCollabo == false) {
               // 同期もコラボも無効なデータは送信しない
               continue;
            }
            String offlineFilePath = (String) uploadData.get(UPLOAD_DATA_FILE_PATH);
            // Entries whose file no longer exists are skipped and stay queued. needsUploadFiles
            // ignores them too, so they never trigger an idle pass on their own.
            if (offlineFilePath != null && isFileExist(offlineFilePath)) {
               CmLog.info("MediaUploadManager2:uploadFiles:uploadProcess:Start");

               boolean result = uploadFile(uploadData, userInfo, isWait);

               CmLog.info("MediaUploadManager2:uploadFiles:uploadProcess:End");

               // The first failed file ends the pass, and any files after it wait for the next
               // pass.
               if (result == false) {
                  return false;
               }
               // Cancel is checked only after a file uploads successfully.
               if (cancelSyncMediaUpload_) {
                  cancelSyncMediaUpload_ = false;
                  return false;
               }
               isUploaded = true;
            }
         }

         // In waiting mode, after at least one upload, it waits for the operation queue to drain
         // before returning.
         if (isUploaded && isWait) {
            MediaUtil.waitOperationQueue();
         }

         return true;
      }
   }

   /**
    * 同期メディアのタイトルを送信
    * 
    * @return true 送信完了（もしくは対象無し）＼n false 送信失敗
    */
   public boolean uploadTitles(final boolean isWait) {
      if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
         return false;
      }
      boolean isEnable = CabinetUserUtils.isUseSync();
      if (isEnable == false) {
         return true;
      }

      if (isUpdatingUserInfo_) {
         return false;
      }

      // Takes a snapshot of the keys; each entry is looked up again below because the queue can
      // change between the two steps.
      List<String> targetIDs;
      synchronized (lockObjectForUploadTitles_) {
         targetIDs = new ArrayList<String>(needsUploadTitles_.keySet());
      }
      if (targetIDs.size() == 0) {
         return true;
      }

      CsDCUserInfo userInfo = updateCabinetUserInfo(isWait);

      if (userInfo == null) {
         return false;
      }
      if (userInfo.userId == null) {
         return false;
      }
      if (userInfo.userType != 4) {
         // 対象外のユーザーは送信しない
         return true;
      }
      if (MediaBgTask.login(userInfo) == false) {
         return false;
      }

      // Builds two batches because each server call carries one isMediaId flag for the whole
      // batch.
      Map<String, String> mediaIdTitles = new HashMap<String, String>();
      Map<String, String> noMediaIdTitles = new HashMap<String, String>();

      for (String targetID : targetIDs) {
         if (targetID.length() == 0) {
            continue;
         }
         // Read under the titles lock. An entry removed since the key snapshot comes back as null
         // and is skipped.
         Map<String, Object> uploadData;
         synchronized (lockObjectForUploadTitles_) {
            uploadData = (Map<String, Object>) needsUploadTitles_.get(targetID);
         }
         if (uploadData == null) {
            continue;
         }
         // "title" here is the document title, which is combined with the media title below.
         String title = (String) uploadData.get(UPLOAD_DATA_DOCUMENT_TITLE);
         String mediaTitle = "";
         if (uploadData.containsKey(UPLOAD_DATA_MEDIA_TITLE)) {
            mediaTitle = (String) uploadData.get(UPLOAD_DATA_MEDIA_TITLE);
         }
         boolean isMediaId = CmUtils.toBool(uploadData.get(UPLOAD_DATA_IS_MEDIA_ID));
         String titleOnMediaServer = MediaUtil.titleOnMediaServer(mediaTitle, title);
         if (isMediaId) {
            mediaIdTitles.put(targetID, titleOnMediaServer);
         }
         else {
            noMediaIdTitles.put(targetID, titleOnMediaServer);
         }
      }

      // The media-ID batch goes first, and its failure means the record-ID batch is not sent in
      // this pass.
      if (mediaIdTitles.size() > 0 && this.uploadTitle(mediaIdTitles, true, userInfo) == false) {
         return false;
      }
      if (noMediaIdTitles.size() > 0 && this.uploadTitle(noMediaIdTitles, false, userInfo) == false) {
         return false;
      }
      return true;
   }

   /**
    * Sends one batch and blocks until the callback fires. Only the IDs the server reports as
    * completed are removed and persisted; the rest stay queued. Status 0 returns true even when
    * some IDs were not completed.
    */
   boolean uploadTitle(Map<String, String> titles, boolean isMediaId,
         CsDCUserInfo userInfo) {
      final List<String> completedTargetIDs = new ArrayList<String>();

      final CmContext _context = new CmContext();
      final ResetableEvent _resetableEvent = new ResetableEvent(false, true);

      // The wait screen is suppressed here regardless of the caller's isWait.
      CmTaskManager.getInstance().suppressWaitScreen(true);

      MediaBgTaskForSetMediaTitle.IMediaBgTaskForSetMediaTitleCompleteAction completionBlock = new MediaBgTaskForSetMediaTitle.IMediaBgTaskForSetMediaTitleCompleteAction() {
         @Override
         public void action(int statusCode, List<String> completedTargetIds) {
            try {
               if (statusCode != 0) {
                  CmLog.error("MediaTitleError : statusCode = %d", statusCode);
                  startRetryTimer();
                  return;
               }

               completedTargetIDs.addAll(completedTargetIds);
               _context.setExtData("result", true);
            } finally {
               CmLog.info("MediaTitle:End:targetId = %s", completedTargetIDs);
               _resetableEvent.set();
            }
         }
      };

      MediaBgTaskForSetMediaTitle bgTaskForSetMediaTitle = new MediaBgTaskForSetMediaTitle(MediaBgTask.IMediaAction.NOP, completionBlock);

      List<String> targetIDs = new ArrayList<String>(titles.keySet());
      for (String targetID : targetIDs) {
         String title = titles.get(targetID);
         bgTaskForSetMediaTitle.setTitle(targetID, title);
      }
      bgTaskForSetMediaTitle.setIsMediaId(isMediaId);
      bgTaskForSetMediaTitle.setUserInfo(userInfo);
      CmLog.info("MediaTitle:Start:targetIds = %s", titles);
      bgTaskForSetMediaTitle.doInBackground();
      try {
         _resetableEvent.reset();
         _resetableEvent.waitOne();
      } catch (InterruptedException e) {
         CmLog.error("MediaTitleError : error = %s", e.toString());
      }

      // Removal and saving happen under one lock hold, so the persisted queue matches the
      // in-memory one.
      synchronized (lockObjectForUploadTitles_) {
         for (String targetId : completedTargetIDs) {
            needsUploadTitles_.remove(targetId);
         }
         saveNeedsUploadTitles();
      }

      CmTaskManager.getInstance().suppressWaitScreen(false);

      return _context.getExtData("result", false);
   }

   // MARK:- Property

   public boolean needsUploadFiles() {
      synchronized (lockObjectForUploadFiles_) {
         List<String> tickets = new ArrayList<String>(needsUploadFiles_.keySet());
         for (String ticket : tickets) {
            Map<String, Object> uploadData = (Map<String, Object>) needsUploadFiles_.get(ticket);
            if (uploadData == null) {
               continue;
            }
            String filePath = (String) uploadData.get(UPLOAD_DATA_FILE_PATH);
            if (filePath != null && isFileExist(filePath)) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Returns true at the first non-empty key; empty keys are never counted as pending.
    */
   public boolean needsUploadTitles() {
      synchronized (lockObjectForUploadTitles_) {
         List<String> targetIDs = new ArrayList<String>(needsUploadTitles_.keySet());
         for (String targetID : targetIDs) {
            if (targetID.length() == 0) {
               continue;
            }
            return true;
         }
         return false;
      }
   }

   /**
    * Re-registers a title for every sound unit in the document, using the sound-button label as
    * the media title. A record ID is used in preference to a media ID. isSave is false, so nothing
    * is sent here. Titles are then persisted once, and every queued file entry with this document
    * ID gets the new document title, followed by a single save when any changed.
    */
   public void notifyDocumentTitleChanged(IDvmDocumentEditor documentEditor, String title) {

      Map<String, Object> soundUnitIdentifiers = UnSoundUtil.soundUnitIdentifiers(documentEditor.getModelManager().getRootModel(), NtFactoryMaps.createIdentifierModelTraverser(),
            new IModelVisitor() {
               public void visit(IModel model, ModelVisitContext visitContext) {
                  if ("$soundunit".equals(model.getModelType())) {
                     UnSoundUnit.visitModelForUnitID(model, visitContext);
                  }
               }
            });
      for (String key : soundUnitIdentifiers.keySet()) {
         IModel model = (IModel) NsCollaboUtils.GetValue(soundUnitIdentifiers, key);
         String recordId = model.getPropertyAsString("recordId");
         String mediaId = model.getPropertyAsString("mediaId");

         if (recordId != null) {
            registTitle(CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON), title, recordId, false, false);
         }
         else if (mediaId != null) {
            registTitle(CmUtils.loadString(R.string.SCHOOL_SOUND_BUTTON), title, mediaId, true, false);
         }
      }

      // Recordings are handled by VcRecordingsManager before the titles queue is saved.
      VcRecordingsManager.uploadTitlesForNoteTitle(title, documentEditor);
      saveNeedsUploadTitles();

      Map<String, Object> newUploadFiles;
      List<String> tickets;
      synchronized (lockObjectForUploadFiles_) {
         // 走査用にコピーを作成する
         newUploadFiles = new HashMap<String, Object>(needsUploadFiles_);
         tickets = new ArrayList<String>(newUploadFiles.keySet());
      }
      boolean isChanged = false;
      for (String ticket : tickets) {
         Map<String, Object> uploadData = (Map<String, Object>) newUploadFiles.get(ticket);
         String docId = (String) uploadData.get(UPLOAD_DATA_DOC_ID);
         // Entries are matched on the document ID stored at registration time.
         if (docId != null && docId.equals(documentEditor.getDocumentID())) {
            setDocumentTitle(title, ticket);
            isChanged = true;
         }
      }
      if (isChanged) {
         saveNeedsUploadFiles();
      }
   }

   // MARK:- Static Util

   public static boolean isFileExist(String filePath) {
      File file = new File(filePath);
      return file.exists();
   }

   // MARK:- Delegate
   public void prepare() {
   }

   /**
    * Going online ends any backoff so a pass can start at once, then syncs the voice playlist.
    * Going offline does nothing.
    */
   public void didChangeConnectionMode(boolean isOnline) {
      CmLog.debug("didChangeConnectionMode");
      if (isOnline) {
         clearRetryTimer();
         syncMediaUploadOnIdle();

         syncVoicePlayList();
      }
   }

   /**
    * Cancels the pending timer task; calling it with no timer set does nothing.
    */
   void clearRetryTimer() {
      if (retryTimer_ != null) {
         retryTimer_.cancel();
         retryTimer_ = null;
      }
   }

   /**
    * Schedules a one-shot task 5000 ms out that clears the timer. For example, after a failure at
    * time t, idle ticks before t plus 5 seconds are skipped and later ticks resume uploads.
    */
   void startRetryTimer() {
      retryTimer_ = new Timer();
      retryTimer_.schedule(new TimerTask() {
         public void run() {
            clearRetryTimer();
         }
      }, 1000 * 5);
   }

   public void onDocumentEditStart() {
      syncVoicePlayList();
   }

   /**
    * Hops to a background thread and then posts to the UI thread. It skips when there is no editor
    * window, no open note, no document, or the document is read-only.
    */
   public void syncVoicePlayList() {
      CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
         public void run() {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
               public void run() {
                  NtEditorWindowController editorWindowController = NtEditorWindowController.getInstance();
                  if (editorWindowController == null)
                     return;
                  NtNoteController mainSheet = editorWindowController.getMainSheet();
                  if (mainSheet == null)
                     return;

                  NtDocument mainDocument = mainSheet.getDocument();
                  if (mainDocument == null) {
                     return;
                  }

                  if (mainDocument.isReadOnly()) {
                     return;
                  }

                  VcRecordingsController recordingsController = mainSheet.getRecordingsController();
                  if (recordingsController != null) {
                     recordingsController.syncRecordingsFromMediaServer();
                  }
               }
            });
         }
      }, null, null);
   }

   /**
    * Any exception from the traversal is swallowed, and the method returns false.
    */
   public boolean hasSoundUnit(IModel rootModel, String ticket) {
      try {
         Map<String, IModel> dic = collectSoundUnit(rootModel);
         if (dic.size() == 0) {
            return false;
         }
         if (dic.containsKey(ticket)) {
            return true;
         }
         return false;
      } catch (Exception e) {
      }
      return false;
   }

   /**
    * Walks the model with the transport traverser and keys each $soundunit model by its "ticket"
    * property. When two units share a ticket, the later one visited replaces the earlier one.
    */
   Map<String, IModel> collectSoundUnit(IModel rootModel) {
      final Map<String, IModel> soundUnits = new HashMap<String, IModel>();

      ModelTraverser traverser = NtFactoryMaps.createTransportModelTraverser();

      IModelVisitor visitor = new IModelVisitor() {
         public void visit(IModel model, ModelVisitContext visitContext) {
            String modelType = model.getModelType();
            if ("$soundunit".equals(modelType) == false) {
               return;
            }
            String ticket = model.getPropertyAsString("ticket");
            soundUnits.put(ticket, model);
         }
      };

      traverser.traverse(rootModel, new ModelVisitContext(visitor));

      return soundUnits;
   }

}
