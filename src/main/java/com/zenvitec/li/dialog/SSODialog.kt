/*
 * Runs a single sign-on login for the chosen ssoType inside a full-screen WebView and captures the
 * returned mail address. createBodyView sets up the WebView with LoginClient and loads the request
 * URL unless restored state already holds a page. LoginClient watches every navigation start, and
 * a URL with the custom scheme is handed to onLoginResult instead of being loaded. A success host
 * with a non-blank last path segment stores mailAddress and completes the dialog. Any other result
 * shows a confirm box, and closing that box cancels the dialog.
 */
package com.zenvitec.li.dialog

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zenvitec.lib.dialog.UtDialog
import com.zenvitec.lib.dialog.UtDialogHostManager
import com.zenvitec.lib.dialog.UtMessageBox
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.user.CabinetUserUtils
import com.zenvitec.ui.cabinet.user.SsoType

class SSODialog : UtDialog() {
    companion object {
        const val SSO_SCHEME = "mmjsso"
        const val SSO_SUCCESS = "oidcsuccess"
        const val SSO_FAIL = "oidcfail"
    }

    /**
     * Kept in the dialog's argument bundle with Google as the default; it selects both the request
     * URL and the error text.
     */
    var ssoType by bundle.enum(SsoType.SSO_TYPE_GOOGLE)
    var mailAddress: String? = null

    private val dialogHostManager = UtDialogHostManager()
    /**
     * The fixed key routes the message box's result back here, and the callback ignores which
     * button was pressed.
     */
    private val ssoErrorMessageReceptor = dialogHostManager.register("ssoErrorMessageReceptor") {
        // CANCEL ボタンを押した場合は OK を押した場合と同じふるまい
        cancel()
    }


    /**
     * success が返ってきたのにアドレスが含まれていなかったときなどのエラーメッセージ表示用
     */
    val primaryErrorMessage: String get() {
        // The when has no else branch, so a new SsoType value needs a new branch here.
        return when (ssoType) {
            SsoType.SSO_TYPE_GOOGLE -> getString(R.string.MMJNT_GOOGLE_ID_LOGIN_ERROR)
            SsoType.SSO_TYPE_MICROSOFT -> getString(R.string.MMJNT_MICROSOFT_ACCOUNT_LOGIN_ERROR)
        }
    }

    init {
        setWidthOption(WidthOption.FULL)
        setHeightOption(HeightOption.FULL)
        setCancellable(false)

        setLeftButton(BuiltInButtonType.CANCEL)
    }

    private fun onLoginResult(uri: Uri) {
        var needReInput = false

        // 認証成功時
        if (uri.host == SSO_SUCCESS) {
            mailAddress = uri.pathSegments.lastOrNull()
            if (mailAddress.isNullOrBlank()) {
                // 想定外のレスポンス
                needReInput = true
            } else {
                // mailaddress取得OK
                complete()
            }
        } else {
            // 認証失敗時
            needReInput = true
        }

        if (needReInput) {
            // やり直しのメッセージ表示
            ssoErrorMessageReceptor.showDialog(this) {
                UtMessageBox.createForConfirm(
                    null, primaryErrorMessage)
            }
        }
    }

    inner class LoginClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            logger.info(url)

            val uri = Uri.parse(url)
            if (uri.scheme == SSO_SCHEME) {
                // Stops the WebView from trying to load the custom-scheme URL itself.
                view?.stopLoading()

                onLoginResult(uri)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            logger.info(url)
        }
    }

    private lateinit var webView: WebView
    override fun createBodyView(
        savedInstanceState: Bundle?,
        inflater: IViewInflater
    ): View {
        val view = inflater.inflate(R.layout.dialog_sso)

        webView = view.findViewById(R.id.web_view)
        webView.webViewClient = LoginClient()

        val setting = webView.settings
        setting.builtInZoomControls = true
        setting.loadWithOverviewMode = true
        setting.javaScriptEnabled = true
        setting.useWideViewPort = true

        // Restores the page history after re-creation, so the login continues where it was instead
        // of starting over.
        savedInstanceState?.let {
            webView.restoreState(it)
        }
        // A blank URL means nothing was restored, so only then does the sign-on request start.
        if (webView.url.isNullOrBlank()) {
            val registrationUrl = CabinetUserUtils.getSsoRequestURL(ssoType, null)
            webView.loadUrl(registrationUrl)
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the page history that restoreState reads back in createBodyView.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

}
