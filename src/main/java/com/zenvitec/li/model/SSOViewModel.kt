/*
 * Runs single sign-on through a browser Custom Tab and handles the redirect. startSsoRequest
 * stores the SSO type and a fresh random cooperation code, then opens the request URL.
 * acceptSsoResult must follow it: it checks the returned URI against that code, then logs in or
 * shows an error, and clears both values.
 */
package com.zenvitec.li.model

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.MutableLiveData
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.driver.SSODriver
import com.zenvitec.lib.dialog.UtMessageBox
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.user.CabinetUserUtils
import com.zenvitec.ui.cabinet.user.SsoType
import java.lang.ref.WeakReference
import java.util.UUID

class SSOViewModel(rootModel: LoginViewModel) {
    private val rootModelRef = WeakReference(rootModel)
    private val rootModel: LoginViewModel?
        get() = rootModelRef.get()

    /**
     * Stored through the saved-state handle, so a pending request survives process recreation.
     */
    private val activeSsoTypeString: MutableLiveData<String?> = rootModel.savedStateHandle.getLiveData<String?>("activeSsoType")
    private val cooperationCode: MutableLiveData<String?> = rootModel.savedStateHandle.getLiveData<String?>("cooperationCode")


    private var activeSsoType: SsoType?
        get() = try {
            // A missing or unknown stored name yields null, which means no request is pending.
            SsoType.valueOf(activeSsoTypeString.value!!)
        } catch (e: Throwable) {
            null
        }
        set(v) {
            activeSsoTypeString.value = v?.toString()
        }

    fun startSsoRequest(ssoType: SsoType, activity: LoginActivity) {
        // Keep current SSO type
        activeSsoType = ssoType
        // Generate cooperation code
        cooperationCode.value = UUID.randomUUID().toString()
        // Launch Custom Tabs
        val ssoRequestURL = CabinetUserUtils.getSsoRequestURL(ssoType, cooperationCode.value)
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(ssoRequestURL))
    }

    fun acceptSsoResult(uri: Uri, activity: LoginActivity): Boolean {
        LoginActivity.logger.debug(uri.toString())
        // Returns false with no effect when no request is pending or the root model is gone.
        activeSsoType ?: return false
        val currentSsoType = activeSsoType!!
        rootModel ?: return false
        // Any other scheme is not processed, but it still ends the pending request and returns
        // true.
        if(uri.scheme == "mmjsso") {
            val ssoToken = CabinetUserUtils.parseSsoResponse(uri.toString(), cooperationCode.value)
            if (ssoToken.isNullOrEmpty()) {
                val errorId = when (currentSsoType) {
                    SsoType.SSO_TYPE_MICROSOFT -> R.string.MMJNT_MICROSOFT_ACCOUNT_LOGIN_ERROR
                    SsoType.SSO_TYPE_GOOGLE -> R.string.MMJNT_GOOGLE_ID_LOGIN_ERROR
                }
                UtMessageBox.createForConfirm(null, activity.getString(errorId)).show(activity, "sso_primary_error_message")
            } else {
                LoginActivity.logger.info("SSO Login")
                rootModel!!.executeLogin(SSODriver(currentSsoType, ssoToken))
            }
        }
        // Clearing both values makes a repeated or late redirect return false.
        activeSsoType = null
        cooperationCode.value = null
        return true
    }

}
