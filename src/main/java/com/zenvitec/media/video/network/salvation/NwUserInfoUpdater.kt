/*
 * Refreshes the cabinet user info through CabinetUserManager, serving the cached copy when the
 * last successful refresh is under a minute old. A mutex is held across each refresh, so
 * concurrent callers wait and then usually find the fresh cache; reset forces the next refresh.
 */
package com.zenvitec.media.video.network.salvation

import com.zenvitec.cm.CmLog
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract
import com.zenvitec.media.video.VfCabinetUserInfo
import com.zenvitec.media.video.VfCabinetUserInfoSettings
import com.zenvitec.nt.cabinet.user.CabinetUserManager
import com.zenvitec.ui.UiCurrentActivityManager

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NwUserInfoUpdater {

    /**
     * 60,000 ms: a call 30 s after the last successful refresh gets the cache, one at 61 s
     * refreshes.
     */
    private const val CHECK_INTERVAL = 60 * 1000L
    private val updatingMutex = Mutex()
    /**
     * Set only when a refresh ends with a non-null cache, so failed refreshes open no new window.
     */
    private var mLastCheckTime: Long = 0L
    private var mRequestClear: Boolean = false

    fun getCachedUserInfo(): VfCabinetUserInfo? {
        return VfCabinetUserInfoSettings.getInstanceFromSystemSettings()?.userInfo
    }

    /**
     * Locking makes the flag wait for any running refresh to end.
     */
    suspend fun reset(updateNow: Boolean = false) {
        updatingMutex.withLock {
            mRequestClear = true
        }
        if (updateNow) {
            getUserInfo(true)
        }
    }

    /**
     *  Cabinetユーザー情報の取得
     * @return VfCabinetUserInfo  ユーザ情報(取得できない場合は null)
     */
    suspend fun getUserInfo(update: Boolean = true): VfCabinetUserInfo? {
        // Returns the cache without locking or refreshing.
        if (!update) {
            return getCachedUserInfo()
        }

        return updatingMutex.withLock {
            // Cabinetユーザーキャッシュがある場合
            if ((!mRequestClear && mLastCheckTime != 0L && (System.currentTimeMillis() - mLastCheckTime) < CHECK_INTERVAL)) {
                val cache = getCachedUserInfo()
                if (cache != null) {
                    return@withLock cache
                }
            }
            mRequestClear = false

            // Suspends while holding the mutex until the callback or the catch resumes it with the
            // cache, or null.
            suspendCoroutine<VfCabinetUserInfo?> { continuation ->
                try {
                    CabinetUserManager.getInstance().UpdateUserInfoCacheAsync(object : ICsCloudServiceExecutorCallBack {
                        override fun callBack(crba: CsResponseBaseAbstract?) {
                            val cache = getCachedUserInfo()
                            if (cache != null) {
                                mLastCheckTime = System.currentTimeMillis()
                            }
                            continuation.resume(cache)
                        }
                    }, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING_WHEN_REGISTERD,
                            UiCurrentActivityManager.getInstance().currentActivity)
                } catch (t: Throwable) {
                    CmLog.error(t)
                    continuation.resume(null)
                }
            }
        }
    }

}
