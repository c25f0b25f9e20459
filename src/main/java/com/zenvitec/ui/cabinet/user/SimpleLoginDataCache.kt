/*
 * Caches the class-room login info fetched for one coLoginId and keeps it on the activity's
 * LoginPageViewModel. A ClassListObserver is attached to classList when the cache is first
 * created. load runs the cloud request on a background task and applies the result on the UI
 * thread: a detail map and class name list, or an error with a null list. Responses whose request
 * no longer matches the current params are dropped. getDetailMap returns the last stored map, or
 * null if no cache exists.
 */
package com.zenvitec.ui.cabinet.user

import androidx.lifecycle.MutableLiveData
import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam
import com.zenvitec.noteanytime.R
import com.zenvitec.ns.NsCollaboUtils

/**
 * SimpleLoginDialogとClassSelectDialog(非同期)の間で共有データをもつ。
 */
class SimpleLoginDataCache {

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ///// プロパティー

    private val classList: MutableLiveData<List<String>> = MutableLiveData(null)
    /**
     * The setter logs every non-null error, and only this class can assign one.
     */
    var error: LoginPageViewModel.Error? = null
        private set(v) {
            field = v
            v?.let { CmLog.error("SimpleLoginDataCache:error $v") }
        }

    var params: CsGetClassRoomLoginInfoParam? = null
    var detailMap: Map<String, Any>? = null
    var busy: Boolean = false

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ///// シングルトン生成

    companion object {

        /**
         * インスタンス生成
         */
        private fun ensureInstance(activity: OldLoginPageActivity) : SimpleLoginDataCache {
            val loginPageViewModel = LoginPageViewModel.instanceFor(activity)
            if (loginPageViewModel.simpleLoginDataCache == null) {
                val cache = SimpleLoginDataCache()
                // The observer is attached only when the cache is created, so repeated loads do
                // not register it again.
                cache.registerObserver(activity)
                loginPageViewModel.simpleLoginDataCache = cache
            }
            // Not null here, because the branch above stores an instance when none exists.
            return loginPageViewModel.simpleLoginDataCache!!
        }

        /**
         * 情報取得開始
         */
        @JvmStatic
        fun load(activity: OldLoginPageActivity, param: CsGetClassRoomLoginInfoParam) : Boolean {
            val cache = ensureInstance(activity)
            return cache.loadInfo(param)
        }

        /**
         * 詳細情報のマップを返す
         */
        @JvmStatic
        fun getDetailMap(activity: OldLoginPageActivity) : Map<String, Any>? {
            val loginPageViewModel = LoginPageViewModel.instanceFor(activity)
            loginPageViewModel.simpleLoginDataCache?.let {
                return it.detailMap
            }
            return null
        }
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ///// 実装

    private fun isEqual(p1: CsGetClassRoomLoginInfoParam, p2: CsGetClassRoomLoginInfoParam?) : Boolean {
        if (p2 == null) return false
        // Only coLoginId is compared, so two params with the same id count as the same request.
        return p1.coLoginId == p2.coLoginId
    }

    /**
     * 情報取得開始
     */
    private fun loadInfo(newLoginInfo: CsGetClassRoomLoginInfoParam) : Boolean {
        // For the same id with no earlier error, the data is already loaded or loading, so nothing
        // restarts and false is returned. The same id after an error is fetched again.
        if (isEqual(newLoginInfo, params)) {
            if (error == null) {
                return false
            }
        }
        // True means an earlier request existed and is being replaced; the very first load returns
        // false.
        var hasLoginInfo = params != null

        params = newLoginInfo
        error = null
        detailMap = null
        // classList is set directly with a LiveData setter, so loadInfo must be called on the main
        // thread; observers see a null list while loading.
        classList.value = null

        val taskManager = CmTaskManager.getInstance()
        val cache = this
        taskManager.ensureRunOnBackground({
            taskManager.invokeWaitScreenNow()
            // Reads cache.params when the task runs, which may already belong to a newer request.
            val response = CsCloudService.executeGetClassRoomLoginInfoWithParam(cache.params)
            // If another load replaced params in the meantime, this response is stale and
            // discarded.
            if (isEqual(newLoginInfo, cache.params) == false) {
                // maybe Canceled
                return@ensureRunOnBackground
            }
            // The results are applied on the UI thread because classList is updated with a direct
            // LiveData setter.
            taskManager.safeRunOnUIThread {
                // A null response fails this check and falls through to the generic error with a
                // null response.
                if (response?.errorCode == 0) {
                    val finalRet = response.allList
                    cache.detailMap = NsCollaboUtils.GetValue(finalRet, "detailList") as? Map<String, Any>
                    cache.classList.value = NsCollaboUtils.GetValue(finalRet, "nameList") as List<String>
                } else {
                    // Error code 103 is turned into the invalid-organization-id message, and any
                    // other code keeps the response in the error.
                    if (response?.errorCode == 103) {
                        cache.error = LoginPageViewModel.Error(null, CmUtils.loadString(R.string.School_SimpleLogin_Msg_Invalid_Organization_Id))
                    } else {
                        cache.error = LoginPageViewModel.Error(response, null)
                    }
                    // The list is set after the error, so observers notified by this change can
                    // read the error.
                    cache.classList.value = null
                }
            }
        }, null, null)
        return hasLoginInfo
    }

    /**
     * オブサーバーの登録
     */
    fun registerObserver(activity: OldLoginPageActivity) {
        classList.observe(activity, ClassListObserver(activity))
    }
}
