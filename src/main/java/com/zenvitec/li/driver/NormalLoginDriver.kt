/*
 * Logs in with the login ID, login name and either a QWD or a password, then clears the
 * simple-login-mode flag once the base after-login step succeeds. loginProc copies loginParams
 * into a CsLoginParam and runs the cloud login call on a background dispatcher. afterLoginProc
 * lets the base class handle the response first, and writes the flag only when that step reports
 * true.
 */
package com.zenvitec.li.driver

import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsLoginParam
import com.zenvitec.cs.dc.response.CsLoginResponse
import com.zenvitec.li.model.LoginParams
import com.zenvitec.lib.utils.onTrue
import com.zenvitec.nt.NtUserDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通常ログイン用のドライバ。パスワードを使ってログインを行う
 * アフタープロセスでSimpleモードの解除も行う
 */
class NormalLoginDriver(loginParams: LoginParams) : LoginDriver(loginParams) {

    override suspend fun loginProc(): CsLoginResponse? {
        // 1. ログインを実行
        val param = CsLoginParam().apply {
            coLoginId = this@NormalLoginDriver.loginParams.coLoginId
            loginName = this@NormalLoginDriver.loginParams.loginName
            // パラメーターにQWDを使う場合、params.passwordの代わりにparams.qwdを使わなければならない
            if (this@NormalLoginDriver.loginParams.hasQwd)
                qwd = this@NormalLoginDriver.loginParams.qwd
            else
                password = this@NormalLoginDriver.loginParams.password
        }

        // The network call runs on Dispatchers.Default so the suspending caller's thread is not
        // blocked, and its response, which may be null, is returned unchanged.
        return withContext(Dispatchers.Default) {
            CsCloudService.executeLoginWithParam(param)
        }
    }

    override suspend fun afterLoginProc(response: CsLoginResponse): Boolean {
        // The base step runs first, so the flag is never cleared for a response the base class
        // rejects.
        val afterLoginOk = super.afterLoginProc(response)
        return afterLoginOk.onTrue {
            // 通常ログイン時はSimpleモードを解除する
            NtUserDefaults.getInstance().setValue("forSchoolSimpleLoginMode", false)
        }
    }
}
