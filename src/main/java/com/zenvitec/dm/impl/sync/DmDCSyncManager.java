/*
 * Runs the app's cloud sync: it builds a bitmask sync mode, fetches the user's server credentials,
 * locks the user on the server, and queues an ordered list of intent-service controllers covering
 * private drive, library items and shared drives. The shared DmDCSyncManager instance holds the
 * running mode; it is non-zero from start until the final after-process service unlocks the user,
 * or until user-info or lock setup fails. Mode checks and starts go through
 * CmTaskManager.safeRunOnUIThread, while the setup work runs through DmAsyncTaskLoaderHelper.
 * Static flags carry stop and error state from the running services to the final recovery
 * bookkeeping.
 */
package com.zenvitec.dm.impl.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvitec.Config;
import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsCloudServiceStateMachine;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.CsLockUserExecutor;
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack;
import com.zenvitec.cs.dc.params.CsLockUserParam;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsLockUserResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmAsyncTaskLoaderHelper;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.sync.DmIntentService;
import com.zenvitec.dm.fw.sync.DmIntentServiceController;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.fw.sync.DmIntentServiceRunManager;
import com.zenvitec.dm.fw.sync.DmSyncUserInfoBean;
import com.zenvitec.dm.impl.metadata.DmLibraryContentsSyncDataManager;
import com.zenvitec.dm.impl.metadata.DmLibraryIndexXMLSyncDataManager;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetAccessUtils;
import com.zenvitec.dm.impl.sync.common.DmDigitalCabinetSyncIntentService;
import com.zenvitec.dm.impl.sync.common.DmSyncDeleteTempFolderIntentServiceController;
import com.zenvitec.dm.impl.sync.common.DmSyncEventFireControllerFactory;
import com.zenvitec.dm.impl.sync.common.DmSyncEventFireIntentServiceController;
import com.zenvitec.dm.impl.sync.common.IDmSyncClientContentsCproxy;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmNewLibraryItemContentsAndMetaUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmServerLibraryItemContentsAndMetaDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.contentsandmeta.DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmDeleteLibraryItemIndexXMLUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmNewLibraryItemIndexXMLUploadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmNotEditLibraryItemIndexXMLDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmServerLibraryItemIndexXMLDownloadIntentServiceController;
import com.zenvitec.dm.impl.sync.library.item.indexxml.DmUpdateLibraryItemIndexXMLUploadIntentServiceController;
import com.zenvitec.dvm.DvmDocumentManagerInitializer;
import com.zenvitec.dvm.DvmDriveManager;
import com.zenvitec.dvm.DvmUtil;
import com.zenvitec.dvm.fw.DvmDocumentManager;
import com.zenvitec.dvm.fw.bean.DvmDriveBean;
import com.zenvitec.network.NwHttpClient;
import com.zenvitec.nt.cabinet.sync.SyncEventService;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdPrivateDriveManager;
import com.zenvitec.sd.sync.SdAllSyncIntentServiceController;
import com.zenvitec.sd.sync.SdDriveSyncIntentServiceController;
import com.zenvitec.sd.sync.SdPrivateDriveSyncIntentServiceController;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Eagerly created singleton; every start method funnels into startSyncWithType, which refuses to
 * start while isProcessing is true.
 */
public class DmDCSyncManager {
	
	/**
	 * Bitmask of SYNC_MODE_FLG_* values for the sync in progress, 0 when stopped; volatile so
	 * isProcessingAsAutomatic and the after-process service read the latest write without locking.
	 */
	private volatile int runningode = 0;

	public static final int SYNC_MODE_STOPPED = 0;
	public static final int SYNC_MODE_FLG_NONE = 0;
	/**
	 * Each flag is one bit parsed from a binary string: ISAUTOMATIC 1, ISDOWNLOAD 2, ISUPLOAD 4,
	 * SHAREDDRIVES 8, SELECTEDDRIVE 16, PRIVATEDRIVE 32, ITEM_DOWNLOAD 64, ITEM_UPLOAD 128; modes
	 * are ORed together, e.g. 1|32 = 33.
	 */
	public static final int SYNC_MODE_FLG_ISAUTOMATIC = Integer.parseInt("00000001", 2);
	public static final int SYNC_MODE_FLG_ISDOWNLOAD = Integer.parseInt("00000010", 2);
	public static final int SYNC_MODE_FLG_ISUPLOAD = Integer.parseInt("00000100", 2);
	public static final int SYNC_MODE_FLG_SHAREDDRIVES = Integer.parseInt("00001000", 2);
	public static final int SYNC_MODE_FLG_SELECTEDDRIVE = Integer.parseInt("00010000", 2);
	public static final int SYNC_MODE_FLG_PRIVATEDRIVE = Integer.parseInt("00100000", 2);
	public static final int SYNC_MODE_FLG_ITEM_DOWNLOAD = Integer.parseInt("01000000", 2);
	public static final int SYNC_MODE_FLG_ITEM_UPLOAD = Integer.parseInt("10000000", 2);

	/**
	 * Reset to false at each start; this class only writes false, and a true value at the end
	 * keeps completeRecovery from being set.
	 */
	public static boolean _errorOccurred = false;
	/**
	 * Set by stopSync and cleared at each start; read by the after-process service so a stopped
	 * sync never marks recovery complete.
	 */
	private static boolean _stopSync = false;
	
	/**
	 * Path suffixes appended to the server home URL by cloneWithContext, giving each sync family
	 * its own base URL.
	 */
	private static final String SHAREDDRIVE_SYNC_DIR = "noteanytime/shareddrive/";
	private static final String LIBRARYITEM_SYNC_DIR = "noteanytime/libraryitems_sa/";
	private static final String LIBRARYITEMINDEX_SYNC_DIR = "noteanytime/libraryitems_index_sa/";
	
	private static DmDCSyncManager _instance = new DmDCSyncManager();
 
	private DmDCSyncManager() {
	}
	
	public static DmDCSyncManager getInstance() {
		return _instance;
	}
	
	/**
	 * イベントハンドラを設定する
	 * @param eventName
	 * @param hEvent
	 */
	public void putEventHandler(String eventName ,ICmEventHandler<DmIntentServiceEventParams> hEvent) {
		// Handlers are stored on DmIntentServiceRunManager, so they receive events from every
		// controller this class starts.
		DmIntentServiceRunManager.getInstance().putEventHandler(eventName,hEvent);
	}
	
	/**
	 * イベントハンドラを削除する
	 * @param eventName 削除
	 */
	public void removeEventHandler(String eventName) {
		DmIntentServiceRunManager.getInstance().removeEventHandler(eventName);
	}

	/**
	 * 指定した同期モードで同期を開始する
	 * 可能な限りメインスレッドで動作させるようにする
	 * @param ctx
	 * @param syncMode
	 * @param driveId SYNC_MODE_FLG_SELECTEDDRIVE の場合の対象ドライブ
	 * @param syncOptionParams
	 * @return 開始できた場合true
	 */
	private boolean startSyncWithType(final Context ctx,final int syncMode,final String driveId,final DmSyncOptionParams syncOptionParams) {
		
		// Runs on the UI thread so the isProcessing check and the write of runningode happen
		// without another start slipping in between.
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>(){
			@Override
			public Boolean call()throws Exception {
				if (isProcessing()) {
					//同時に処理を動かさないようにする
					return false;
				}
				
				// Setting the mode first makes isProcessing true at once, so a second start
				// attempt is refused even before any service runs.
				runningode = syncMode;
				// Local copy passed to createSyncUserInfoBaseSync; later steps read the field
				// through isTargetSyncMode and use2ndLibrarySync.
				final int runningMode = runningode;
				_errorOccurred = false;
				_stopSync = false;
				
				//同期開始時に必ず前処理を含める
				Intent intent = new Intent(ctx,SyncEventService.class);
				// SyncEventService is started on every sync, manual or automatic, before any
				// controller runs.
				ctx.startService(intent);

				// Resets the run manager before the new controller set is queued; the
				// after-process service calls init again when the sync ends.
				DmIntentServiceRunManager.getInstance().init();

				//前処理
				if (isTargetSyncMode(SYNC_MODE_FLG_ISAUTOMATIC)) {
					// Only automatic syncs fire backgroundProcessesBeforeStart, and they fire it
					// here on the UI thread before credentials are fetched.
					DmSyncEventFireIntentServiceController beforerStartFireController = DmSyncEventFireControllerFactory.getInstance().createController("backgroundProcessesBeforeStart");
					beforerStartFireController.initEventFireIntentService("backgroundProcessesBeforeStart",null,true);
					beforerStartFireController.startServices();
				}

				//同期準備
				Callable<Void> preProcess = new Callable<Void>(){
					// The setup and queueing work is wrapped in a Callable handed to
					// DmAsyncTaskLoaderHelper; it may block on network calls inside
					// createSyncUserInfoBaseSync.
					@Override
					public Void call()throws Exception {
						//同期データを生成する
						DmSyncUserInfoBean syncUserInfo = createSyncUserInfoBaseSync(ctx,runningMode);
						// A null bean means user info or the user lock failed; the end event is
						// fired and runningode cleared here because no after-process service will
						// be queued to do it.
						if (syncUserInfo == null) {
							//エラー
							DmSyncEventFireIntentServiceController backgroundProcessesEndFireController 
								= DmSyncEventFireControllerFactory.getInstance().createController("backgroundProcessesEnd");
							backgroundProcessesEndFireController.initEventFireIntentService("backgroundProcessesEnd",null,true);
							backgroundProcessesEndFireController.startServices();
							runningode = SYNC_MODE_STOPPED;
							return null;
						} else {
							//このタイミングでサーバー上のユーザー情報を更新
							CabinetUserUtils.updateUserInfoUseSync(true);
						}
						
						//各種入出力対象を設定する
						boolean targetUpload = isTargetSyncMode(SYNC_MODE_FLG_ITEM_UPLOAD);
						boolean targetDown = isTargetSyncMode(SYNC_MODE_FLG_ITEM_DOWNLOAD);
						// Bitwise OR of two booleans: library sync runs if either item flag is
						// set, e.g. mode 128 gives targetUpload true and targetLibrary true.
						boolean targetLibrary = targetUpload | targetDown;
						
						//クローンデータの生成
						DmSyncUserInfoBean sharedDriveSyncUserInfoBean = cloneWithContext(syncUserInfo, SHAREDDRIVE_SYNC_DIR);
						// Three independent clones share the credentials but each gets its own
						// home URL, so a controller changing its bean does not affect the others.
						DmSyncUserInfoBean v2ItemBean = cloneWithContext(syncUserInfo, LIBRARYITEM_SYNC_DIR);
						DmSyncUserInfoBean v2ItemIdxBean = cloneWithContext(syncUserInfo, LIBRARYITEMINDEX_SYNC_DIR);
						
						//ライブラリとメタデータの新たな同期フローのための処理
						//home collectionのチェック（なければ作る）
						//_isNeedRecoveryのセット
						if (use2ndLibrarySync(runningode)) {
							// Only when an item flag is set: copies the needRecovery value written
							// by createSyncUserInfoBaseSync to the sync services, and makes sure
							// the home collection exists under both library base URLs.
							DmDigitalCabinetSyncIntentService.setRecovery(CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo().needRecovery);
							checkHomeCollectionExists(v2ItemBean);
							checkHomeCollectionExists(v2ItemIdxBean);
						}
						
						//同期IntentServiceController のセットを生成し、start を呼ぶ
						List<DmIntentServiceController> controllers = new ArrayList<DmIntentServiceController>();

						//開始イベント
						DmSyncEventFireIntentServiceController backgroundProcessesStartFireController = DmSyncEventFireControllerFactory.getInstance()
								.createController("backgroundProcessesStart");
						backgroundProcessesStartFireController.initEventFireIntentService("backgroundProcessesStart",null,true);
						// The list order is the start order below: start event, private drive,
						// library events and transfers, drive sync, temp cleanup, then the
						// after-process step.
						controllers.add(backgroundProcessesStartFireController);
						
						//プライべートドライブの同期
						if (isTargetSyncMode(SYNC_MODE_FLG_PRIVATEDRIVE)) {
							SdPrivateDriveSyncIntentServiceController privateDriveSyncController = SdPrivateDriveSyncIntentServiceController.getInstance();
							// Private drive sync uses the shared-drive base URL clone together
							// with the current private drive ID.
							privateDriveSyncController.initIntentServices(sharedDriveSyncUserInfoBean,SdPrivateDriveManager.getInstance().getCurrentPrivateId());
							controllers.add(privateDriveSyncController);
						}

						//ライブラリアイテムの同期
						if (targetLibrary) {//ライブラリ関連の同期を加える
							DmSyncEventFireIntentServiceController libraryItemStartFireController = DmSyncEventFireControllerFactory.getInstance()
									.createController("libraryItemsSyncStart");
							// Library start and end events pass false for the last argument,
							// unlike the background process events, which pass true.
							libraryItemStartFireController.initEventFireIntentService("libraryItemsSyncStart",null,false);
							controllers.add(libraryItemStartFireController);
								
							//アップロード関連
							if (targetUpload) {
								//ライブラリアイテム（ファイルとメタデータ）のアップロード
								DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController deleteContController = DmDeleteLibraryItemContentsAndMetaUploadIntentServiceController.getInstance();
								// Upload runs deletions first, then new and updated contents, then
								// updated and new index XML; all contents controllers share
								// v2ItemBean and all index controllers share v2ItemIdxBean.
								deleteContController.initIntentServices(v2ItemBean);
								controllers.add(deleteContController);
								
								DmDeleteLibraryItemIndexXMLUploadIntentServiceController deleteIdxController = DmDeleteLibraryItemIndexXMLUploadIntentServiceController.getInstance();
								deleteIdxController.initIntentServices(v2ItemIdxBean);
								controllers.add(deleteIdxController);
	
								DmNewLibraryItemContentsAndMetaUploadIntentServiceController uploadNewContController = DmNewLibraryItemContentsAndMetaUploadIntentServiceController.getInstance();
								uploadNewContController.initIntentServices(v2ItemBean);
								controllers.add(uploadNewContController);
								
								DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController uploadUpdateContController = DmUpdateLibraryItemContentsAndMetaUploadIntentServiceController.getInstance();
								uploadUpdateContController.initIntentServices(v2ItemBean);
								controllers.add(uploadUpdateContController);
								
								DmUpdateLibraryItemIndexXMLUploadIntentServiceController updateUpdateIdxController = DmUpdateLibraryItemIndexXMLUploadIntentServiceController.getInstance();
								updateUpdateIdxController.initIntentServices(v2ItemIdxBean);
								controllers.add(updateUpdateIdxController);
								
								DmNewLibraryItemIndexXMLUploadIntentServiceController NewIdxController =  DmNewLibraryItemIndexXMLUploadIntentServiceController.getInstance();
								NewIdxController.initIntentServices(v2ItemIdxBean);
								controllers.add(NewIdxController);
							}
							
							//ダウンロード関連
							if (targetDown) {
								//ライブラリアイテム（ファイルとメタデータ）のダウンロード
								DmServerLibraryItemContentsAndMetaDownloadIntentServiceController downserverContController = DmServerLibraryItemContentsAndMetaDownloadIntentServiceController.getInstance();
								// Download runs server-side items and then unedited items,
								// contents before index XML in each pair.
								downserverContController.initIntentServices(v2ItemBean);
								controllers.add(downserverContController);
								
								DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController notEditServerContController = DmNotEditLibraryItemContentsAndMetaDownloadIntentServiceController.getInstance();
								notEditServerContController.initIntentServices(v2ItemBean);
								controllers.add(notEditServerContController);
								
								DmServerLibraryItemIndexXMLDownloadIntentServiceController downserverIdxController = DmServerLibraryItemIndexXMLDownloadIntentServiceController.getInstance();
								downserverIdxController.initIntentServices(v2ItemIdxBean);
								controllers.add(downserverIdxController);
								
								DmNotEditLibraryItemIndexXMLDownloadIntentServiceController notEditServerIndexxmlController = DmNotEditLibraryItemIndexXMLDownloadIntentServiceController.getInstance();
								notEditServerIndexxmlController.initIntentServices(v2ItemIdxBean);
								controllers.add(notEditServerIndexxmlController);
								
							}
							
							DmSyncEventFireIntentServiceController libraryItemEndFireController = DmSyncEventFireControllerFactory.getInstance()
									.createController("libraryItemsSyncEnd");
							libraryItemEndFireController.initEventFireIntentService("libraryItemsSyncEnd",null,false);
							controllers.add(libraryItemEndFireController);
						}

						//ドライブの同期
						if (isTargetSyncMode(SYNC_MODE_FLG_SELECTEDDRIVE)) {
							//選択されたドライブの同期
							if (driveId != null) {
								// SELECTEDDRIVE wins over SHAREDDRIVES; with a null driveId
								// nothing is added, and it does not fall back to syncing all
								// drives.
								SdDriveSyncIntentServiceController driveSyncController = SdDriveSyncIntentServiceController.getInstance();
								driveSyncController.initIntentServices(sharedDriveSyncUserInfoBean,driveId);
								controllers.add(driveSyncController);
							}
						} else if (isTargetSyncMode(SYNC_MODE_FLG_SHAREDDRIVES)) {
							// All-drive sync is the only controller that receives
							// syncOptionParams, so driveEntrySyncMode and the ID lists matter only
							// when SHAREDDRIVES is set without SELECTEDDRIVE.
							SdAllSyncIntentServiceController allSyncController = SdAllSyncIntentServiceController.getInstance();
							allSyncController.initIntentServices(sharedDriveSyncUserInfoBean,syncOptionParams);
							controllers.add(allSyncController);
						}
						
						//一時ディレクトリの削除
						DmSyncDeleteTempFolderIntentServiceController deleteTmpDirController = DmSyncDeleteTempFolderIntentServiceController.getInstance();
						// Temp cleanup and the after-process controller are added for every mode
						// that reaches this point.
						deleteTmpDirController.initIntentServices(null);
						controllers.add(deleteTmpDirController);

						//同期後処理
						DmAfterProcessesIntentServiceController afterProcessesController = new DmAfterProcessesIntentServiceController();
						afterProcessesController.initIntentServices(null);
						// Must stay last: its service unlocks the user, clears runningode and
						// fires backgroundProcessesEnd, so isProcessing turns false only after it
						// runs.
						controllers.add(afterProcessesController);

						//各タスクの実行
						for (int i = 0 ; i < controllers.size() ; i ++) {
							DmIntentServiceController controller =  controllers.get(i);
							// Each controller is started in list order; how their services run
							// relative to each other is left to the controllers and the run
							// manager.
							controller.startServices();
						}
						
						return null;
					}
				};
				
				//syncの実行
				new DmAsyncTaskLoaderHelper(ctx,preProcess).forceLoad();
				
				// True only means the setup task was queued; a later failure in preProcess is
				// reported through the end event, not through this return value.
				return true;
			}
		});
	}

	/**
	 * Initializes the access utility with the given bean, so the check runs against that bean's
	 * home URL.
	 */
	private boolean checkHomeCollectionExists(DmSyncUserInfoBean sharedDriveSyncUserInfoBean) {
		DmDigitalCabinetAccessUtils utils = new DmDigitalCabinetAccessUtils();
		utils.init(sharedDriveSyncUserInfoBean);
		return utils.checkHomeCollectionExists();
	}

	/**
	 * Clones the bean and sets its home URL to serverUrl plus the suffix, e.g. server URL "S/"
	 * with SHAREDDRIVE_SYNC_DIR gives "S/noteanytime/shareddrive/"; the trailing slash comes from
	 * createSyncUserInfoBaseSync.
	 */
	private static DmSyncUserInfoBean cloneWithContext(DmSyncUserInfoBean bean,String context) {
		DmSyncUserInfoBean sharedDriveSyncUserInfoBean = (DmSyncUserInfoBean)bean.clone();
		sharedDriveSyncUserInfoBean.setUserHomeUrl(sharedDriveSyncUserInfoBean.getServerUrl() + context);
		return sharedDriveSyncUserInfoBean;
	}

	/**
	 * Two network steps in order: fetch user info (ID, app key, home dir, key), then lock the user
	 * with a token; returns null if either fails, and manual syncs show the error on the UI
	 * thread.
	 */
	private static DmSyncUserInfoBean createSyncUserInfoBaseSync(final Context ctx,int runningMode) {
		//ユーザー情報取得
		final CsCloudServiceStateMachine machine = new CsCloudServiceStateMachine();
		final CsDCUserInfoSettings dcUserInfoSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		synchronized (machine) {
			//同期のためのデータを生成する
			DmSyncUserInfoBean syncUserInfo = new DmSyncUserInfoBean();

			//ユーザ情報取得
			CsDigitalCabinetUserManager userManager = new CsDigitalCabinetUserManager();
		
			// Manual syncs (ISAUTOMATIC bit clear) allow user interaction on warnings; automatic
			// syncs run without it.
			final CsResponseBaseAbstract crba = userManager.updateUserInfoCacheSync(((runningMode & SYNC_MODE_FLG_ISAUTOMATIC) != SYNC_MODE_FLG_ISAUTOMATIC) 
					? CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING: CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING);
			//syncと呼び出し元のダイアログを同時にだすわけにはいかないので ユーザー情報の取得はこの位置のまま
			if (crba == null || crba.errorCode != 0) {
				//エラー
				if ((runningMode & SYNC_MODE_FLG_ISAUTOMATIC) != SYNC_MODE_FLG_ISAUTOMATIC) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							if (crba == null || crba.errorCode != -200) {//-200 のエラーは表示しない
								CabinetUserUtils.analiseCabinetUserError(UiCurrentActivityManager.getInstance().getCurrentActivity(), crba);
							}
						}
					});
				}
				// Returning null makes preProcess fire backgroundProcessesEnd and clear
				// runningode.
				return null;
			} else {
				//正常 ユーザーIDなどを取得
				final CsGetUserInfoResponse gres = (CsGetUserInfoResponse)crba;
				//同期クライアント用の情報を設定
				CsDCUserInfo dcinfo = dcUserInfoSetting.getUserInfo();
				syncUserInfo.setUserId(gres.userId);
				// Uses loginedPassword when non-empty, otherwise loginedQwd; null and "" both fall
				// through to loginedQwd.
				if (dcinfo.loginedPassword != null && dcinfo.loginedPassword.length() > 0) {
					syncUserInfo.setPassword(dcinfo.loginedPassword);
				} else {
					syncUserInfo.setPassword(dcinfo.loginedQwd);
				}
				syncUserInfo.setApplicationAuthKey(gres.appAuthKey);
				
				String serverUrl = gres.homeDir;
				// Normalizes to one trailing slash so cloneWithContext can append the sync paths
				// directly, e.g. "home/u1" becomes "home/u1/".
				if (!serverUrl.endsWith("/")) {
					serverUrl += "/";
				}
				syncUserInfo.setServerUrl(serverUrl);
				syncUserInfo.setKey(gres.key);

			}
			
			
			// Clears the state machine before the lock executor is pushed, so only the lock runs
			// in executeWithState.
			machine.clear();
			
			
			// Lock User
			CsDCUserInfo dcInfo = dcUserInfoSetting.getUserInfo();
			String lockToken = dcInfo.userLockToken;
			if (lockToken == null) {//まだ取得してない
				 // The token stored in settings is reused; a new local random ID is made only when
				 // none is stored, and it is saved below once the lock succeeds.
				 lockToken = CmLocalIdManager.generateRandomId();//ローカルで生成
			}
			
			CsLockUserParam lparam = new CsLockUserParam();
			lparam.lockToken = lockToken;
			machine.pushExecutor(new CsLockUserExecutor(lparam));
			// First argument is true for manual syncs and false for automatic ones, matching the
			// interaction choice used for user info.
			final CsResponseBaseAbstract lockRes = machine.executeWithState(((runningMode & SYNC_MODE_FLG_ISAUTOMATIC) != SYNC_MODE_FLG_ISAUTOMATIC) ? true:false,false);
	
			//リカバリについて仮でセット(で解除は同期終了時にする（成功した場合のみ）
			if (lockRes != null && (lockRes.errorCode == 0
					|| lockRes.errorCode == 142)) {
				
				//判定
				boolean tmp = false;
				
				// needRecovery stays false unless the response is a CsLockUserResponse whose
				// needRecovery is set and the local completeRecovery is still false.
				if (lockRes instanceof CsLockUserResponse) {
					
					if (((CsLockUserResponse)lockRes).needRecovery && !(dcInfo.completeRecovery)) {//完了したリカバリは完了にするという意味
						tmp = true;
					}
				}
				
				// Written on every successful lock, so a server answer with no recovery clears a
				// previously set needRecovery.
				dcInfo.needRecovery = tmp;
				
				//同期クライアント用の情報を設定
				syncUserInfo.setUserLockToken(lockToken);
				
				
				//ユーザーの情報を設定する
				dcInfo.userLockToken = lockToken;
				// Saving the token lets later syncs lock with the same token instead of generating
				// another.
				dcUserInfoSetting.updateUserInfoForSettings(dcInfo);
			} else {
				//エラー
				if ((runningMode & SYNC_MODE_FLG_ISAUTOMATIC) != SYNC_MODE_FLG_ISAUTOMATIC) {
					CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
						@Override
						public void run() {
							CabinetUserUtils.analiseCabinetUserError(UiCurrentActivityManager.getInstance().getCurrentActivity(), lockRes);
						}
					});
				}
				// Lock failure discards the credentials already filled into syncUserInfo;
				// automatic syncs fail silently here.
				return null;
			}
			return syncUserInfo;
		}
	}

	/**
	 * 何らかの処理がまだ動作して居る場合trueを返す
	 * @return
	 */
	public boolean isProcessing() {
		// True while a mode is set or while any intent service is still running, so the sync
		// counts as busy until both are cleared.
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>(){
			@Override
			public Boolean call()throws Exception {
				if (runningode != 0) {
					return true;
				}
				return DmIntentServiceRunManager.getInstance().isRunningAny();
			}
		});
	}
	
	/**
	 * 同期処理を停止する
	 */
	public void stopSync() {
		CmLog.debug("sync stop required....");
		DmIntentServiceRunManager.getInstance().stopServices();
		_stopSync = true;
	}
	
	/**
	 * 同期すべきライブラリアイテムの数を取得する
	 * @return
	 */
	public int GetLibrarySyncCount() {
		// Counts only unsynced items of the logged-in user that the library data manager holds.
		int result;
		//ログインユーザー依存のライブラリアイテムを数える（DMに読み込まれているデータしか数えられない）
		result = getUnsynedUserItemCount();
		return result;
	}
	
	private int getUnsynedUserItemCount() {
		//DM3の場合は同期すべきライブラリアイテムはない
		if (Config.isLibraryDm3Enabled()) {
			// With DM3 enabled library items are not synced through this path, so the count is
			// always 0.
			return 0;
		}

		List<String> unsyncedUserItems = DmLibraryContentsSyncDataManager.getInstance().getEntityIdListOfUnsyncedUserItems();
		// A null list from the data manager counts as 0.
		return (unsyncedUserItems != null) ? unsyncedUserItems.size() : 0;
	}
	
	/**
	 * 実行しなければならないか判定
	 * trueを返す場合は同期を動かす必要がある
	 */
	public boolean toDoSync(final boolean withoutSending) {
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>(){
			@Override
			public Boolean call()throws Exception {
				SdPrivateDriveManager privateDriveManager = SdPrivateDriveManager.getInstance();
				SdDriveDocumentManager pdm = privateDriveManager.getDocumentManagerByPrivateId(privateDriveManager.getCurrentPrivateId());
				// Returns false before checking library items, so unsynced items are not reported
				// while the private drive manager is missing.
				if (pdm == null) {
					//ドキュメントマネージャがまだない 
					return false;
				}
				
				//pdmから判定
				pdm.clearNeedSyncFlag();
				// The flag is cleared just before this, so needSyncFlag recomputes it;
				// withoutSending is passed through unchanged.
				if (pdm.needSyncFlag(withoutSending)) {
					return true;
				}
				
				//ライブラリアイテムも同期するか調べる
				return (getUnsynedUserItemCount() > 0);
			}
		});
	}

	/**
	 * シンク対象を返す
	 * @return
	 */
	public int getRunningSyncMode() {
		return runningode;
	}
	
	/**
	 * 実行しなければならないか判定
	 * trueを返す場合は同期を動かす必要がある
	 */
	public boolean toDoUploadSync(final boolean withoutSending) {
		// Checks the private drive only; unsynced library items do not make this return true.
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>(){
			@Override
			public Boolean call()throws Exception {
				// Refuses while a sync is running or the user type is wrong, before touching the
				// private drive manager.
				if (!canSync()) {
					return false;
				}

				//pdmから判定(アップロードが必要な物があれば行う)
				SdPrivateDriveManager privateDriveManager = SdPrivateDriveManager.getInstance();
				SdDriveDocumentManager pdm = privateDriveManager.getDocumentManagerByPrivateId(privateDriveManager.getCurrentPrivateId());
				if (pdm == null) {
					//ドキュメントマネージャがまだない 
					return false;
				}
				
				//pdmから判定
				if (pdm.needSyncFlag(withoutSending)) {
					return true;
				} else {
					return false;
				}	
			}
		});
	}
	
	/**
	 * シェアドドライブの同期をするか調べる
	 * @param driveId
	 * @return
	 */
	public boolean toDoDriveSync(final String driveId) {
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>(){
			@Override
			public Boolean call()throws Exception {
				// When sync is allowed, returns whether the drive's document manager reports
				// changed contents, with false passed to hasChangedContents.
				if (!canSync()) {
					return false;
				}

				//更新が必要な物があれば行う
				return DvmDriveManager.getInstance().getDocumentManagerByDriveId(driveId).hasChangedContents(false);
			}
		});
	}
	
	/**
	 * 各処理を実行しても良いか判定 あくまでも同期ロジックの開始点での判定
	 * @return
	 */
	public boolean canSync() {
		
		// Gate used by the auto-sync checks; it does not look at network state.
		return CmTaskManager.getInstance().safeRunOnUIThread(new Callable<Boolean>(){
			@Override
			public Boolean call()throws Exception {
				if (isProcessing()) {//処理中は行わない
					return false;
				}
				
				CsDCUserInfoSettings dcSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
				CsDCUserInfo dcUserInfo = dcSettings.getUserInfo();
				// Any user type value other than 4 blocks sync.
				if (dcUserInfo.userType != 4) {//正しくデジタルキャビネットユーザーか
					return false;
				}
				
				return true;
			}
		});
	}
	
	/**
	 * 同期が必要な操作が行われたかチェックし、必要に応じて同期処理を走らせる
	 * @param isStart
	 * @param driveId
	 */
	public void checkAndRunAutoSync(final Context ctx,final boolean isStart,final String driveId) {
		// Checks isProcessing on the UI thread, then does the rest through a loader task so the
		// drive checks run there.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				//処理中かチェック
				if (isProcessing()) {
					// A sync already running means this trigger is dropped, not queued.
					return ;
				}
				
				//自動同期
				//指定した操作が行われたらオート同期をかける
				Callable<Void> call = new Callable<Void>(){
					@Override
					public Void call() throws Exception {
						// App start goes straight to the automatic local sync without canSync;
						// startSyncWithType still refuses if a sync started in the meantime.
						if (isStart) {//アプリ開始時（同期を走らせる必要がないかもしれないけど走らせる）
							startLocalAutoSync(ctx);
						} else {//その他の操作
							//操作が行われたらチェックを行う
							if (canSync()) {
								//指定ドライブの同期フラグをリセット
								DvmUtil.sdDocumentManager(driveId).clearNeedSyncFlag();
								// The sync flag of driveId is cleared before
								// startAutoSyncForChanges evaluates the flags of all drives.
								startAutoSyncForChanges(ctx);
							}
						}
						return null;
					}
				};
				
				// The loader task is created per call, so two quick triggers can each pass the
				// isProcessing check above.
				new DmAsyncTaskLoaderHelper(ctx,call).forceLoad();
			}
		});
	}
	
	
	/**
	 * 自動同期中かを返す
	 * @return
	 */
	public boolean isProcessingAsAutomatic() {
		// Reads the field directly, without the UI thread, and tests only the ISAUTOMATIC bit.
		if ((runningode & SYNC_MODE_FLG_ISAUTOMATIC) == SYNC_MODE_FLG_ISAUTOMATIC) {
			return true;
		}
		return false;
	}
	
	/**
	 * ネットワークが許されているか
	 * 同期ロジックのネットワーク指定に関わる判定
	 * あくまでも同期ロジック内での内部判定
	 * @return
	 */
	public boolean isPermittedNetwork() {
		// Manual syncs always pass, so only automatic syncs depend on connectivity.
		if ((getRunningSyncMode() & SYNC_MODE_FLG_ISAUTOMATIC) != SYNC_MODE_FLG_ISAUTOMATIC) {//手動同期では判定しない
			return true;
		}
		
		CsDCUserInfo dcInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();

		return isPermittedNetwork(dcInfo);
	}
	
	/**
	 * userInfoを与えてネットワークが許されているか
	 * あくまでも同期ロジック内での内部判定
	 * @return
	 */
	public static boolean isPermittedNetwork(final CsDCUserInfo userInfo) {
		
		// Uses the application context, so it works without a caller context.
		ConnectivityManager cm =(ConnectivityManager)CmUtils.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// No active network means not permitted.
		if (info == null)return false;

		// An active but unconnected network is also refused; only a connected active network
		// returns true.
		if (!info.isConnected()) return false;
		
		return true;
	}
	
	
	
	/**
	 * すべての同期情報をリセットする
	 */
	public void resetAllSyncInfo() {
		// Both resets run under DmDocumentManager._lockObject so document-manager work holding
		// that lock does not interleave with them.
		synchronized (DmDocumentManager._lockObject) {
			DmLibraryContentsSyncDataManager.getInstance().disconnectAndResetAllSyncInfo();
			DmLibraryIndexXMLSyncDataManager.getInstance().disconnectAndResetAllSyncInfo();
		}
	}
	

	
	/**
	 * ネットワーク変化時に呼ばれる
	 */
	public void handleConnectivityChange(boolean connected) {
		//ネットワークの接続状態が変化したら通信をリセット
		NwHttpClient.reset();
	}
	
	/**
	 * ※ fullSync のことです
	 */
	public boolean startFullSync(final Context ctx) {
		CmLog.debug("start fullsync required...");
		// Mode from syncModeAsAllSync: 232 (32|8|64|128) without DM3, or 40 (32|8) with DM3; no
		// drive ID or options.
		return startSyncWithType(ctx,syncModeAsAllSync(),null,null);
	}
	
	/**
	 * 選択されたドライブの同期を開始する
	 * 更新があった場合 SYNC_MODE_FLG_PRIVATEDRIVE もセット
	 * @param ctx
	 * @return
	 */
	public boolean startSelectedDriveSync(final Context ctx) {
		CmLog.debug("start selected drive sync required...");
		// Manual selected-drive sync; mode 16, or 48 when the private drive also needs sync.
		int syncMode = SYNC_MODE_FLG_SELECTEDDRIVE;
		
		//プライべートドライブの更新チェック
		DmDCSyncManager mgr = DmDCSyncManager.getInstance();
		boolean hasPrivateUpdate = mgr.toDoSync(false);
		if (hasPrivateUpdate) {//更新チェックがあれば同期に含める
			syncMode |= SYNC_MODE_FLG_PRIVATEDRIVE;
		}
		
		//表示中のドライブ
		String driveId = FolderTreeViewFragment.getCurrentFolder().getDriveId();
		// The drive comes from the folder currently shown, so this assumes a folder is open in
		// FolderTreeViewFragment.
		return startSyncWithType(ctx, syncMode, driveId,null);
	}
	

	public boolean startSharedDriveAutoSync(final Context ctx,String driveId) {
		CmLog.debug("start automatic shared drive sync required...");
		// Mode 17 (ISAUTOMATIC|SELECTEDDRIVE): automatic, so user-info and lock errors are not
		// shown and isPermittedNetwork checks connectivity.
		int syncMode = SYNC_MODE_FLG_ISAUTOMATIC | SYNC_MODE_FLG_SELECTEDDRIVE;
		
		return startSyncWithType(ctx, syncMode, driveId,null);
	}
	
	public boolean startAllSharedDriveSyncWithAdditionOnlyOption(final Context ctx) {
		CmLog.debug("start automatic shared drive sync required...");
		
		//追加のみ
		int syncMode = SYNC_MODE_FLG_SHAREDDRIVES;
		
		// Mode 8 alone leaves ISAUTOMATIC clear, so startSyncWithType treats these shared-drive
		// syncs as manual.
		DmSyncOptionParams params = new DmSyncOptionParams();
		params.driveEntrySyncMode = 1;
		
		return startSyncWithType(ctx, syncMode, null,params);
	}
	
	public boolean startAllSharedDriveSyncWithToDisplayOnlyOption(final Context ctx) {
		CmLog.debug("start automatic shared drive sync required...");
		
		//表示対象のみ
		int syncMode = SYNC_MODE_FLG_SHAREDDRIVES;
		
		DmSyncOptionParams params = new DmSyncOptionParams();
		// Same as the addition-only variant except for driveEntrySyncMode.
		params.driveEntrySyncMode = 3;
		
		return startSyncWithType(ctx, syncMode, null,params);
	}
	
	public boolean startAllSharedDriveSyncWithGroupIdOption(final Context ctx, ArrayList<String> groupIds) {
		CmLog.debug("start automatic shared drive sync required...");
		
		//指定したgroupを持つファイルのみフィルタリング
		int syncMode = SYNC_MODE_FLG_SHAREDDRIVES;
		
		DmSyncOptionParams params = new DmSyncOptionParams();
		// groupIds is read only together with mode 4 here; specifiedIds stays null.
		params.driveEntrySyncMode = 4;
		params.groupIds = groupIds;
		
		return startSyncWithType(ctx, syncMode, null,params);
	}
	
	/**
	 * ローカルのアイテムの入出力を行う同期
	 * @param ctx
	 * @return
	 */
	public synchronized boolean startLocalSync(final Context ctx) {
		// Mode 224 (32|64|128) without DM3, or 32 with DM3; shared drives are never included.
		return startSyncWithType(ctx, syncModeAsLocalSync(),null,null);
	}
	
	/**
	 * startLocalSyncのオート同期版
	 * @param ctx
	 * @return
	 */
	public synchronized boolean startLocalAutoSync(final Context ctx) {
		// Same as startLocalSync plus the automatic bit, e.g. 225 without DM3.
		return startSyncWithType(ctx, syncModeAsLocalSync() | SYNC_MODE_FLG_ISAUTOMATIC,null,null);
	}
	
	/**
	 * 指定されたドライブのみ同期を走らせる
	 * @param ctx
	 * @return
	 */
	public synchronized boolean sharedDriveSyncStartWithDrives(final Context ctx,ArrayList<String> driveIds) {
		
		int syncMode = SYNC_MODE_FLG_SHAREDDRIVES;
		
		DmSyncOptionParams params = new DmSyncOptionParams();
		// The given IDs go to the all-drives controller as specifiedIds with mode 2; the list is
		// not copied.
		params.driveEntrySyncMode = 2;
		params.specifiedIds = driveIds;
		
		return startSyncWithType(ctx, syncMode, null,params);
	}
	
	/**
	 * アップデートされたドライブ情報を含むものの同期は行う 常に自動同期
	 * @param ctx
	 */
	public synchronized boolean startAutoSyncForUpdates(final Context ctx,boolean bAdd) {
		// Builds the mode from drives whose checkUpdate reports true; ISAUTOMATIC is not added
		// here, so the resulting sync runs as manual.
		ArrayList<String> driveIds = new ArrayList<String>();
		
		//ドライブ情報
		DvmDriveManager driveMgr = DvmDriveManager.getInstance();
		
		//プライべートドライブの更新チェック
		DvmDocumentManager pDM = driveMgr.getDvmDocumentManager(null);
		// The private drive's document manager is fetched with a null drive ID.
		boolean isPrivateDriveNew = pDM.checkUpdate();
		
		//すべてのドライブの更新かチェック
		List<DvmDriveBean> drives = driveMgr.getDriveAll();
		for (int i = 0;i < drives.size();i ++) {
			DvmDriveBean d = drives.get(i);
			
			// Hidden drives are skipped here, unlike in startAutoSyncForChanges.
			if (d.isHidden()) {//非表示ドライブは更新チェックの対象にしない
				continue;
			}
			DvmDocumentManager dm = driveMgr.getDvmDocumentManager(d.getDriveId());
			if (dm != null) {
				// A drive without a document manager is skipped rather than failing the loop.
				if (dm.checkUpdate()) {
					driveIds.add(d.getDriveId());//更新に加える
				}
			}
		}
		
		//同期フラグを生成する
		int syncMode = 0;
		DmSyncOptionParams params = new DmSyncOptionParams();
		
		//プライべートドライブがアップデートされた
		if (isPrivateDriveNew) {
			syncMode |= SYNC_MODE_FLG_PRIVATEDRIVE;
			
			//すべてのドライブを検索する
			if (bAdd) {
				syncMode |= SYNC_MODE_FLG_SHAREDDRIVES;
				// Mode 1 applies only if no shared drive changed; the block below overwrites
				// driveEntrySyncMode.
				params.driveEntrySyncMode = 1;// 追加のみ
			}
		}
		
		//ドライブがアップデートされている
		if (driveIds.size() > 0) {
			// The changed drives go to the all-drives controller as specified IDs, since no single
			// driveId is passed to startSyncWithType.
			syncMode |= SYNC_MODE_FLG_SHAREDDRIVES;
			params.driveEntrySyncMode = 2;
			params.specifiedIds = driveIds;
			
			if (bAdd) {
				// Example: private updated, bAdd true, two drives changed gives syncMode 40
				// (32|8), driveEntrySyncMode 5 and both IDs; with bAdd false it is 8 with mode 2.
				params.driveEntrySyncMode = 5;// 追加のみでオプション付き
			}
		}
	
		
		//同期
		if (syncMode == 0) {//有効な同期が無い
			// Nothing updated means nothing is started and no event is fired.
			return false;
		}
		
		// When only the private drive changed and bAdd is false, params still carries
		// driveEntrySyncMode 0, but only SHAREDDRIVES reads it.
		return startSyncWithType(ctx, syncMode, null,params);
	}
	
	/**
	 * すべての同期中でないすべて変更があるアイテムの同期を行う 自動同期
	 * 1. ライブラリアイテムの同期
	 * 2. プライべートドライブの同期
	 * 3. シェアドドライブの同期
	 * @param ctx
	 */
	public synchronized boolean startAutoSyncForChanges(final Context ctx) {
		//同期の基準を作る
		int syncMode = SYNC_MODE_FLG_ISAUTOMATIC;
		// Item upload is added only when DM3 is off; item download is never part of this automatic
		// sync.
		int upFlag = (Config.isLibraryDm3Enabled()) ? 0 : SYNC_MODE_FLG_ITEM_UPLOAD;
		
		//プライべートドライブの同期があるか判定(DM3対応のためライブラリアイテムのアップロードもチェックする)
		boolean isPrivateDriveChange = toDoSync(true);
		
		//シェアドドライブの同期があるか調べる
		ArrayList<String> driveIds = new ArrayList<String>();
		DvmDriveManager driveMgr = DvmDriveManager.getInstance();
		List<DvmDriveBean> drives = driveMgr.getDriveAll();
		for (int i = 0;i < drives.size();i ++) {
			DvmDriveBean d = drives.get(i);
			DvmDocumentManager dm = driveMgr.getDvmDocumentManager(d.getDriveId());
			
			//check
			if (dm == null) {
				continue;
			}
			
			// needSyncFlag(false) here, while the private drive check above uses true; hidden
			// drives are not excluded.
			if (dm.needSyncFlag(false)) {
				driveIds.add(d.getDriveId());//更新に加える
			}
		}
		
		//パラメータの生成（この値に合わせて同期が動く
		if (isPrivateDriveChange && driveIds.size() > 0) {//両方
			// Both kinds of change: mode 169 (1|128|32|8) without DM3, with the changed drives as
			// specifiedIds under mode 2.
			DmSyncOptionParams params = new DmSyncOptionParams();
			params.driveEntrySyncMode = 2;
			params.specifiedIds = driveIds;
			
			return startSyncWithType(ctx, syncMode | upFlag | SYNC_MODE_FLG_PRIVATEDRIVE | SYNC_MODE_FLG_SHAREDDRIVES
					,null,params);
		} else if (isPrivateDriveChange) {//プライべートドライブのみ
			// Private drive only: mode 161 (1|128|32) without DM3, or 33 with DM3; no option
			// params.
			return startSyncWithType(ctx, syncMode | upFlag | SYNC_MODE_FLG_PRIVATEDRIVE,null,null);
		} else if (driveIds.size() > 0) {//シェアドドライブのみ
			DmSyncOptionParams params = new DmSyncOptionParams();
			params.driveEntrySyncMode = 2;
			params.specifiedIds = driveIds;
			
			// Shared drives only: mode 137 (1|128|8) without DM3, so library uploads still run
			// alongside the drive sync.
			return startSyncWithType(ctx, syncMode | upFlag | SYNC_MODE_FLG_SHAREDDRIVES
					,null,params);
		}
		
		// No private or shared drive changes means no sync starts.
		return false;
	}
	
	/**
	 * ログイン時の同期
	 * 移行を開始した場合はDownloadV2同期、それ以外はフル同期
	 * @param ctx
	 */
	public synchronized void startLoginSync(final Context ctx) {
		
		// The boolean from startMigration picks the sync; its side effects are not handled here.
		if(DvmDocumentManagerInitializer.startMigration()) {
			startDownloadV2Sync(ctx);
		} else {
			startFullSync(ctx);
		}
		

	}
	
	/**
	 * DownloadV2同期
	 */
	public synchronized boolean startDownloadV2Sync(final Context ctx){
		// Mode 104 (32|8|64); unlike the other types this sets item download even when DM3 is
		// enabled.
		return startSyncWithType(ctx, syncModeAsDownloadV2Sync(),null,null);
	}
	
	//------------以下 同期タイプ---------------//
	private int syncModeAsAllSync() {
		//すべて
		int syncMode = 0;
		// Each V2Item helper contributes 0 under DM3, so the all-sync mode shrinks from 232 to 40.
		syncMode |= SYNC_MODE_FLG_PRIVATEDRIVE;//プライべートドライブ
		syncMode |= SYNC_MODE_FLG_SHAREDDRIVES;//シェアドドライブ
		syncMode |= V2ItemDownloadSyncMode(); //ライブラリアイテムのダウンロード
		syncMode |= V2ItemUploadSyncMode();//ライブラリアイテムのアップロード
		// ISAUTOMATIC is never set here, so full syncs always run as manual.
		return syncMode;
	}
	
	private int syncModeAsDownloadV2Sync() {
		//すべて
		int syncMode = 0;
		syncMode |= SYNC_MODE_FLG_PRIVATEDRIVE;//プライべートドライブ
		syncMode |= SYNC_MODE_FLG_SHAREDDRIVES;//シェアドドライブ
		syncMode |= SYNC_MODE_FLG_ITEM_DOWNLOAD; //ライブラリアイテムのダウンロード
		// Item upload is left out, so local library changes are not uploaded in this mode.
		return syncMode;
	}
	
	private int syncModeAsLocalSync() {
		//ローカル（およびプライべートドライブ）
		int syncMode = 0;
		// Without DM3 this is 224; with DM3 only the private drive bit, 32, remains.
		syncMode |= SYNC_MODE_FLG_PRIVATEDRIVE;//プライべートドライブ
		syncMode |= V2ItemDownloadSyncMode();//ライブラリアイテムのダウンロード
		syncMode |= V2ItemUploadSyncMode();//ライブラリアイテムのアップロード
		return syncMode;
	}
	//------------以上 同期タイプ---------------//

	//ここより下にisXの判定メソッドを作る
	//同期に必要なパラメータのセットは上記のメソッドで行う
	private boolean isTargetSyncMode(final int mode) {
		// True only when every bit of mode is set; a combined mask such as 24 needs both drive
		// bits, and 0 always returns true.
		return ((runningode & mode) == mode);
	}
	
	//DM3フラグを見て同期タイプを生成する
	private int V2ItemDownloadSyncMode() {
		// Returns 64 or, under DM3, 0 so the library item download controllers are not queued.
		return (Config.isLibraryDm3Enabled()) ? 0 : SYNC_MODE_FLG_ITEM_DOWNLOAD;
	}
	
	//DM3フラグを見て同期タイプを生成する
	private int V2ItemUploadSyncMode() {
		return (Config.isLibraryDm3Enabled()) ? 0 : SYNC_MODE_FLG_ITEM_UPLOAD;
	}
	//---------------以上 isX--------------//
	
	
	/**
	 * 同期の後処理を行う
	 */
	public static class DmAfterProcessesIntentService extends
			DmDigitalCabinetSyncIntentService {
		/**
		 * Set before the unlock call and cleared by its callback; processOne waits on it so it
		 * reports success only after the unlock callback has run.
		 */
		private volatile boolean waitForEnd = false;
		
		@Override
		public DmIntentService.StatusCode beforeProcess() {
			return DmIntentService.StatusCode.Success;
		}

		/**
		 * Calls init on the run manager again after the final step, resetting the stop state held
		 * there.
		 */
		@Override
		public DmIntentService.StatusCode afterProcess() {
			//同期停止フラグをフレームワーククラスでもリセットする
			DmIntentServiceRunManager.getInstance().init();
			
			return DmIntentService.StatusCode.Success;
		}

		@Override
		public DmIntentService.StatusCode processOne() {
			// Reads the manager's private mode directly; this nested class has access, and the
			// value is read before the callback clears it.
			final int runningode = DmDCSyncManager.getInstance().runningode;

			//最終同期日時、リカバリの情報設定を行う
			CsDCUserInfoSettings dcUserInfoSetting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			CsDCUserInfo dcUserInfo = dcUserInfoSetting.getUserInfo();
			
			// Recovery is marked complete only for syncs with an item flag that were not stopped,
			// had no error, and were flagged needRecovery at lock time.
			if (use2ndLibrarySync(runningode)) {
				if(!_stopSync && dcUserInfo.needRecovery
						&& _errorOccurred == false) {//リカバリをかけ解除も完了しているということ
					//リカバリを含む場合はリカバリが終了しているかチェックする
					//リカバリが必要かつエラーが発生しない場合、リカバリ解除を完了（しない場合は後に自動的にもう一回同期が走る）
					dcUserInfo.completeRecovery = true;
				}
			}
			// The last-synced time is updated even when the sync was stopped or an error occurred.
			dcUserInfo.lastSyncedTime = new Date();
			dcUserInfoSetting.updateUserInfoForSettings(dcUserInfo);

			// Must be set before unlockUser; if set afterwards, a callback that already ran would
			// be overwritten and the wait below would not end.
			waitForEnd = true;
			final CsDigitalCabinetUserManager um = new CsDigitalCabinetUserManager();
			
			//ロック解除
			ICsCloudServiceExecutorCallBack callBackLock = new ICsCloudServiceExecutorCallBack() {
				
				@Override
				public void callBack(CsResponseBaseAbstract csResponse) {
					//ユーザーの情報を更新する
					(um).getDirectMessage(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,CmUtils.getApplicationContext(),null);
					// The mode is cleared whatever the unlock response was, so isProcessing can
					// turn false even if the unlock failed.
					DmDCSyncManager.getInstance().runningode = SYNC_MODE_STOPPED;
					waitForEnd = false;
					
					//backgroundProcessesEndイベント発生
					DmSyncEventFireIntentServiceController backgroundProcessesEndFireController 
					= DmSyncEventFireControllerFactory.getInstance().createController("backgroundProcessesEnd");
					backgroundProcessesEndFireController.initEventFireIntentService("backgroundProcessesEnd",null,true);
					// backgroundProcessesEnd is the final event for a sync that passed setup; the
					// setup failure path fires the same event from preProcess.
					backgroundProcessesEndFireController.startServices();
				}
			};
			
			// Unlock never prompts the user, whatever the mode.
			um.unlockUser(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,CmUtils.getApplicationContext(),callBackLock);
			
			// Busy-waits in 10 ms steps until the unlock callback clears waitForEnd, so this
			// service does not report success before the lock is released and the end event fired.
			// If the callback already ran, the flag is false and the loop is skipped.
			while(waitForEnd) {
				try {
					Thread.sleep(10);
				} catch(Exception e) {
					
				}
			}
		
			return DmIntentService.StatusCode.Success;
		}


		@Override
		protected IDmSyncClientContentsCproxy getContentsProxy() {
			// This service handles no sync contents, so it supplies no contents proxy.
			return null;
		}
	}
	
	/**
	 * DmDCSyncManager.DmAfterProcessesIntentService 用のcontroller
	 */
	private static class DmAfterProcessesIntentServiceController extends DmIntentServiceController{

		@Override
		public void initIntentServices(DmSyncUserInfoBean bean) {
			// The bean argument is ignored; exactly one after-process service is queued, with an
			// empty parameter map.
			pushService("DmAfterProcessesIntentService",DmAfterProcessesIntentService.class,new ConcurrentHashMap<String,Serializable>(),true);
		}
	}
	
	/**
	 * 2ndライブラリの同期が必要な条件の場合true
	 * @param syncMode
	 * @return
	 */
	private static boolean use2ndLibrarySync(final int syncMode) {
		// True when either library item bit is set, e.g. 224 or 137 gives true and 40 gives false.
		if ((syncMode & SYNC_MODE_FLG_ITEM_DOWNLOAD) == SYNC_MODE_FLG_ITEM_DOWNLOAD
				|| (syncMode & SYNC_MODE_FLG_ITEM_UPLOAD) == SYNC_MODE_FLG_ITEM_UPLOAD) {
			return true;
		}
		return false;
	}

	/**
	 * Options for the all-drives controller; only startSyncWithType forwards them, and only when
	 * SHAREDDRIVES is chosen over SELECTEDDRIVE.
	 */
	public static class DmSyncOptionParams {
		/**
		 * 0 by default; this class sets 1, 2, 3, 4 or 5, using specifiedIds with 2 and 5 and
		 * groupIds with 4.
		 */
		public int driveEntrySyncMode = 0;
		public ArrayList<String> specifiedIds = null;
		public ArrayList<String> groupIds = null;
	}
	
}
