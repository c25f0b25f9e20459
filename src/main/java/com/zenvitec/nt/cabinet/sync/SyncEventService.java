/*
 * Forwards DmDCSyncManager's sync lifecycle events to the UI. onCreate registers one handler per
 * event name for the start and end of main-list, library-item, shared-drive and shared-note syncs,
 * plus the preparation step. Each handler posts to the UI thread through CmTaskManager and calls
 * the matching static MainActivity handler with the current activity, which may be null. The
 * per-drive start event also refreshes a box cache on its own thread. A static counter, raised in
 * onStartCommand and lowered in onDestroy under the class lock, decides when the handlers are
 * removed, and the service stops itself once the main processes-end event has been handled.
 */
package com.zenvitec.nt.cabinet.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.ui.UiCurrentActivityManager;

/**
 * 同期処理中のイベントを受け取るためのService。
 */
public class SyncEventService extends Service {
	/**
	 * Static, so it spans service instances. It is read and written only while holding the
	 * SyncEventService.class lock, the same lock that guards registration and removal.
	 */
	private static int counter = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only through start
		// commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		CmLog.debug("SyncEventService_onCreate");

		// Registering under the class lock keeps this from interleaving with the removal in
		// onDestroy.
		synchronized (SyncEventService.class)
		{
			// Every handler below follows one pattern: log, post a runnable through
			// safeRunOnUIThread, and pass the event params to MainActivity. The current activity
			// is looked up when the runnable runs, not when the event arrives.
			DmDCSyncManager dcsm = DmDCSyncManager.getInstance();

			//==================================================
			// Handlerを登録していく
			// メインリストとユーザStorageの同期開始
			dcsm.putEventHandler("backgroundProcessesStart", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_PROCESSES_START");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_ProcessStart( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// メインリストとユーザStorageの同期終了
			dcsm.putEventHandler("backgroundProcessesEnd", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_PROCESSES_END");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_ProcessEnd( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
							// Only the processes-end event stops the service, and only after
							// MainActivity has handled it; the resulting onDestroy lowers the
							// counter and may detach all handlers.
							stopSelf();// stopSelfする
						}
					});
				}
			});
			// Itemのみの同期開始 
			dcsm.putEventHandler("libraryItemsSyncStart", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_LIBITEMS_START");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_LibraryItemsStart( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// Itemのみの同期終了 
			dcsm.putEventHandler("libraryItemsSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_LIBITEMS_END");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_LibraryItemsEnd( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// 同期のための準備開始
			dcsm.putEventHandler("backgroundProcessesBeforeStart", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_PROCESSES_BEFORE_START");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_BeforeProcess( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// 共有ドライブ個別同期開始
			dcsm.putEventHandler("sharedOneDriveSyncStart", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_SHAREDDRIVE_START");

					// Unlike the other handlers, this one captures the activity when the event
					// arrives, so the UI call and the cache thread both see the same activity.
					final FragmentActivity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivityOrNull();
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_OneDriveStart( curActivity, arg );
						}
					});

					// 参加可能BOXのキャッシュ更新は別スレッドで実行
					Thread t = new Thread(new Runnable() {
						@Override
						public void run()
						{
							// The drive id comes from the event's extra params; a null or
							// zero-length value skips the cache update and the thread ends at
							// once.
							String driveId = (String)arg.getExParams().get("driveId");
							if( (driveId != null) && (driveId.length() > 0) ){
								MainActivity.updateDriveAllowToParticipateBoxCache(curActivity,driveId,false,null);
							}
						}
					},"updateCacheThread");
					// invoke returns without waiting for this thread, so the UI post and the cache
					// update may finish in either order.
					t.start();
				}
			});
			// 共有ドライブ個別同期終了
			dcsm.putEventHandler("sharedOneDriveSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_SHAREDDRIVE_END");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_OneDriveEnd( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// 共有ドライブ同期全終了
			dcsm.putEventHandler("sharedDriveSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_SHAREDDRIVE_END");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_DrivesEnd( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});

			// 共有ノート同期開始
			dcsm.putEventHandler("sharedNotesSyncStart", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_NOTES_START");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_NotesStart( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// 共有ノート同期終了
			dcsm.putEventHandler("sharedNotesSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_NOTES_END");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_NotesEnd( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});

			// 共有ノート個別同期開始
			dcsm.putEventHandler("sharedOnenoteSyncStart", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_NOTE_START");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_OneNoteStart( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});
			// 共有ノート個別同期終了
			dcsm.putEventHandler("sharedOnenoteSyncEnd", new ICmEventHandler<DmIntentServiceEventParams>() {
				@Override
				public void invoke(final DmIntentServiceEventParams arg) {
					CmLog.debug("SyncEventService_SYNC_EVENT_NAME_A_NOTE_END");
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.syncEventHandler_Sd_OneNoteEnd( UiCurrentActivityManager.getInstance().getCurrentActivityOrNull(), arg );
						}
					});
				}
			});

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (SyncEventService.class)
		{
			// Each start request adds one, even though onCreate, and so registration, runs only
			// once per service instance.
			counter++;
		}

		CmLog.debug("SyncEventService_onStartCommand");
		// START_STICKY asks Android to recreate the service if its process is killed; a recreated
		// instance runs onCreate again and re-registers the handlers.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CmLog.debug("SyncEventService_onDestroy");

		synchronized (SyncEventService.class)
		{
			counter--;
			// For example, one start followed by one destroy takes the counter from 1 to 0, so the
			// handlers are removed; a value still above zero keeps them registered.
			if (counter <= 0)
			{
				// Listenerを外す
				DmDCSyncManager dcsm = DmDCSyncManager.getInstance();
				// These names match the keys used in onCreate, so removing them detaches this
				// service's handlers from the sync manager.
				dcsm.removeEventHandler("backgroundProcessesStart");				// メイン同期開始
				dcsm.removeEventHandler("backgroundProcessesEnd");				// メイン同期終了
				dcsm.removeEventHandler("libraryItemsSyncStart");				// Itemのみ同期開始
				dcsm.removeEventHandler("libraryItemsSyncEnd");					// Itemのみ同期終了
				dcsm.removeEventHandler("backgroundProcessesBeforeStart");		// プロセス開始準備
				dcsm.removeEventHandler("backgroundProcessDidNotStarted");		// 開始しなかった場合
				dcsm.removeEventHandler("sharedOneDriveSyncStart");			// 共有ドライブ同期個別開始
				dcsm.removeEventHandler("sharedOneDriveSyncEnd");				// 共有ドライブ同期個別終了
				dcsm.removeEventHandler("sharedDriveSyncEnd");				// 共有ドライブ同期全終了
				dcsm.removeEventHandler("sharedNotesSyncStart");					// 共有ノート同期開始
				dcsm.removeEventHandler("sharedNotesSyncEnd");					// 共有ノート同期終了
				dcsm.removeEventHandler("sharedOnenoteSyncStart");					// 共有ノート個別同期開始
				dcsm.removeEventHandler("sharedOnenoteSyncEnd");					// 共有ノート個別同期終了
			}
		}
	}
}
