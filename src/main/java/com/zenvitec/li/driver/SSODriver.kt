/*
 * Runs single sign-on login by exchanging an access code for a list of CsLoginInfo entries and
 * then logging in with one of them. If the list has exactly one entry, that entry is used;
 * otherwise the user picks one in a school selection dialog. The base driver gets empty
 * LoginParams because the identity comes from the access code. A failed list fetch or an empty
 * list calls setError and returns null, while a cancelled selection returns null without setting
 * an error.
 */
package com.zenvitec.li.driver

import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.user.CsLoginInfo
import com.zenvitec.cs.dc.response.CsLoginResponse
import com.zenvitec.li.dialog.SelectSchoolDialog
import com.zenvitec.li.model.LoginParams
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.user.SsoType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SSO（シングルサインオン）用のログインドライバ
 */
class SSODriver(val ssoType: SsoType, val accessCode: String): LoginDriver(LoginParams.empty) {

    companion object {
        // SSOのスキーム
        const val SSO_SCHEME = "mmjsso"
        // SSOを契機としたログインが完了した際のスキーム
        const val SSO_SUCCESS = "oidcsuccess"
        // SSOを契機としたログインに失敗した際のスキーム
        const val SSO_FAIL = "oidcfail"
    }

    override val defaultErrorMessage: String
        get() = when (ssoType) {
            SsoType.SSO_TYPE_GOOGLE -> CmUtils.loadString(R.string.MMJNT_GOOGLE_ID_NOT_ASSOCIATED)
            SsoType.SSO_TYPE_MICROSOFT -> CmUtils.loadString(R.string.MMJNT_MICROSOFT_ACCOUNT_NOT_ASSOCIATED)
        }

    override suspend fun loginProc(): CsLoginResponse? {
        // このログインではまずaccessCodeからCsLoginInfoの一覧を取得しなければならない
        val infoResponse = withContext(Dispatchers.Default) {
            CsCloudService.executeGetLoginInfoWithAccessCode(accessCode)
        }
        // A null response or any nonzero errorCode counts as failure, and the response is passed
        // to setError as it is.
        if (infoResponse == null || infoResponse.errorCode != 0) {
            setError(infoResponse)
            return null
        }

        // SSOに紐づく学校が１つもない場合はエラー
        val loginInfoList = infoResponse.list
        if (loginInfoList == null || loginInfoList.isEmpty()) {
            // An empty or null list is reported through setError(null), leaving the message choice
            // to the base class.
            setError(null)
            return null
        }

        // パラメータであるcoLoginIdとloginNameは空なので、取得したlistからどの学校でログインするかユーザに選択させる
        val selectedLoginInfo = selectSchoolFromList(loginInfoList)
        if (selectedLoginInfo == null) {
            // 学校選択をキャンセルした
            return null
        }


        // 学校を選択したので、その情報を元にログインする
        return withContext(Dispatchers.Default) {
            CsCloudService.executeLoginWithLoginInfo(selectedLoginInfo)
        }
    }

    // まずSSOで取得された学校一覧の中より、ユーザに選択させる
    private suspend fun selectSchoolFromList(loginInfoList: MutableList<CsLoginInfo>): CsLoginInfo? {

        // もし取得できたのが１つのみの場合は、それを返す（選択させない）
        if (loginInfoList.size == 1) {
            return loginInfoList[0]
        }

        // 指定した学校を一覧から選択ダイアログを表示
        val dialog = showDialog(tag="SSODriver.SelectSchoolDialog") { owner ->
            SelectSchoolDialog.create(owner.asActivity()!!, loginInfoList)
        }
        // Both a null dialog and a null result yield null, which loginProc treats as a cancelled
        // selection.
        return dialog?.result
    }
}
