/*
 * Companion-only helpers for the login flow: checking whether a user is logged in, starting
 * LoginActivity, and logging out. Logout runs on a background thread. It optionally logs out on
 * the server, clears the session, writes back the saved organization fields and wipes the local
 * cache. Only then does it post showLoginPage to the UI thread. showLoginPage does nothing while
 * LoginDriver is busy, so a logout during a running login ends without navigation.
 */
package com.zenvitec.ui.cabinet.user

import android.app.Activity
import android.content.Intent

import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsLogoutParam
import com.zenvitec.cs.dc.response.CsLogoutResponse
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings
import com.zenvitec.dm.impl.sync.DmDCSyncManager
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.driver.LoginDriver
import com.zenvitec.lib.dialog.task.UtImmortalTaskManager
import com.zenvitec.ns.NsCollaboManager
import com.zenvitec.nt.NtClientSettingsStore
import com.zenvitec.nt.NtEditorWindowController
import com.zenvitec.ui.UiCurrentActivityManager

class LoginPageActivity {
    companion object {
        private const val USE_OLD_LOGIN_PAGE = false
        /**
         * Extra key under which startLoginActivity and showLoginPage pass the startup flag to
         * LoginActivity.
         */
        private const val Key_isNeedStartup = "isNeedStartup"

        @JvmStatic
        fun isAlreadyLoggedIn(): Boolean {
            val taskInfo = UtImmortalTaskManager.taskOf("LoginDriverTask")
            // ログイン処理中のタスクがある場合はログイン済みとしない
            if (taskInfo?.task != null) { return false }

            // A user counts as logged in only when a stored userId is non-empty; a null userInfo
            // gives false.
            val userId = CsDCUserInfoSettings.getInstanceFromSystemSettings().userInfo?.userId
            return ! userId.isNullOrEmpty()
        }

        /** LoginActivity Runner */
        @JvmStatic
        fun startLoginActivity(caller: Activity, needsStartup: Boolean) {
            val loginActivityIntent = Intent(caller, LoginActivity::class.java).apply {

                putExtra(Key_isNeedStartup, needsStartup)
            }
            caller.startActivity(loginActivityIntent)
        }

        /** 同期を止めてログイン画面に遷移する */
        @JvmStatic
        fun showLoginPageWithoutLogout() {
            // Sync stops first, but the session and local data are kept.
            DmDCSyncManager.getInstance().stopSync()
            showLoginPage()
        }

        @JvmStatic
        fun logoutWithClearPasscode(withCommunication: Boolean) {
            val taskManager = CmTaskManager.getInstance()
            taskManager.ensureRunOnBackground({
                if (withCommunication) {
                    // クライアント設定をサーバーに保存
                    NtClientSettingsStore.storeClientSettingsToServer()
                    val param = CsLogoutParam()
                    // A response of another type becomes null through the safe cast and skips the
                    // room logout.
                    val response = CsCloudService.executeWithAutoLoginFor("executeLogoutWithParams", param) as? CsLogoutResponse
                    if (response != null && response.errorCode == 0) {
                        // 共同編集中のドキュメントがある場合は、ルームのソケットからもログアウトする
                        val windowController = NtEditorWindowController.getInstance()
                        if (windowController != null && windowController.document != null && windowController.document.isCollabo) {
                            NsCollaboManager.getInstance().logoutRoomSocket()
                        }
                    }
                }

                // clearSession 後も組織情報を残すため、現在のユーザー情報を退避する
                val userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().userInfo

                taskManager.safeRunOnUIThread({
                    NtClientSettingsStore.resetClientSettings()
                })

                CsCloudService.clearSession()

                // Settings are fetched again after clearSession; the four saved organization
                // fields are then copied back and persisted.
                val userSettings = CsDCUserInfoSettings.getInstanceFromSystemSettings()
                userSettings.userInfo.let {
                    it.companyId = userInfo.companyId
                    it.coLoginId = userInfo.coLoginId
                    it.inputedRootServer = userInfo.inputedRootServer
                    it.companyName = userInfo.companyName
                    userSettings.updateUserInfoForSettings(it)
                }

                CabinetUserUtils.WipeLocalCache()

                taskManager.safeRunOnUIThreadAsync({
                    // ローカルデータの削除完了後にログイン画面を表示する
                    showLoginPage()
                })
            }, null, null)
        }

        @JvmStatic
        fun showLoginPage() {
            if (LoginDriver.isBusy()) {
                return;
            }

            // Falls back to the application context when no activity is current. NEW_TASK is
            // needed to start an activity from such a context, and together with CLEAR_TASK it
            // replaces the existing task.
            val context = UiCurrentActivityManager.getInstance().currentActivityOrNull ?: CmUtils.getApplicationContext()
            val intent = Intent(context, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(Key_isNeedStartup, false)
            }
            context.startActivity(intent)
        }

    }
}
