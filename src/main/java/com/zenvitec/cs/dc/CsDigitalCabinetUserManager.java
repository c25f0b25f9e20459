/*
 * Manages the cloud-cabinet account on this device: it fetches user, license and system info,
 * changes the password or name, withdraws, signs out, locks and unlocks the user, shows direct
 * messages, and opens the account dialogs. Most async methods post to the UI thread through
 * CmTaskManager and then start a CsCloudServiceExecutorAsyncTaskLoader that names one server
 * operation. That loader's callback updates the shared CsDCUserInfo held by CsDCUserInfoSettings
 * when errorCode is 0, then passes the response on to the caller's callback. The Sync variants
 * drive a CsCloudServiceStateMachine directly and expect a worker thread. Error codes made up
 * locally: -101 means a sync is running, -200 means the user cancelled, and 100 means the server
 * data was rejected.
 */
package com.zenvitec.cs.dc;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.zenvitec.cm.CmLocalIdManager;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.params.CsChangePasswordParam;
import com.zenvitec.cs.dc.params.CsDeleteDirectMessageParam;
import com.zenvitec.cs.dc.params.CsGetDirectMessageParam;
import com.zenvitec.cs.dc.params.CsGetUserAndSystemInfoParam;
import com.zenvitec.cs.dc.params.CsGetUserInfoParam;
import com.zenvitec.cs.dc.params.CsLockUserParam;
import com.zenvitec.cs.dc.params.CsResetPasswordParam;
import com.zenvitec.cs.dc.params.CsUnlockUserParam;
import com.zenvitec.cs.dc.params.CsUpdateUserInfoParam;
import com.zenvitec.cs.dc.params.CsWithdrawParam;
import com.zenvitec.cs.dc.response.CsAgreeEulaResponse;
import com.zenvitec.cs.dc.response.CsGetDirectMessageResponse;
import com.zenvitec.cs.dc.response.CsGetUserAndSystemInfo2Response;
import com.zenvitec.cs.dc.response.CsGetUserInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.response.CsUnlockUserResponse;
import com.zenvitec.cs.dc.response.CsUpdateUserInfoResponse;
import com.zenvitec.cs.dc.response.CsWithdrawResponse;
import com.zenvitec.cs.dc.user.CsDCPremiumUserAutoSyncInterval;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmAsyncTaskLoaderHelper;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.user.CabinetUserManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.CabinetUserAccount;
import com.zenvitec.ui.dialog.CabinetUserAccountBiz;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * DC ユーザ情報を扱う
 *
 */
public class CsDigitalCabinetUserManager {
	/**
	 * ログインは不要。サーバへのアクセスなのでメインスレッドではなく別スレッドでの実行です。
	 * @param callback 同期の結果を引き取るCallBack
	 */
	public void updateUserInfoCache(
			final ICsCloudServiceExecutorCallBack callback,
			final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
			final Context ctx){
		// Wraps updateUserInfoCacheSync in a DmAsyncTaskLoaderHelper callable. The callback is
		// invoked from inside that callable, on whatever thread the helper uses, and is not posted
		// to the UI thread here.
		DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper (ctx, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				CsResponseBaseAbstract result = updateUserInfoCacheSync(userInteractionMode);
				if (callback != null) {
					callback.callBack(result);
				}
				return null;
			}
		});

		helper.forceLoad();
	}

	/**
	 * ログインは不要。サーバへのアクセスと登録ユーザ情報（ライセンス）の更新を行う。
	 * メインスレッド以外からの呼び出しを前提としている
	 * @return 成功時はユーザ情報、失敗時はサーバからのレスポンス
	 */
	public CsResponseBaseAbstract updateUserInfoCacheSync(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode) {
		CsResponseBaseAbstract tNewResponse;
		{
			final CsGetUserAndSystemInfoParam tParam = new CsGetUserAndSystemInfoParam();
			// Sends an empty CsGetUserAndSystemInfoParam. All caching of user and license data
			// happens inside getUserAndSystemSettingsSync, so this method only reshapes its
			// result.
			tNewResponse = CsDigitalCabinetUserManager.this.getUserAndSystemSettingsSync(tParam, userInteractionMode);
		}
		// A null or failed response goes back unchanged, so the caller can read the error code.
		// This includes the errorCode 100 set when userInfo is missing or the user id does not
		// match.
		if (tNewResponse == null || tNewResponse.errorCode != 0) {
			return tNewResponse;
		}
		// Reaching here means errorCode is 0. getUserAndSystemSettingsSync turns a null userInfo
		// into errorCode 100, so the userInfo returned here is non-null.
		return ((CsGetUserAndSystemInfo2Response) tNewResponse).userInfo;
	}

	/**
	 * ディジタルキャビネットユーザに対して退会を実行する。ログインが必要であり別スレッドでの呼び出しです
	 *
	 * @param password サインイン時のパスワード　（ClearTextで指定）
	 * @param callback 実施後のコールバック
	 */
	public void withdrawAsync(final String password,
							  final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
							  final Context ctx,
							  final ICsCloudServiceExecutorCallBack callback) {

		CmTaskManager tm = CmTaskManager.getInstance();
		// The sync-state check, the sync stop and the creation of the loader all run inside this
		// posted Runnable, not on the caller's thread.
		tm.safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				DmDCSyncManager dsm = DmDCSyncManager.getInstance();

				// While a sync is running, withdrawal is refused with a synthetic response
				// carrying -101. No server request is made and local data is untouched.
				if (dsm.isProcessing()) {
					CsWithdrawResponse response = new CsWithdrawResponse();
					response.errorCode = -101;
					if (callback != null) {
						callback.callBack(response);
					}
				} else {
					// Sync is stopped before the withdraw request is sent, so no sync pass runs
					// against an account that is about to be deleted.
					dsm.stopSync();

					CsWithdrawParam param = new CsWithdrawParam();
					param.password = password;
					CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(ctx,
							"executeWithdrawWithParams",
							param,
							userInteractionMode,
							new ICsCloudServiceExecutorCallBack () {

								@Override
								public void callBack(CsResponseBaseAbstract response) {
									// Local teardown happens only when the server reports success.
									// A failed withdrawal keeps the stored user, the sync info and
									// the session.
									if (response != null && response.errorCode == 0) {

										// ユーザ情報の消去
										CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
										// ログイン切断などと競合しないようにロックをかけて処理
										synchronized (CsCloudService.getDisconnectLockObject()) {
											// Removing the user, resetting the sync info and
											// clearing the session all happen under the disconnect
											// lock that disconnectFromServer also takes, so the
											// two teardowns cannot interleave.
											settings.removeUserInfo();

											// 同期情報のリセット
											DmDCSyncManager.getInstance().resetAllSyncInfo();

											// サーバとのセッションIDをクリアー
											CsCloudService.clearSession();
										}

										// キャビネットの削除
										CabinetUtils.clearAllDrive(true);
									}
									// The caller's callback gets the server response on both
									// success and failure, and only after any local cleanup has
									// finished.
									if (callback != null) {
										callback.callBack(response);
									}
								}
							});
					helper.forceLoad();
				}

			}

		});
	}

	/**
	 * ユーザのパスワードを変更する
	 *
	 * @param param パスワード変更に必要な情報を含むパラメータ
	 * @param callback 実施後のコールバック
	 */
	public void changePasswordAsync(final CsChangePasswordParam param,
									final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
									final Context ctx,
									final ICsCloudServiceExecutorCallBack callback) {

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {

				// The ctx, the mode and the callback are captured from the outer call. The param
				// object is read again in the callback below to take passwordNew.
				CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(ctx,
						"executeChangePasswordWithParams",
						param,
						userInteractionMode,
						new ICsCloudServiceExecutorCallBack () {

							@Override
							public void callBack(CsResponseBaseAbstract response) {
								// On success the stored password and the in-memory login password
								// both become passwordNew. Without the second assignment, a later
								// automatic login would send the old password.
								if (response != null && response.errorCode == 0) {

									CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
									// getUserInfo returns the stored user object. It is changed in
									// place and then handed back to updateUserInfoForSettings to
									// persist it.
									CsDCUserInfo userInfo = settings.getUserInfo();

									// 新しいパスワードをcurrentUserに設定
									userInfo.password = param.passwordNew;

									// 新しいパスワードをメモリに保持（AutoLogin用）
									userInfo.loginedPassword = param.passwordNew;

									// ユーザ情報の保存
									settings.updateUserInfoForSettings(userInfo);
								}
								if (callback != null) {
									callback.callBack(response);
								}
							}
						});
				helper.forceLoad();

			}

		});
	}

	/**
	 * DCの名前をサーバに反映する
	 *
	 * @param param ユーザ情報の更新に必要な情報を含むパラメータ
	 * @param callback 実施後のコールバック
	 */
	public void updateUserToServer(final CsUpdateUserInfoParam param,
								   final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
								   final Context ctx,
								   final ICsCloudServiceExecutorCallBack callback) {

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {

				CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(ctx,
						"executeUpdateUserInfoWithParams",
						param,
						userInteractionMode,
						new ICsCloudServiceExecutorCallBack () {

							@Override
							public void callBack(CsResponseBaseAbstract response) {
								// Only the nickname is copied locally, and it comes from
								// param.name, not from the server response. Any other fields the
								// param carries are not written to the stored user.
								if (response != null && response.errorCode == 0) {

									CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
									CsDCUserInfo userInfo = settings.getUserInfo();

									// 新しい名前をcurrentUserに設定
									userInfo.nickname = param.name;

									// ユーザ情報の保存
									settings.updateUserInfoForSettings(userInfo);
								}
								if (callback != null) {
									callback.callBack(response);
								}
							}
						});
				helper.forceLoad();

			}

		});
	}
	/**
	 * DCの情報をサーバに反映しかつユーザ情報ファイルにも保存する
	 * @param userInfo サーバに反映するユーザ情報
	 * @param userInteractionMode ユーザのインタラクションモード
	 * @param ctx コンテキスト
	 * @param callback コールバック
	 */
	public void updateUserToServerAndCache( final CsDCUserInfo userInfo,
								   final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
								   final Context ctx,
								   final ICsCloudServiceExecutorCallBack callback) {
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {
				// Copies email, password, nickname, locale and timezone from the caller's object
				// into the update request.
				CsUpdateUserInfoParam upParam = new CsUpdateUserInfoParam();
				upParam.email = userInfo.email;
				upParam.password = userInfo.password;
				upParam.name = userInfo.nickname;
				upParam.updateLocale = userInfo.locale;
				upParam.updateTimezone = userInfo.timezone;

				CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(
						ctx,
						"executeUpdateUserInfoWithParams",
						upParam,
						userInteractionMode,
						new ICsCloudServiceExecutorCallBack () {

							@Override
							public void callBack(CsResponseBaseAbstract response) {
								if (response != null && response.errorCode == 0) {
									// Writes go onto the currently stored user rather than the
									// passed userInfo, so stored fields this request does not
									// cover, such as lock token and license cache, survive.
									CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
									CsDCUserInfo current = settings.getUserInfo();

									// Email and nickname take the values the server echoed back.
									// Autologin, locale and timezone come from the caller's
									// object, because this response is not read for them.
									CsUpdateUserInfoResponse res = (CsUpdateUserInfoResponse) response;
									// サーバから帰ってきたものだけUserInfoに反映する
									current.email = res.email;
									current.nickname = res.name;

									// UI以外で変えたデータもsettingsに保存
									current.autologin = userInfo.autologin;
									current.locale = userInfo.locale;
									current.timezone = userInfo.timezone;

									settings.updateUserInfoForSettings(current);
								}
								if (callback != null) {
									callback.callBack(response);
								}
							}
						});
				helper.forceLoad();

			}

		});
	}

	/**
	 * ユーザ情報を取得する。
	 *
	 * @param param サーバから取得するパラメータ
	 * @param callback 実施後のコールバック
	 */
	public void getUserInfo(
			final CsGetUserInfoParam param,
			final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
			final ICsCloudServiceExecutorCallBack callback){
		// No context parameter is taken here, so the loader runs with the application context.
		final Context ctx = CmUtils.getApplicationContext();
		// 非同期で取得する
		final ICsCloudServiceExecutorCallBack fcallback = callback;
		DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper(ctx, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// As with updateUserInfoCache, the callback is invoked directly from the helper's
				// callable with the result of getUserInfoSync.
				CsResponseBaseAbstract result = getUserInfoSync(param, userInteractionMode);
				if (fcallback != null) {
					fcallback.callBack(result);
				}
				return null;
			}
		});
		helper.forceLoad();

	}

	/**
	 * ユーザ情報の同期的な取得。必ず別スレッドで呼び出される前提なのでスレッドディスパッチはしない
	 * @param param サーバから取得するパラメータ
	 * @param userInteractionMode ユーザのインタラクションモード
	 */
	public CsResponseBaseAbstract getUserInfoSync(final CsGetUserInfoParam param,
												  final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode){
		// DC用UserInfoのロード
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		// The stored userType is passed to executeWithState along with the interaction mode, so
		// how the state machine signs in depends on the kind of account already saved.
		CsDCUserInfo userinfo = settings.getUserInfo();

		// ログインしてデータの取得を行う
		CsCloudServiceStateMachine sm = new CsCloudServiceStateMachine();
		sm.pushExecutor(new CsCloudServiceExecutor("executeGetUserInfoWithParams", param));
		// The cast to CsGetUserInfoResponse happens before the null and error check. A null
		// response passes the cast and is returned as is.
		CsResponseBaseAbstract response = (CsGetUserInfoResponse) sm.executeWithState(userinfo.userType,userInteractionMode);

		// 成功したらユーザ情報を更新する
		if(response != null && response.errorCode == 0){
			// On success, name, email, locale and timezone from the server replace the stored
			// values, and the user is saved. On failure the stored user is left as it was.
			CsGetUserInfoResponse res = ((CsGetUserInfoResponse) response);
			userinfo.nickname = res.name;
			userinfo.email = res.email;
			userinfo.locale = res.locale;
			userinfo.timezone = res.timezone;

			// ユーザ情報を保存
			settings.updateUserInfoForSettings(userinfo);
		}

		return response;
	}


	/**
	 * サーバから切断し、ローカルのユーザ情報も削除する。
	 * stub。別スレッドでの呼び出しを前提としているので現在は別の関数を呼んでいるだけ
	 *
	 * @param callback 実施後のコールバック
	 */
	public  void disconnectFromServer(
			final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
			final Context ctx,
			final ICsCloudServiceExecutorCallBack callback) {
		// Calls the no-argument disconnect on the caller's thread and hands its response straight
		// to the callback. No thread switch happens here.
		CsDisconnectFromServerResponse response = CsDigitalCabinetUserManager.this.disconnectFromServer();
		if (callback != null) {
			callback.callBack(response);
		}
	}

	/**
	 * ログインは不要。サーバからサインアウトを行う。
	 * 別スレッドからの呼び出しを前提としている
	 */
	public CsDisconnectFromServerResponse disconnectFromServer() {
		CsDisconnectFromServerResponse response = new CsDisconnectFromServerResponse();

		DmDCSyncManager sm = DmDCSyncManager.getInstance();
		// Sign-out is refused with -101 while a sync is processing. In that case nothing is
		// stopped or cleared.
		if (sm.isProcessing()) {
			response.errorCode = -101;
			return response;
		} else {
			// Sync is stopped first, then the user and the session are cleared under the shared
			// disconnect lock. Unlike withdrawAsync, resetAllSyncInfo is not called on this path.
			sm.stopSync();

			CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
			// ログイン切断などと競合しないようにロックをかけて処理
			synchronized (CsCloudService.getDisconnectLockObject()) {
				settings.removeUserInfo();

				// サーバとのセッションIDをクリアー
				CsCloudService.clearSession();

			}

			// キャビネットの削除
			CabinetUtils.clearAllDrive(true);

		}
		// Success is reported only after the lock has been released and the drives cleared. The
		// -101 path returned earlier.
		response.errorCode = 0;
		return response;
	}
	/**
	 * パスワードの再発行を行う。
	 *
	 * @param param サーバに渡すパラメータ。emailを指定する
	 * @param callback 実施後のコールバック
	 */
	public  void resetPassword(final CsResetPasswordParam param,
							   final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
							   final Context ctx,
							   final ICsCloudServiceExecutorCallBack callback) {
		// 確認後にパスワード再発行を実行する
		CabinetUserUtils.forgetPassword(param.email, (FragmentActivity)ctx, new CabinetUserUtils.OnSuccessListener() {

			// This runs only after CabinetUserUtils.forgetPassword reports success for
			// param.email. The ctx cast above means callers must pass a FragmentActivity. Only
			// then is the reset request sent, from the UI thread.
			@Override
			public void onSuccess() {
				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(ctx,
								"executeResetPasswordWithParams",
								param,
								userInteractionMode,
								new ICsCloudServiceExecutorCallBack () {
									@Override
									public void callBack(CsResponseBaseAbstract response) {
										// The response is forwarded unchanged. A password reset
										// does not touch the stored user info.
										if (callback != null) {
											callback.callBack(response);
										}
									}
								});
						helper.forceLoad();
					}
				});
			}

			@Override
			public void onClose() {
				// NG
				if (callback != null) {
					// When the confirmation is closed instead, the caller receives a
					// CsAgreeEulaResponse used only as a carrier for -200. With a null callback
					// nothing is reported.
					CsAgreeEulaResponse response =  new CsAgreeEulaResponse();
					response.errorCode = -200;
					callback.callBack(response);
				}
			}
		});


	}

	/**
	 * ログインは不要。サーバへのアクセスと登録ユーザ情報（ライセンス）の更新を行う。
	 *
	 * @param callback 実施後のコールバック
	 */
	public void getUserAndSystemSettings(
			final CsGetUserAndSystemInfoParam param,
			final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
			final Context ctx,
			final ICsCloudServiceExecutorCallBack callback){
		// Async wrapper for getUserAndSystemSettingsSync. The callback is invoked from inside the
		// helper's callable with the raw result.
		DmAsyncTaskLoaderHelper helper = new DmAsyncTaskLoaderHelper(ctx, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				CsResponseBaseAbstract result = getUserAndSystemSettingsSync(param, userInteractionMode);
				if (callback != null) {
					callback.callBack(result);
				}
				return null;
			}
		});
		helper.forceLoad();
	}

	/**ログインは不要。サーバへのアクセスと登録ユーザ情報（ライセンス）の更新を行う（同期版）。
	 *
	 *このメソッドは非メインスレッドから呼び出すことが前提となっている。
	 */
	public CsResponseBaseAbstract getUserAndSystemSettingsSync(
			final CsGetUserAndSystemInfoParam param,
			final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode){
		CsResponseBaseAbstract response;

		// DC用UserInfoのロード
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userinfo = settings.getUserInfo();

		CsCloudServiceStateMachine sm = new CsCloudServiceStateMachine();
		sm.pushExecutor(new CsCloudServiceExecutor("executeGetUserAndSystemInfo2WithParams", param));
		// One executor is pushed, and the stored userType chooses how executeWithState signs in
		// before running it.
		response = sm.executeWithState(userinfo.userType,userInteractionMode);

		// Every cache update below happens only on errorCode 0. An error response is returned at
		// the end without changing the stored user.
		if (response != null && response.errorCode == 0) {
			CsGetUserAndSystemInfo2Response res = ((CsGetUserAndSystemInfo2Response)response);

			// メモリ上のユーザ情報を取得
			CsDCUserInfo currentUser = settings.getUserInfo();

			// さすがにあり得ないけど・・・
			if (res.userInfo == null || res.systemInfo == null) {
				// If the server omits either the user or the system part, the response is turned
				// into errorCode 100 and returned before anything is copied or saved.
				response.errorCode = 100;
				return response;
			}

			// 現在記憶しているユーザIDと帰ってきたユーザIDが異なる場合はエラー
			if (currentUser.userId != null && currentUser.userId.equals(res.userInfo.userId) != true) {
				response.errorCode = 100;
				return response;
			}
			// DCの情報を更新する

			// 保存する情報のコピー
			currentUser.isAdmin = res.userInfo.isAdmin;
			// The returned id is stored here, so every later successful fetch must match it or the
			// check above rejects it.
			currentUser.userId = res.userInfo.userId;
			currentUser.nickname = res.userInfo.name;
			currentUser.email = res.userInfo.email;

			currentUser.dcPlanName = res.systemInfo.dcplan;	// 現在利用中のDCプラン
			currentUser.userUsageDiskSpace = res.systemInfo.userUsageDiskSpace;	// ディスク使用量
			// autoSyncPeriod is read as a Number from userActionInfo, so an Integer 30 becomes
			// 30.0. If the map or the key is missing, autoSyncIntervalForFree keeps its previous
			// value.
			Number autoSyncPeriodObj = null;
			if (res.systemInfo.userActionInfo != null) {
				autoSyncPeriodObj = (Number) res.systemInfo.userActionInfo.get("autoSyncPeriod");
			}
			if (autoSyncPeriodObj != null) {
				currentUser.autoSyncIntervalForFree = autoSyncPeriodObj.doubleValue();	// 自動同期間隔
			}
			currentUser.licenseInfoCache = res.systemInfo.licenseInfo;	// ライセンス情報
			currentUser.userActionInfoCache = res.systemInfo.userActionInfo;
			currentUser.serviceSettings = res.systemInfo.serviceSettings;
			// This line must come after serviceSettings is assigned, because getServiceSetting
			// reads the newly copied settings.
			currentUser.featureCustomizeSettings = currentUser.getServiceSetting("customize");	// カスタマイズ設定
			// The server time is converted to a double before DmUtils.dateFromNumber turns it into
			// a Date.
			currentUser.serverDate = DmUtils.dateFromNumber(CmUtils.toDouble(res.systemInfo.serverTime));

			currentUser.hasCRLicense = res.systemInfo.hasCRLicense;

			currentUser.currentGroupId = res.systemInfo.currentGroupId;

			// The license list is read from the licenseInfoCache just copied from systemInfo,
			// under the key "licenselist".
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> licenseList = (ArrayList<HashMap<String, Object>>)currentUser.licenseInfoCache.get("licenselist");
			// The license fields are reset before scanning, so a gold or trial state from an
			// earlier fetch does not carry over when the license is gone now.
			currentUser.expireDateStr = null;
			currentUser.isGold = false;
			currentUser.remainingMonths = -1;
			Date expireDate = null;
			for (int i = 0 ; i < licenseList.size() ; i++) {
				HashMap<String,Object> ms = licenseList.get(i);
				String id = (String)ms.get("licenseId");

				// The first entry with the gold id wins. It sets the display string, the expiry
				// date and remainingMonths, which defaults to -1 when the key is absent.
				if (id != null && id.equals(".goldservice.base1")) {
					currentUser.isGold = true;
					currentUser.expireDateStr = CmUtils.toString(ms.get("expireDate"));	// 表示用の文字列
					// expireDateVal is in milliseconds and is divided by 1000 before conversion.
					// For example, 86400000 becomes 86400.0. A missing value defaults to 0.0.
					expireDate = DmUtils.dateFromNumber(CmUtils.toDouble(ms.get("expireDateVal"), 0.0) / 1000.d);	//expireDateVal は msec
					currentUser.remainingMonths = CmUtils.toInt(ms.get("remainingMonths"), -1);

					break;
				}
			}

			// The trial license is consulted only when no gold entry was found. For a trial, only
			// the expiry string and date are set, and remainingMonths stays -1.
			if (currentUser.isGold != true) {	// 課金ユーザでない場合
				for (int i = 0 ; i < licenseList.size() ; i++) {	// トライアルライセンスの有効期限を取得する
					HashMap<String, Object> ms = licenseList.get(i);
					String id = (String)ms.get("licenseId");

					if (id != null && id.equals(".anytimeservice.trial")) {
						currentUser.expireDateStr = CmUtils.toString(ms.get("expireDate"));	// 表示用の文字列
						expireDate = DmUtils.dateFromNumber(CmUtils.toDouble(ms.get("expireDateVal"), 0.0) / 1000.d);	//expireDateVal は msec
						break;
					}
				}
			}

			// expireDate stays null when neither license id appears in the list.
			currentUser.expireDate = expireDate;

			// ユーザ情報の保存
			settings.updateUserInfoForSettings(currentUser);

			// 機能の利用条件が変わったことを通知する
			NtFeatureManager.getInstance().notifyConditionChanged();

			// ライセンスが失効している場合は自動同期間隔を60分にする
			if (( currentUser.hasLicense(".goldservice.base1") && currentUser.isLicenseValid(".goldservice.base1") != true )
					|| (currentUser.hasLicense(".goldservice.base1") != true && currentUser.hasLicense(".anytimeservice.trial") && currentUser.isLicenseValid(".anytimeservice.trial") != true )
			) {
				// Reached when a gold license exists but is not valid, or when there is no gold
				// license and an invalid trial license exists. The interval becomes INTERVAL60MIN
				// and the user is saved a second time. With neither license the interval is
				// untouched.
				currentUser.autoSyncInterval = CsDCPremiumUserAutoSyncInterval.INTERVAL60MIN;
				// ユーザ情報の保存
				settings.updateUserInfoForSettings(currentUser);
			}
		}

		// Returns the server response, with errorCode possibly rewritten to 100 above, on success
		// and failure alike.
		return response;
	}

	/**キャビネットのユーザ情報編集用ダイアログを開く。
	 *
	 * @param userInteractionMode インタラクションモード：サインイン時にユーザインタラクションすべきかどうか
	 * @param ctx コンテキスト
	 * @param callback 終了時に呼ばれるコールバック
	 *
	 */
	public void openCabinetUserDialog(
			final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
			final Context ctx,
			final ICsCloudServiceExecutorCallBack callback){
		CmTaskManager tmanager = CmTaskManager.getInstance();
		tmanager.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CsStubThrowNotLoginExceptionExecutor executor = new CsStubThrowNotLoginExceptionExecutor();

				// The loader runs a CsStubThrowNotLoginExceptionExecutor under the caller's
				// interaction mode. The flow continues only if it reports errorCode 0.
				CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(
						ctx,
						executor,
						userInteractionMode,
						new ICsCloudServiceExecutorCallBack () {
							@Override
							public void callBack(CsResponseBaseAbstract response) {
								if (response != null && response.errorCode == 0) {
									// 正常終了
									CabinetUserManager.getInstance().setCallbak(callback);
									CsDigitalCabinetUserManager.this.updateUserInfoCache(callback,
											CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,
											ctx);
								} else if (callback != null) {
									// 失敗: 何もせず戻る
									callback.callBack(response);
								}
							}
						});
				helper.forceLoad();
			}

		});
	}

	/**
	 * ダイレクトメッセージの取得
	 *
	 * @param callback 実施後のコールバック
	 */
	public  void getDirectMessage(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
								  final Context ctx,
								  final ICsCloudServiceExecutorCallBack callback) {
		// The manager is captured here so the dialog's button listener, nested several levels
		// deep, can call deleteDirectMessage.
		final CsDigitalCabinetUserManager manager = this;

		CmTaskManager.getInstance().safeRunOnUIThread(
				new Runnable() {
					@Override
					public void run() {
						CsGetDirectMessageParam param = new CsGetDirectMessageParam();

						CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeGetDirectMessageWithParams", param);
						CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(
								ctx,
								executor,
								userInteractionMode,
								new ICsCloudServiceExecutorCallBack() {
									@Override
									public void callBack(CsResponseBaseAbstract response) {
										if (response != null && response.errorCode == 0) {
											final String message = ((CsGetDirectMessageResponse)response).message;
											// A non-empty message is shown in a dialog instead of
											// being reported. In this path the caller's callback
											// goes to deleteDirectMessage, so it receives the
											// delete response rather than the get response.
											if (message != null && message.length() > 0) {
												CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
													@Override
													public void run() {
														// The dialog is attached to whichever activity is
														// current when the Runnable runs, while the button
														// text is loaded from ctx.
														FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
														AlertDialog.Builder ab = CmUtils.createAlertDialog(activity);
														ab.setMessage(message);
														ab.setPositiveButton(
																ctx.getResources().getString(R.string.Msg_OK),
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int id) {
																		manager.deleteDirectMessage(userInteractionMode, ctx, callback);
																	}
																});
														CabinetUtils.showCabinetAlertDialog(activity, ab);
													}
												});
											}
											else if (callback != null) {
												// A null or empty message skips the dialog and the
												// delete, and the get response goes straight to the
												// callback.
												callback.callBack(response);
											}
										}
										else if (callback != null) {
											callback.callBack(response);
										}
									}
								});
						helper.forceLoad();
					}
				});

		return;
	}

	/**
	 * ダイレクトメッセージの削除
	 *
	 * @param callback 実施後のコールバック
	 */
	public  void deleteDirectMessage(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
									 final Context ctx,
									 final ICsCloudServiceExecutorCallBack callback) {

		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable(){
			@Override
			public void run() {

				CsDeleteDirectMessageParam param = new CsDeleteDirectMessageParam();

				CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeDeleteDirectMessageWithParams", param);
				CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(
						ctx,
						executor,
						userInteractionMode,
						new ICsCloudServiceExecutorCallBack() {

							@Override
							public void callBack(CsResponseBaseAbstract response) {
								// The delete response is forwarded untouched. Nothing local is
								// changed.
								if (callback != null) {
									callback.callBack(response);
								}
							}
						});
				helper.forceLoad();
			}

		});
	}

	/**
	 * ログインユーザをロックする。同期中である場合、ユーザ確認が出る。
	 *
	 * @param userInteractionMode ユーザ操作が必要かどうか
	 * @param ctx コンテキスト
	 * @param callback コールバック
	 *
	 */
	public void lockUser(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
						 final Context ctx,
						 final ICsCloudServiceExecutorCallBack callback) {
		// A fresh random token is made for each call. It is stored in settings only once the lock
		// counts as successful, and the server call receives the same value.
		final String lockToken = CmLocalIdManager.generateRandomId();
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				CsLockUserParam param = new CsLockUserParam();
				param.lockToken = lockToken;

				CsLockUserExecutor executor = new CsLockUserExecutor(param);
				CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(
						ctx,
						executor,
						userInteractionMode,
						new ICsCloudServiceExecutorCallBack () {
							@Override
							public void callBack(final CsResponseBaseAbstract response) {
								// Reads errorCode without a null check. On 0, the token overwrites
								// any earlier lock token and is saved before the callback is
								// called.
								if (response.errorCode == 0) {
									// 正常終了
									// ロック中だった場合は上書きしてロック
									CsDCUserInfo currentUserInfo = settings.getUserInfo();
									currentUserInfo.userLockToken = lockToken;	// ロック中だということ覚えおく
									settings.updateUserInfoForSettings(currentUserInfo);

									if (callback != null) {
										callback.callBack(response);
									}
								}
								else if (response.errorCode != 142) {
									// ダイアログを開く 同期中であることを表示する
									if (DmDCSyncManager.getInstance().GetLibrarySyncCount() == 0) {
										// 同期中でなければ確認せずにロックする
										response.errorCode = 0;
										// ロック中だった場合は上書きしてロック
										CsDCUserInfo settingsUserInfo = settings.getUserInfo();
										settingsUserInfo.userLockToken = lockToken;	// ロック中だということ覚えおく
										settings.updateUserInfoForSettings(settingsUserInfo);

										if (callback != null) {
											callback.callBack(response);
										}

										return;
									}
									FragmentActivity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
									// The builder is made from ctx, but the dialog is shown on the
									// current activity found above.
									AlertDialog.Builder ab = CmUtils.createAlertDialog(ctx);
									ab.setMessage(ctx.getResources().getString(R.string.Cabinet_Msg_Confrict_SyncProcess));
									ab.setPositiveButton(
											ctx.getResources().getString(R.string.Msg_YES),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// The server's response object is changed in place.
													// After the user confirms, the callback sees
													// errorCode 0 even though the server returned an
													// error.
													response.errorCode = 0;
													// ロック中だった場合は上書きしてロック
													CsDCUserInfo settingsUserInfo = settings.getUserInfo();
													settingsUserInfo.userLockToken = lockToken;	// ロック中だということ覚えおく
													settings.updateUserInfoForSettings(settingsUserInfo);

													if (callback != null) {
														callback.callBack(response);
													}
												}
											});
									ab.setNegativeButton(
											ctx.getResources().getString(R.string.Msg_NO),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// ユーザが取り消したので失敗コードに差し替える
													response.errorCode = -200;

													CsDCUserInfo settingsUserInfo = settings.getUserInfo();
													settingsUserInfo.userLockToken = null;	// ロック中ではない
													settings.updateUserInfoForSettings(settingsUserInfo);

													if (callback != null) {
														callback.callBack(response);
													}
												}
											});
									CabinetUtils.showCabinetAlertDialog(activity, ab);
								}
								// 142 の場合は何もしない
							}
						});
				helper.forceLoad();
			}
		});
	}
	/**
	 * ユーザのロックを解除する。
	 *
	 * @param userInteractionMode ユーザ操作ができるかどうか
	 * @param context 利用時のコンテキスト
	 * @param callback 実施後のコールバック
	 */
	public void unlockUser(final CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior userInteractionMode,
						   final Context context,
						   final ICsCloudServiceExecutorCallBack callback) {
		// The token is read from settings on the caller's thread before any dispatch. A null or
		// empty token produces an immediate success on that thread, with no server request.
		final CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo settingsUserInfo = settings.getUserInfo();
		final String lockToken = settingsUserInfo.userLockToken;
		if (lockToken == null || lockToken.length() == 0) {
			// ロックをそもそも保持できていなかった
			if (callback != null) {
				CsUnlockUserResponse outResponse = new CsUnlockUserResponse();
				outResponse.errorCode = 0;
				callback.callBack(outResponse);
			}
		}
		else {
			CmTaskManager tm = CmTaskManager.getInstance();
			tm.safeRunOnUIThread(new Runnable() {
				@Override
				public void run() {
					CsUnlockUserParam param = new CsUnlockUserParam();
					// The same token that lockUser saved is sent back to the server to release the
					// lock.
					param.lockToken = lockToken;
					CsCloudServiceExecutor executor = new CsCloudServiceExecutor("executeUnlockUserWithParams", param);
					CsCloudServiceExecutorAsyncTaskLoader helper = new CsCloudServiceExecutorAsyncTaskLoader(
							context,
							executor,
							userInteractionMode,
							new ICsCloudServiceExecutorCallBack() {
								@Override
								public void callBack(CsResponseBaseAbstract response) {
									// 結果にかかわらずロックトークンを破棄する
									CsDCUserInfo settingsUserInfo = settings.getUserInfo();
									settingsUserInfo.userLockToken = null;	// ロック中ではない
									settings.updateUserInfoForSettings(settingsUserInfo);


									// レスポンスの通知
									if (callback != null) {
										callback.callBack(response);
									}
								}
							});
					helper.forceLoad();
				}
			});
		}
	}

	/**
	 * Concrete response type used only to carry the errorCode that disconnectFromServer sets. It
	 * adds no members.
	 */
	private static class CsDisconnectFromServerResponse extends CsResponseBaseAbstract {

	}

	/**
	 * サインアウトのダイアログを表示する
	 * @param ac ダイアログを表示するアクティビティ
	 */
	public void signOut(final FragmentActivity ac) {

		// Shows a confirmation dialog. Only the positive button starts the disconnect, and the
		// negative listener does nothing beyond the default dismissal.
		AlertDialog.Builder ab = CmUtils.createAlertDialog(ac);
		ab.setTitle(R.string.MMJID_INFO_DLG_SIGINOUT_BTN);
		ab.setMessage(ac.getResources().getString(R.string.MMJID_SIGNOUT_ALERT_MSG));
		ab.setPositiveButton(
				ac.getResources().getString(R.string.MMJID_INFO_DLG_SIGINOUT_BTN),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CsDigitalCabinetUserManager.DisconnectCallback callback = new CsDigitalCabinetUserManager.DisconnectCallback(ac);
						// A new manager instance runs the three-argument disconnect from the click
						// handler. The result goes to a DisconnectCallback bound to the same
						// activity.
						new CsDigitalCabinetUserManager().disconnectFromServer(
								CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING,
								ac,
								callback);
					}
				});
		ab.setCancelable(true);
		ab.setNegativeButton(
				ac.getResources().getString(R.string.Msg_CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// Wrapped in UiAlertDialog so it is shown as a fragment on the activity's support
		// FragmentManager under a fixed tag.
		UiAlertDialog dlg = new UiAlertDialog(ab);
		dlg.show(ac.getSupportFragmentManager(), "Disconnect_showMsgDialog");
	}
	private class DisconnectCallback implements ICsCloudServiceExecutorCallBack {

		/**
		 * The activity whose resources and fragment manager are used to report the result of
		 * sign-out.
		 */
		FragmentActivity _activity = null;
		public DisconnectCallback(FragmentActivity ac) {
			_activity = ac;
		}

		@Override
		public void callBack(CsResponseBaseAbstract response) {
			// A null or failed response, including the -101 refusal during sync, is passed to
			// analiseCabinetUserError, and no views are reloaded.
			if (response == null || response.errorCode != 0) {
				CabinetUserUtils.analiseCabinetUserError(_activity, response);
				return;
			}

			// On success, views are reloaded and the completion dialog is shown from the UI
			// thread, because the callback may arrive on another thread.
			CmTaskManager.getInstance().safeRunOnUIThread(new Runnable () {
				@Override
				public void run() {
					CabinetUtils.reloadAllView(_activity);

					AlertDialog.Builder ab = CmUtils.createAlertDialog(_activity);
					ab.setMessage(_activity.getResources().getString(R.string.MMJID_SIGNOUT_FIN));
					ab.setPositiveButton(
							_activity.getResources().getString(R.string.Msg_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The current activity is looked up at click time, not taken
									// from _activity, and the sync button is refreshed only when
									// it is a CabinetActivityInterface.
									FragmentActivity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
									if (currentActivity instanceof CabinetActivityInterface) {
										MainActivity.refreshSyncButton(currentActivity);
									}
								}
							});
					ab.setCancelable(true);

					UiAlertDialog dlg = new UiAlertDialog(ab);

					dlg.show(_activity.getSupportFragmentManager(), "Disconnect_showMsgDialog2");

				}});
		}

	}

	/**
	 * ユーザ詳細ダイアログを開く。
	 *
	 * @param ac ダイアログを表示するアクティビティ
	 */
	public static void showUserAccount(FragmentActivity ac) {
		// 二重起動防止
		if (ac.getSupportFragmentManager().findFragmentByTag("CabinetUserAccount") != null) {
			return;
		}

		// The tag passed to show must match the findFragmentByTag lookup above, or the guard
		// against opening the dialog twice stops working.
		CabinetUserAccount dlg = new CabinetUserAccount();
		// The closed listener has an empty body, so closing or cancelling the dialog triggers
		// nothing here.
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String name, Bundle bundle,
									   boolean bCanceled) {
			}
		});
		dlg.show(ac.getSupportFragmentManager(), "CabinetUserAccount");
	}

	/**
	 * ユーザ詳細（ビジネス版）ダイアログを開く。
	 *
	 * @param ac ダイアログを表示するアクティビティ
	 */
	public static void showUserAccountBiz(FragmentActivity ac) {
		// 二重起動防止
		if (ac.getSupportFragmentManager().findFragmentByTag("CabinetUserAccountBiz") != null) {
			return;
		}

		// Same pattern as showUserAccount, with its own tag, so the regular and business dialogs
		// do not block each other.
		CabinetUserAccountBiz dlg = new CabinetUserAccountBiz();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String name, Bundle bundle,
									   boolean bCanceled) {
			}
		});
		dlg.show(ac.getSupportFragmentManager(), "CabinetUserAccountBiz");
	}

	/**
	 * 何もせずnullを返す
	 */
	public CsResponseBaseAbstract updateUserInfoCacheSync(final int userInteractionMode, final Context ctx,
			final ICsCloudServiceExecutorCallBack callback) {
		// Returns null and never invokes the callback. The AutoLoginBehavior overload above is the
		// one that queries the server and caches the result.
		return null;
	}
}
