/*
 * Keeps proxy credentials in NtUserDefaults and asks the user for new ones. loadCredentials
 * decrypts the stored per-proxy maps into the caller's map, and saveCredentials encrypts every
 * entity that has a saved credential and writes the whole map back. showProxyAuthDialog suspends
 * the caller until the user answers a dialog built on the main thread.
 */
package com.zenvitec.nt

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.EncryptUtil
import com.zenvitec.network.INwProxyAuthDriver
import com.zenvitec.network.NwProxyAuthEntity
import com.zenvitec.network.NwProxyAuthManager
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.UiCurrentActivityManager
import com.zenvitec.ui.requireActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * The app's proxy-authentication driver: keeps the credentials that worked in NtUserDefaults
 * (user name and password encrypted, one entry per "host:port") and asks the user for them in a
 * dialog on the current activity.
 */
object NtProxyAuthDriver : INwProxyAuthDriver {

    /**
     * Field names inside each per-proxy map; load and save use the same three, so stored entries
     * can be read back.
     */
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "userpassword"
    private const val KEY_AUTHTYPE = "authtype"

    /** Encrypts a stored credential string; null when it cannot be encrypted. */
    @JvmStatic
    fun encryptString(plainText: String?): String? {
        // A null credential part gives null, which saveCredentials turns into an empty string.
        if (plainText == null) return null
        return try {
            EncryptUtil.encryptString(plainText)
        } catch (e: Exception) {
            CmLog.error(e)
            null
        }
    }

    /** Decrypts a string written by encryptString; null when it is missing or unreadable. */
    @JvmStatic
    fun decryptString(encryptedText: String?): String? {
        // Empty counts as missing, so an entry whose username was saved as an empty string, for
        // example after encryptString failed, reads back as null and is skipped on load.
        if (encryptedText.isNullOrEmpty()) return null
        return try {
            EncryptUtil.decryptString(encryptedText)
        } catch (e: Exception) {
            CmLog.error(e)
            null
        }
    }

    override fun loadCredentials(entries: MutableMap<String, NwProxyAuthEntity>) {
        // With no defaults instance or no stored map, the caller's entries stay as they were.
        val saved = NtUserDefaults.getInstance()
            ?.getMapValue(NtUserDefaultsConstants.Keys.KEY_PROXY_AUTHENTICATION_INFO) ?: return
        for ((key, value) in saved) {
            val info = value as? Map<*, *> ?: continue
            val username = decryptString(info[KEY_USERNAME] as? String) ?: continue
            val password = decryptString(info[KEY_PASSWORD] as? String) ?: ""
            // Entries saved without an auth type are treated as basic authentication.
            val authType = info[KEY_AUTHTYPE] as? String ?: NwProxyAuthManager.VAL_BASIC_TYPE
            // Adds or replaces the entry for that host and port; keys already in the map but
            // absent from storage are left untouched.
            entries[key.toString()] = NwProxyAuthEntity(
                NwProxyAuthManager.ProxyCredential(username, password), authType)
        }
    }

    override fun saveCredentials(entries: MutableMap<String, NwProxyAuthEntity>) {
        val defaults = NtUserDefaults.getInstance() ?: return
        val saved = HashMap<String, Any>()
        for ((key, entity) in entries) {
            // Entities without a saved credential are not written, so they disappear from storage
            // on this save.
            val credential = entity.savedCredential ?: continue
            saved[key] = hashMapOf(
                KEY_USERNAME to (encryptString(credential.username) ?: ""),
                KEY_PASSWORD to (encryptString(credential.password) ?: ""),
                KEY_AUTHTYPE to entity.authType)
        }
        // The stored map is replaced as a whole; when nothing qualifies, the key is removed
        // instead of storing an empty map.
        if (saved.isEmpty()) {
            defaults.removeValue(NtUserDefaultsConstants.Keys.KEY_PROXY_AUTHENTICATION_INFO)
        } else {
            defaults.setValue(NtUserDefaultsConstants.Keys.KEY_PROXY_AUTHENTICATION_INFO, saved)
        }
    }

    override suspend fun showProxyAuthDialog(
        initialCredential: NwProxyAuthManager.ProxyCredential
    ): NwProxyAuthManager.ProxyCredential? {
        val activity = UiCurrentActivityManager.getInstance().requireActivity()
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val userName = EditText(activity).apply {
                    setHint(R.string.ProxyAuthDlg_UserName)
                    inputType = InputType.TYPE_CLASS_TEXT
                    setText(initialCredential.username)
                }
                val password = EditText(activity).apply {
                    setHint(R.string.ProxyAuthDlg_Password)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    setText(initialCredential.password)
                }
                val body = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(userName)
                    addView(password)
                }
                // Tapping a button also dismisses the dialog, so this flag keeps the dismiss
                // listener from resuming the continuation a second time, which would throw.
                var answered = false
                val dialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.ProxyAuthDlg_Title)
                    .setView(body)
                    .setPositiveButton(R.string.Msg_OK) { _, _ ->
                        answered = true
                        cont.resume(NwProxyAuthManager.ProxyCredential(
                            userName.text.toString(), password.text.toString()))
                    }
                    .setNegativeButton(R.string.Msg_CANCEL) { _, _ ->
                        answered = true
                        cont.resume(null)
                    }
                    .setOnDismissListener {
                        // Dismissal without a button, or after cancellation, answers null; the
                        // isActive check skips a continuation that is already cancelled.
                        if (!answered && cont.isActive) cont.resume(null)
                    }
                    .create()
                // Cancelling the waiting coroutine closes the dialog, whose dismiss listener then
                // finds the continuation inactive.
                cont.invokeOnCancellation { dialog.dismiss() }
                dialog.show()
            }
        }
    }
}
