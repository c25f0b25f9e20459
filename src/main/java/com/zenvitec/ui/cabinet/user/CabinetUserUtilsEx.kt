/*
 * Turns a cloud-service response, or its absence, into a ResolvedMessage that pairs an error text
 * with a follow-up action. resolveCabinetUserErrorMessage handles maintenance and a few codes
 * before the usual message lookup. The caller then runs doAction on the result to log out or show
 * the login page.
 */
package com.zenvitec.ui.cabinet.user

import android.content.Context

import com.zenvitec.cs.dc.response.CsResponseBaseAbstract

object CabinetUserUtilsEx {
    /**
     * [CsResponseBaseAbstract] or null を ResolvedMessage に整形する。
     *
     * @param context ([CabinetUserUtils.getCabinetUserErrorMessage]を呼び出すため)
     */
    fun resolveCabinetUserErrorMessage(context: Context?, response: CsResponseBaseAbstract?): ResolvedMessage {
        // A missing response is looked up as error code 100.
        if (response == null) {
            return ResolvedMessage(CabinetUserUtils.getCabinetUserErrorMessage(context, 100))
        }

        when {
            // Maintenance is checked before any code, so its message wins whatever the code is.
            response.isUnderMaintenance -> return ResolvedMessage(response.maintMessage)
            response.errorCode == 117 -> {
                // Code 117 logs out locally and returns no message and no action.
                LoginPageActivity.logoutWithClearPasscode(false)
                return ResolvedMessage.empty
            }
        }

        val message =
            if (response.errorCode != -200) {
                CabinetUserUtils.getCabinetUserErrorMessage(context, response.errorCode)
            }
            else {
                null // -200 の場合はメッセージを表示しない
            }

            // For example, code 106 yields its looked-up text with NEEDS_LOGIN, while -200 yields
            // a null message with NONE.
            return when (response.errorCode) {
                106,
                159,
                -> ResolvedMessage(message, AfterMessageAction.NEEDS_LOGIN)  // ログイン画面を表示
                else -> ResolvedMessage(message)
            }
    }


    enum class AfterMessageAction {
        NONE,
        NEEDS_LOGOUT,
        NEEDS_LOGIN,
    }

    data class ResolvedMessage(val message: String?, val nextAction: AfterMessageAction = AfterMessageAction.NONE) {
        companion object {
            val empty get() = ResolvedMessage(null)

            /** [AfterMessageAction] が必要とするアクションを実行する. アクションが無い場合、falseを返す */
            fun doAction(nextAction: AfterMessageAction): Boolean {
                // Returns false only for NONE; both other actions run and return true.
                when (nextAction) {
                    AfterMessageAction.NONE -> { /* NOP */ return false }
                    AfterMessageAction.NEEDS_LOGOUT -> LoginPageActivity.logoutWithClearPasscode(false)
                    AfterMessageAction.NEEDS_LOGIN -> LoginPageActivity.showLoginPageWithoutLogout()
                }
                return true
            }
        }

        /** [nextAction]で指定のアクションを実行する */
        fun doAction(): Boolean {
            return doAction(nextAction)
        }
    }
}
