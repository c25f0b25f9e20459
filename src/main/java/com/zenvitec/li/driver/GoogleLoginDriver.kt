/*
 * Logs in with a Google id in two cloud calls: it first fetches the login infos linked to the id,
 * then logs in with one chosen info. loginProc runs the fetch on Dispatchers.Default, and a
 * nonzero errorCode or an empty list records an error through setError and yields null. One info
 * is used directly; several are offered in a SelectSchoolDialog. If the dialog cannot be created
 * or is cancelled, the result is null without calling setError. The chosen info goes to
 * executeLoginWithLoginInfo, whose response is returned unchanged.
 */
package com.zenvitec.li.driver

import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.response.CsLoginResponse
import com.zenvitec.cs.dc.user.CsLoginInfo
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.dialog.SelectSchoolDialog
import com.zenvitec.li.model.LoginParams
import com.zenvitec.lib.utils.UtLog
import com.zenvitec.lib.utils.utTenderAssert
import com.zenvitec.noteanytime.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GoogleLoginDriver(private val googleId: String) : LoginDriver(LoginParams.empty) {

    companion object {
        val logger: UtLog = LoginActivity.logger
    }

    /**
     * Loaded from string resources once, when the driver is constructed.
     */
    override val defaultErrorMessage: String = CmUtils.loadString(R.string.MMJNT_GOOGLE_ID_NOT_ASSOCIATED)

    override suspend fun loginProc(): CsLoginResponse? {
        return tryGoogleLogin(googleId)
    }

    private suspend fun tryGoogleLogin(googleId:String): CsLoginResponse? {
        logger.info(googleId)

        // Google認証でログイン
        return withContext(Dispatchers.Default) {
            val loginInfoResultRes = CsCloudService.executeGetLoginInfoWithGoogleId(googleId)

            if (loginInfoResultRes.errorCode != 0) {
                logger.error("${loginInfoResultRes.errorCode} ($googleId)")
                setError(loginInfoResultRes)
                return@withContext null
            }

            // selectAndLoginSchool asserts a non-empty list, so an empty result is reported here
            // as a NullResponse error instead of being passed on.
            if (loginInfoResultRes.list.size <= 0) {
                logger.error("empty list ($googleId)")
                setError(NullResponse.instance)
                return@withContext null
            }

            selectAndLoginSchool(loginInfoResultRes.list)
        }
    }

    private suspend fun selectAndLoginSchool(list:List<CsLoginInfo>): CsLoginResponse? {
        logger.assert(list.isNotEmpty(), "size of list must be checked.")

        // A null loginInfo means no login is attempted.
        val loginInfo:CsLoginInfo? = if (list.size == 1) {
            // loginInfoが1つだけの場合
            list[0]
        } else {
            // loginInfoが複数の場合は選択ダイアログ表示
            val schoolListDialog = showDialog(tag = "selectSchool") {
                // asActivity() is force-unwrapped, so the dialog factory relies on the lifecycle
                // owner being an activity.
                utTenderAssert(it.lifecycleOwner is LoginActivity)
                val activity = it.asActivity()!!
                SelectSchoolDialog.create(activity, list)
            } as SelectSchoolDialog?

            if(schoolListDialog == null) {
                // showDialog() could not create SelectSchoolDialog.
                null
            } else {
                if (!schoolListDialog.status.ok) {
                    // キャンセルなのでGoogleログイン中止 (エラーメッセージ表示はしない)
                    null
                } else {
                    schoolListDialog.result
                }
            }
        }

        // Reached on dialog failure or cancel; setError is not called, so this path records no
        // error of its own.
        if (loginInfo == null) {
            return null
        }

        return googleLogin(loginInfo)
    }

    private suspend fun googleLogin(loginInfo:CsLoginInfo): CsLoginResponse? {
        logger.info("coid=${loginInfo.coLoginId}, uid=${loginInfo.userId}")

        // Googleログイン
        val loginResultRes = withContext(Dispatchers.Default) {
            CsCloudService.executeLoginWithLoginInfo(loginInfo)
        }
        return loginResultRes
    }
}
