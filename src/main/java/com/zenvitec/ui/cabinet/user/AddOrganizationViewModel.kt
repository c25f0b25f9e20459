/*
 * Checks an organization ID and server URL against the cloud service while an organization is
 * added at login, and publishes the result through LiveData. checkParams points the service at
 * serverUrl and sends the login-info request on a background thread. Back on the UI thread, it
 * either sets checkingParams to true or shows an error dialog and sets it to false. The companion
 * object keeps the instance inside the activity's LoginPageViewModel: nested under
 * selectOrganizationViewModel when that exists, and directly otherwise. get, create and reset all
 * follow that placement.
 */
package com.zenvitec.ui.cabinet.user

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.params.CsGetClassRoomLoginInfoParam
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.UiCurrentActivityManager
import com.zenvitec.ui.cabinet.CabinetUtils

class AddOrganizationViewModel {
    enum class Status {
        /** 初期状態 */
        Init,
        Added,
        Cancelled
    }

    /**
     * Set when a check starts and cleared only on the failure branch; while it is true,
     * checkParams returns at once.
     */
    var busy = false
    var status = MutableLiveData<Status>(Status.Init)

    /** 組織IDとサーバアドレス */
    var organizationId: String? = null
    var serverUrl: String? = null

    /**
     * Null until a check finishes, then true for a valid ID and server and false otherwise; it is
     * created on first access.
     */
    val checkingParams by lazy {MutableLiveData<Boolean?>(null)}
    val closeMe by lazy {MutableLiveData<Boolean?>(null)}

    /**
     * The activity must also implement IAddOrganizationListener, or the cast throws
     * ClassCastException.
     */
    fun registerObserver(activity: OldLoginPageActivity) {
        status.observe(activity, AddOrganizationObserver(activity, activity as IAddOrganizationListener))
    }

    fun checkParams() {
        if (busy) {return}
        busy = true
        val param = CsGetClassRoomLoginInfoParam()
        param.coLoginId = this.organizationId
        // Set on the shared context before the request so the request goes to this server; nothing
        // here restores it after a failure.
        CsCloudServiceContext.getInstance().setRootServer(serverUrl)
        val taskManager = CmTaskManager.getInstance()
        taskManager.ensureRunOnBackground({
            taskManager.invokeWaitScreenNow()
            val response = CsCloudService.executeGetClassRoomLoginInfoWithParam(param)
            // Results return to the UI thread because LiveData.value must be set there.
            taskManager.safeRunOnUIThread({
                if (response != null && response.errorCode == 0) {
                    // 正規の組織ID, サーバUrlが設定された.
                    checkingParams.value = true
                }
                else {
                    // A null response means the request failed, so it is shown as a network error.
                    when (response?.errorCode ?: -102) {
                        -102 -> CabinetUtils.showCabinetAlertDialog(UiCurrentActivityManager.getInstance().currentActivity,
                                CmUtils.loadString(R.string.ForBiz_Add_Organization_Msg_Network_Error))
                        103 -> CabinetUtils.showCabinetAlertDialog(UiCurrentActivityManager.getInstance().currentActivity,
                                CmUtils.loadString(R.string.School_SimpleLogin_Msg_Invalid_Organization_Id))
                        else -> {
                            // Reached only with a non-null response, since a null one falls back
                            // to -102.
                            CabinetUserUtils.analiseCabinetUserError(UiCurrentActivityManager.getInstance().currentActivity, response)
                        }
                    }
                    checkingParams.value = false
                    // Clearing busy after a failure lets the user try again.
                    busy = false
                }
            })
        }, null, null)
    }

    companion object {
        /** [LoginPageViewModel] に配置される VM */
        fun get(activity: FragmentActivity): AddOrganizationViewModel? {
            // Looks in the direct slot first, then in the one nested under
            // selectOrganizationViewModel, and returns null if neither holds one.
            val vmBase = LoginPageViewModel.instanceFor(activity)
            return vmBase.addOrganizationViewModel
                ?: vmBase.selectOrganizationViewModel?.addOrganizationViewModel
        }

        fun create(activity: FragmentActivity): AddOrganizationViewModel? {
            // Returns null rather than a second instance when one is already attached.
            if (get(activity) != null) { return null }

            val vmBase = LoginPageViewModel.instanceFor(activity)
            val vm = AddOrganizationViewModel()
            if (vmBase.selectOrganizationViewModel != null) {
                vmBase.selectOrganizationViewModel!!.addOrganizationViewModel = vm
            }
            else {
                vmBase.addOrganizationViewModel = vm
            }
            return vm
        }

        fun reset(activity: FragmentActivity) {
            val vmBase = LoginPageViewModel.instanceFor(activity)
            vmBase.selectOrganizationViewModel?.let {
                // Observers are removed before the reference is dropped, so the activity stops
                // watching the discarded instance.
                it.addOrganizationViewModel?.status?.removeObservers(activity)
                it.addOrganizationViewModel = null
            }
            vmBase.addOrganizationViewModel?.let {
                it.status.removeObservers(activity)
            }
            vmBase.addOrganizationViewModel = null
        }
    }
}
