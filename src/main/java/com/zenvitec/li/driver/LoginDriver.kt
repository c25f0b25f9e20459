/*
 * Performs a cloud-service login as a long-lived task and stores the result in the persisted user
 * settings. When every step succeeds, it asks the main activity to be rebuilt. execute runs
 * rawLogin on the default dispatcher, which calls beforeLoginProc, then the subclass's loginProc,
 * then afterLoginProc. Each failing step leaves a LoginError in the shared error field, and
 * execute shows it in a dialog. afterLoginProc writes the response into user info and then waits
 * on updateUserInfoCacheAsync, which turns a callback into a suspend result and checks the license
 * before restoring client settings and pending uploads.
 */
package com.zenvitec.li.driver

import android.content.Context
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack
import com.zenvitec.cs.dc.params.CsLogoutParam
import com.zenvitec.cs.dc.response.CsLoginResponse
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.LoginUtils
import com.zenvitec.li.model.LoginParams
import com.zenvitec.lib.dialog.UtMessageBox
import com.zenvitec.lib.dialog.task.UtImmortalTaskBase
import com.zenvitec.lib.dialog.task.UtImmortalTaskManager
import com.zenvitec.lib.dialog.task.UtImmortalTaskState
import com.zenvitec.lib.utils.onFalse
import com.zenvitec.media.MediaUploadManager
import com.zenvitec.media.MediaUploadManager2
import com.zenvitec.nt.NtClientSettingsStore
import com.zenvitec.nt.cabinet.user.CabinetUserManager
import com.zenvitec.nt.notify.NtSysInfoManager
import com.zenvitec.noteanytime.MainActivity
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.user.CabinetUserUtilsEx
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

//==========================================================================================
//region LoginDriver - クラウドサービスログインドライバ

/**
 * クラウドサービス ログインドライバ
 *
 * 引数の LoginParams を使ってログイン（loginProc）を行い、結果をシステムに反映します。
 *
 * ログイン結果が success であればユーザー情報キャッシュなどを更新し、MainActivity の作り直しを要求します。
 *
 * ImmortalTask として TASK_NAME で実行されるため、実行中かどうかは isBusy() で確認できます。
 *
 * @property loginParams 引数で受けとったログイン情報
 * @property error ログイン処理のエラー情報
 * @property hasError エラー情報によってログインのエラー判定をします。エラーがあれば true, 無ければ false。
 */
abstract class LoginDriver(
    open val loginParams: LoginParams
    ) : UtImmortalTaskBase(TASK_NAME) {
    /**
     * Written by setError (always overwrites) and setErrorIfNot (only when empty), including from
     * the GlobalScope callback coroutine. execute reads it only after rawLogin has returned.
     */
    var error : LoginError? = null
    val hasError get() = error != null

    /**
     * Loaded when the driver is constructed. It is used for a null result, for error codes 103 and
     * 123 in setError, and as the fallback in the cache-update failure branch.
     */
    protected open val defaultErrorMessage = CmUtils.loadString(R.string.ForBiz_Msg_Wrong_Login_Parameter)

    /**
     * error が null の場合のみ、渡されるラムダを実行してエラーの値で上書きします。
     *
     * @param err error がまだ無い場合のエラー生成メソッド
     */
    fun setErrorIfNot(err : () -> LoginError) {
        // The first error recorded wins. If the license check already stored its message, a later
        // call leaves it as it is and never evaluates the lambda.
        if (error == null) {
            error = err()
        }
    }

    /**
     * 結果の crba は nullable。null または errorCode が 103, 123 の場合は既定のエラーメッセージを使います。
     */
    protected fun setError(result : CsResponseBaseAbstract?) {
        // Example: errorCode 5 builds the error from the response, while errorCode 103, errorCode
        // 123 or a null result use defaultErrorMessage instead.
        error = if (result != null && result.errorCode != 103 && result.errorCode != 123) {
            LoginError(result)
        } else {
            LoginError(defaultErrorMessage)
        }
    }

    /**
     * ログイン前に最低限やっておく事
     */
    protected open suspend fun beforeLoginProc() : Boolean {
        // サーバを設定する。
        LoginUtils.cloudServiceRootServer = loginParams.rootServer
        return true
    }

    /**
     * ログイン成功直後の処理(失敗ならログイン結果をユーザー情報からクリアする)
     */
    protected open suspend fun afterLoginProc(response : CsLoginResponse) : Boolean {
        // User info is written first because updateUserInfoCacheAsync reads coLoginId, companyName
        // and inputedRootServer back from the settings for the organization list.
        updateUserInfo(response)
        return updateUserInfoCacheAsync().onFalse {
            clearLoginResultFromUserInfo()
        }
    }

    //------------------------------------------------------------------------------------------
    //region ImmaortalTask overrides

    override suspend fun execute() : Boolean {
        LoginActivity.logger.debug()
        try {
            // rawLogin records an error on most false paths. If none was recorded,
            // showErrorMessage receives null and shows nothing.
            if (rawLogin()) {
                return true
            }
            // エラーのダイアログを表示。
            showErrorMessage(error)
        } catch (t : Throwable) {
            // Exceptions are only logged. No dialog is shown and the task reports false.
            logger.stackTrace(t, "login error.")
        }
        return false
    }

    //------------------------------------------------------------------------------------------
    //region internals

    /**
     * ログイン処理の本体を行います。
     *
     * @return 成功した場合は true, 失敗した場合は false
     */
    private suspend fun rawLogin() : Boolean = withContext(Dispatchers.Default) {
        // ログイン前の事前実行
        if (!beforeLoginProc()) {
            // Keeps any error a subclass already set and otherwise records a generic one.
            setErrorIfNot { LoginError("fatal error") }
        }

        // For a null response, loginProc is responsible for any error, because nothing is recorded
        // here.
        val crba = loginProc() ?: return@withContext false

        // Any nonzero errorCode counts as failure. setError replaces an earlier error rather than
        // keeping it.
        if (crba.errorCode != 0) {
            setError(crba)
            return@withContext false
        }

        if (!afterLoginProc(crba)) {
            // loginProc already succeeded at this point, so a failed post-login step sends a
            // logout request through the auto-login executor before reporting failure.
            CsCloudService.executeWithAutoLoginFor("executeLogoutWithParams", CsLogoutParam())
            return@withContext false
        }

        // ここまで来たら無条件で true とする。
        true
    }

    /**
     * Copies the response and the typed credentials into user info. The password always comes from
     * loginParams, qwd comes from loginParams only when hasQwd is set, and coLoginId prefers the
     * response and falls back to the typed value.
     */
    private fun updateUserInfo(response : CsLoginResponse) {
        val settings = CsDCUserInfoSettings.getInstanceFromSystemSettings()
        val userInfo = settings.userInfo

        userInfo.coLoginId = response.coLoginId ?: loginParams.coLoginId
        userInfo.inputedRootServer = loginParams.rootServer
        userInfo.companyId = response.companyId
        userInfo.loginName = response.loginName
        userInfo.restHost = response.restHost
        userInfo.companyName = response.companyName

        // Example: a companyVersion of 0 is stored as 1, and 3 is stored as 3.
        when (response.companyVersion) {
            0 -> {
                // companyVersionが無い場合は 1として登録する
                userInfo.companyVersion = 1
            }
            else -> userInfo.companyVersion = response.companyVersion
        }

        userInfo.isOnPremise = response.isOnPremise
        userInfo.isClassRoom = response.isClassRoom
        userInfo.email = response.email
        userInfo.userId = response.userId
        userInfo.password = loginParams.password
        userInfo.qwd = if (loginParams.hasQwd) {
            loginParams.qwd
        } else {
            response.qwd
        }

        userInfo.nickname = response.name
        userInfo.autologin = true
        userInfo.loginedPassword  = loginParams.password
        // Copies the qwd chosen above, so it follows the same typed-or-response rule.
        userInfo.loginedQwd = userInfo.qwd
        userInfo.alreadyLogined = true
        userInfo.maintenanceCheckURL = response.maintCheckURL

        //serverVersionがない場合を考慮
        when (response.serverVersion) {
            // serverVersion is a Double. 0.0 is stored as 1, and other values are truncated by
            // toInt, so 2.7 becomes 2.
            0.0 -> {
                // serverVersionが無い場合は 1として登録する
                userInfo.serverVersion = 1
            }
            else -> userInfo.serverVersion = response.serverVersion.toInt()
        }

        // Every successful login leaves userType at 4. The check only skips a redundant
        // assignment.
        if (userInfo.userType != 4) {
            userInfo.userType = 4
        }

        // Writes the changed userInfo back through the same settings instance it was read from.
        settings.updateUserInfoForSettings(userInfo)
    }

    //endregion

    //==========================================================================================
    //region Actual Processing

    /**
     * ログインします。
     *
     * @return ログインの結果情報。存在しない場合は null
     */
    protected abstract suspend fun loginProc() : CsLoginResponse?

    fun clearLoginResultFromUserInfo() {
        // Clears the identity and company fields but keeps coLoginId, inputedRootServer, password,
        // qwd, autologin and alreadyLogined as updateUserInfo left them.
        val settings = CsDCUserInfoSettings.getInstanceFromSystemSettings()
        val userInfo = settings.userInfo
        userInfo.userId = null
        userInfo.email = null
        userInfo.nickname = null
        userInfo.maintenanceCheckURL = null
        userInfo.companyId = null
        userInfo.restHost = null
        userInfo.companyName = null
        userInfo.isOnPremise = false
        userInfo.isClassRoom = false
        settings.updateUserInfoForSettings(userInfo)
    }

    private suspend fun updateUserInfoCacheAsync() : Boolean {
        // Without a manager instance this step fails without recording an error here.
        val manager = CabinetUserManager.getInstance() ?: return false

        // Suspends until the callback's coroutine calls resume. Each branch below sets retValue
        // and reaches that single resume call.
        return suspendCoroutine { cont ->
            manager.UpdateUserInfoCacheAsync(  ICsCloudServiceExecutorCallBack { crba ->
                GlobalScope.launch {
                    // Starts as success and is set to false by each failing branch.
                    var retValue = true
                    if (crba != null && crba.errorCode == 0) {
                        // ライセンスチェックを行う。
                        val settings = CsDCUserInfoSettings.getInstanceFromSystemSettings()
                        val userInfo = settings.userInfo

                        // ライセンスが有効か判定する。
                        if (userInfo.isAppLicenseValid()) {
                            // Organization一覧の更新
                            LoginUtils.updateOrganizationList(
                                userInfo.coLoginId ?: "",
                                userInfo.companyName ?: "",
                                userInfo.inputedRootServer ?: ""
                            )

                            // クライアント設定の復元
                            NtClientSettingsStore.restoreClientSettingsFromServer().let { crbaClientSettings ->
                                if (crbaClientSettings == null || crbaClientSettings.errorCode != 0) {
                                    // setErrorIfNot keeps any error stored earlier, such as one
                                    // from beforeLoginProc.
                                    this@LoginDriver.setErrorIfNot { LoginError(crba) }
                                    retValue = false
                                } else {
                                    // システム情報を更新
                                    NtSysInfoManager.updateStateAsync()
                                    // アップロード待ちのメディア情報を復元
                                    MediaUploadManager.SharedInstance().restoreNeedsUploadDatas()
                                    MediaUploadManager2.SharedInstance().restoreNeedsUploadDatas()

                                    // Activityを作り直す
                                    UtImmortalTaskManager.mortalInstanceSource.withOwner(null) { src, owner ->
                                        MainActivity.requestRemake(owner.asActivity())
                                    }
                                }
                            }
                        } else {
                            // CRライセンスがある場合は異なるメッセージを表示
                            val errorMessageId = if (userInfo.hasCRLicense) {
                                // A user holding hasCRLicense gets this message instead of the
                                // generic invalid-license one.
                                R.string.MMJNT_LSTR_MSG_NOT_BELONG_TO_THE_CLASS_OF_THE_CURRENT_YEAR
                            } else {
                                R.string.ForBiz_Msg_Invalid_License
                            }
                            this@LoginDriver.setErrorIfNot {
                                LoginError(CmUtils.loadString(errorMessageId))
                            }
                            retValue = false
                        }
                    } else {
                        // A null crba is logged with "null response" as the message and "-" as the
                        // code.
                        logger.error("${crba?.errorMessage ?: "null response"} (${crba?.errorCode ?: "-"}")

                        this@LoginDriver.setErrorIfNot {
                            LoginError.errorWithResponse(crba, defaultErrorMessage)
                        }
                        retValue = false
                    }

                    // Hands the outcome back to afterLoginProc, which is waiting in
                    // suspendCoroutine.
                    cont.resume(retValue)
                }
            }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,
                CmUtils.getApplicationContext())
        }
    }

    /**
     * 失敗したエラーの管理メッセージを表示してもらいます
     *
     * @param error エラーの内容。null の場合は何も表示しません。
     */
    protected suspend fun showErrorMessage(error : LoginError?) {
        error ?: return
        var crmsg : CabinetUserUtilsEx.ResolvedMessage? = null
        // crmsg is assigned inside the dialog builder, so it is only available once the builder
        // has run. Its action is triggered after showDialog returns.
        showDialog("error") { owner ->
            crmsg = error.resolveMessage(owner.lifecycleOwner as Context)
            UtMessageBox.createForConfirm(
                null,
                crmsg?.message ?: "unknown error"
            )
        }
        crmsg?.doAction()
    }

    //endregion
    companion object {
        /**
         * Shares LoginActivity's logger, so login messages from both places go to one log.
         */
        val logger = LoginActivity.logger

        /**
         * ログインタスク名
         */
        const val TASK_NAME = "LoginDriverTask"

        /**
         * 多重起動を抑制する。すでに走っているならtrue
         */
        fun isBusy() : Boolean {
            // A task registered under TASK_NAME counts as busy only while its state value is
            // RUNNING. If no such task exists, this returns false.
            val info = UtImmortalTaskManager.taskOf(TASK_NAME)
            val rc = info?.state?.value
            return rc == UtImmortalTaskState.RUNNING
        }
    }
}
//endregion
//endregion
