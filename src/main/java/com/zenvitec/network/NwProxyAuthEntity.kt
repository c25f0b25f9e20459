/*
 * Coordinates proxy authentication retries among threads for one auth type by deciding who may
 * open the credential dialog. A failing thread calls onProxyAuthFailed, which either reuses the
 * saved credential once, asks the user, or hands back the credential another thread is already
 * trying. That thread becomes the hero thread. Its later success or unknown-status report releases
 * the hero role, and success may also promote the tried credential to the saved one.
 */
package com.zenvitec.network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NwProxyAuthEntity(savedCredential: NwProxyAuthManager.ProxyCredential?, val authType: String) {
    
    /**
     * Serializes all three callbacks and stays locked while the dialog is open, so threads failing
     * meanwhile wait and then receive the newly entered credential.
     */
    private val mMutex = Mutex()
    
    /**
     * Id of the thread whose attempt is using mCredential; only that thread's reports change
     * state.
     */
    private var mHeroThread: Long? = null
    private var mCredential: NwProxyAuthManager.ProxyCredential? = savedCredential
    
    /**
     * Compared with mCredential on success to decide whether anything new needs saving.
     */
    private var mSavedCredential: NwProxyAuthManager.ProxyCredential? = savedCredential
    
    internal val heroThread: Long?
        get() = mHeroThread
    
    val savedCredential: NwProxyAuthManager.ProxyCredential?
        get() = mSavedCredential
    
    private suspend fun internalShowProxyAuthDialog(
        initialCredential: NwProxyAuthManager.ProxyCredential?
    ): NwProxyAuthManager.ProxyCredential? {
        // With nothing entered yet, the dialog starts with empty fields.
        return NwProxyAuthManager.driver.showProxyAuthDialog(initialCredential ?: NwProxyAuthManager.ProxyCredential("", ""))
    }
    
    ///
    /// 認証ダイアログを出力する.
    ///
    suspend fun onProxyAuthFailed(dialogOpening: () -> Unit): NwProxyAuthManager.ProxyCredential? {
        val currentId = Thread.currentThread().id
        debugLog { "ProxyAuth: onProxyAuthFailed:$currentId" }
        
        return mMutex.withLock {
            // Captured before the branches change mHeroThread, so the log shows the previous hero.
            val hero = mHeroThread
            // With no matching branch, another thread is hero with a credential, so this caller
            // just gets that credential.
            when {
                // 初回のみプロキシ認証情報を登録リストから流用する
                // （ヒーロースレッドは設定されるがダイアログを出さない）
                mHeroThread == null && mCredential != null -> {
                    debugLog { "ProxyAuth: onProxyAuthFailed:$currentId - first trial" }
                    mHeroThread = currentId
                }
                // ダイアログ出力
                mCredential == null || mHeroThread == null || mHeroThread == currentId -> {
                    dialogOpening()
                    val oldCredential = mCredential
                    mCredential = internalShowProxyAuthDialog(oldCredential)
                    // 認証に使用したことを記録する
                    mHeroThread = if (mCredential != null) currentId else null
                    debugLog {
                        val heroId = hero ?: "-"
                        "ProxyAuth: onProxyAuthFailed:$currentId - user input: $heroId"
                    }
                }
            }
            mCredential
        }
    }
    
    ///
    /// 使用されたプロキシ認証情報を登録リストで保存する.
    /// @return true 保存した場合、false 保存しなかった場合
    ///
    suspend fun onProxyAuthSucceeded(): Boolean {
        val currentId = Thread.currentThread().id
        debugLog { "ProxyAuth: onProxyAuthSucceeded:$currentId" }
        mMutex.withLock {
            if (mHeroThread != null && mHeroThread == currentId) {
                mHeroThread = null
                // Returns false when the credential that succeeded equals the saved one.
                if (mSavedCredential != mCredential) {
                    debugLog { "ProxyAuth: onProxyAuthSucceeded:$currentId ... saved" }
                    mSavedCredential = mCredential
                    return true
                }
            }
        }
        return false
    }
    
    suspend fun onProxyAuthUnknownStatus() {
        val currentId = Thread.currentThread().id
        debugLog { "ProxyAuth: onProxyAuthSucceeded:$currentId" }
        mMutex.withLock {
            // With the hero cleared and a credential kept, the next failure reuses it without a
            // dialog.
            if (mHeroThread != null && mHeroThread == currentId) {
                mHeroThread = null
            }
        }
    }
    
    private fun debugLog(lazyMessage: () -> String) {
        NwLogger.debug("[NwProxyAuthManager] ${lazyMessage()}")
    }
}
