/*
 * Runs one login attempt for the login page and reports its outcome. Each entry point runs a
 * cloud-service login call on a background thread. On success it writes the response into the
 * stored user info, refreshes the user cache and starts a resource download; on failure it
 * publishes an error. Results reach the activity through LiveData: status carries the outcome,
 * loginInfoList carries the choices when a Google ID matches several schools, and dlInfo carries
 * download events. Drivers come from the companion create methods, which store them in the
 * activity's LoginPageViewModel so that isBusy and get can find them.
 */
package com.zenvitec.ui.cabinet.user

import android.content.Context
import android.text.TextUtils
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.zenvitec.cm.CmLog
import com.zenvitec.cm.CmTaskManager
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.cs.dc.CsCloudService
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor
import com.zenvitec.cs.dc.ICsCloudServiceExecutorCallBack
import com.zenvitec.cs.dc.params.CsClassRoomLoginParam
import com.zenvitec.cs.dc.params.CsLoginParam
import com.zenvitec.cs.dc.params.CsLogoutParam
import com.zenvitec.cs.dc.response.CsLoginResponse
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings
import com.zenvitec.cs.dc.user.CsLoginInfo
import com.zenvitec.media.MediaUploadManager
import com.zenvitec.media.MediaUploadManager2
import com.zenvitec.noteanytime.MainActivity
import com.zenvitec.noteanytime.R
import com.zenvitec.nt.NtClientSettingsStore
import com.zenvitec.nt.NtStartup
import com.zenvitec.nt.NtUserDefaults
import com.zenvitec.nt.cabinet.user.CabinetUserManager
import com.zenvitec.nt.dl.INtResourceDownloadStatusOutput
import com.zenvitec.nt.dl.NtDownloadProgressListener
import com.zenvitec.nt.dl.NtResourceDownloadManager
import com.zenvitec.nt.notify.NtSysInfoManager
import com.zenvitec.ui.UiCurrentActivityManager

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The constructor is private; corpId and the co_login_id values are read only by the init block.
 */
class SmallLoginDriver private constructor(simpleLogin: Boolean, password: String?, qwd: String?,
        corpId: String? = null, co_login_id: String? = null, co_login_id_name: String? = null,
        co_login_id_url: String? = null)
{
    /**
     * finished is false only for INIT, so an observer can tell a running attempt from a SUCCEEDED
     * or FAILED outcome.
     */
    enum class Status(val finished: Boolean = true) {
        INIT(false),
        SUCCEEDED,
        FAILED
    }

    /**
     * Turns download status callbacks into LiveData events. Each callback updates the fields
     * before it fires, so an observer reading message, percent or cancelListener sees the values
     * for that event. MutableLiveData.setValue requires the main thread, so these callbacks must
     * arrive there.
     */
    class DLInfo: INtResourceDownloadStatusOutput {
        enum class Event {
            INIT,
            BEGIN,
            PROGRESS,
            ENABLE_CANCEL,
            END
        }
        val event = MutableLiveData<Event>().apply { value = Event.INIT }
        val status get() = event.value ?: Event.INIT
        private fun fire(ev: Event) {
            event.value = ev
        }
        var message = ""
            private set
        var cancelListener = null as View.OnClickListener?
            private set
        var cancellable = false
            private set
        var percent = 0
            private set

        /**
         * Resets cancellable and percent, so every download starts at 0 and is not cancellable
         * until setResourceDownloadCancellable is called.
         */
        override fun beginResourceDownload(message: String?, cancelListener: View.OnClickListener?) {
            this.message = message ?: ""
            this.cancelListener = cancelListener
            cancellable = false
            percent = 0
            fire(Event.BEGIN)
        }

        override fun progressResourceDownload(percent: Int) {
            this.percent = percent
            fire(Event.PROGRESS)
        }

        override fun setResourceDownloadCancellable() {
            this.cancellable = true
            fire(Event.ENABLE_CANCEL)
        }

        /**
         * Only cancelListener is cleared; message and percent keep their last values.
         */
        override fun endResourceDownload() {
            this.cancelListener = null
            fire(Event.END)
        }
    }

    private var mPassword = password
    private var mQwd = qwd
    private val mSimpleLoginMode = simpleLogin
    private var mRootServerUrl = null as String?
        private set
    var coLoginId = null as String?
        private set
    /**
     * Starts at INIT and is later set to SUCCEEDED or FAILED on the UI thread.
     */
    val status = MutableLiveData<Status>().apply { value = Status.INIT }
    val loginInfoList = MutableLiveData<List<CsLoginInfo>>()
    val dlInfo = DLInfo()

    /**
     * True only after tryGoogleLogin publishes several login infos and before login(info) or
     * cancel runs; cancel does nothing while it is false.
     */
    private var waitingForSchoolSelection = false

    /**
     * Every non-null error is logged. Failure paths set it before setting status, so a status
     * observer can read it.
     */
    var error: LoginPageViewModel.Error? = null
        private set(v) {
            field = v
            v?.let { CmLog.error("SmallLoginDriver:error " + it) }
        }

    /**
     * Runs only when corpId is given. If corpId equals, ignoring case, the display form of
     * co_login_id and its name, those values are used and the URL is pushed to
     * CsCloudServiceContext, with null when the URL is empty. Otherwise corpId is parsed, and the
     * context root server is not changed.
     */
    init {
        if (corpId != null) {
            if (corpId.equals(OldLoginPageActivity.createDisplayCoLoginId(co_login_id, co_login_id_name),
                            ignoreCase = true)) {
                this.coLoginId = co_login_id
                val context = CsCloudServiceContext.getInstance()
                if (TextUtils.isEmpty(co_login_id_url)) {
                    mRootServerUrl = null
                    context.setRootServer(null as String?)
                } else {
                    mRootServerUrl = co_login_id_url
                    context.setRootServer(co_login_id_url)
                }
            } else {
                // Out-parameter: the call fills slot 0 with the root server URL and slot 1 with
                // the co login id.
                var ss = arrayOf("", "")
                OldLoginPageActivity.getRootServerUrlAndCoLoginId(corpId, ss)
                mRootServerUrl = ss[0]
                this.coLoginId = ss[1]
            }
        }
    }

    /**
     * Copies the login response into the system-settings user info, marks it as logged in with
     * autologin, and saves it. A zero companyVersion or serverVersion is stored as 1; otherwise
     * serverVersion is truncated by toInt, for example 2.7 becomes 2.
     */
    private fun updateUserInfo(result: CsLoginResponse) {
        val userInfo_settings = CsDCUserInfoSettings.getInstanceFromSystemSettings()
        val userInfo = userInfo_settings.userInfo
        // The response's coLoginId wins; the id resolved in init is the fallback.
        userInfo.coLoginId = result.coLoginId ?: coLoginId
        userInfo.inputedRootServer = mRootServerUrl
        userInfo.companyId = result.companyId
        userInfo.loginName = result.loginName
        userInfo.restHost = result.restHost
        userInfo.companyName = result.companyName
        if (result.companyVersion == 0) {
            userInfo.companyVersion = 1
        } else {
            userInfo.companyVersion = result.companyVersion
        }
        userInfo.isOnPremise = result.isOnPremise
        userInfo.isClassRoom = result.isClassRoom
        userInfo.email = result.email
        userInfo.userId = result.userId
        userInfo.password = mPassword
        // A qwd given at creation takes priority over the response's; loginedQwd then copies
        // whichever value was chosen.
        userInfo.qwd = mQwd ?: result.qwd
        userInfo.nickname = result.name
        userInfo.autologin = true
        userInfo.loginedPassword = mPassword
        userInfo.loginedQwd = userInfo.qwd
        userInfo.alreadyLogined = true
        userInfo.maintenanceCheckURL = result.maintCheckURL
        if (result.serverVersion == 0.0) {
            userInfo.serverVersion = 1
        } else {
            userInfo.serverVersion = result.serverVersion.toInt()
        }
        // userType always ends up 4, whatever was stored before.
        if (userInfo.userType != 4) {
            userInfo.userType = 4
        }
        userInfo_settings.updateUserInfoForSettings(userInfo)
    }
    /**
     * Order matters: the user info is saved first because CabinetUserUpdater's callback reads it
     * back. runBlocking holds this background thread until that callback resumes the coroutine. A
     * FAILED result clears the login result on the main thread. The download starts only on
     * SUCCEEDED and when NtStartup has an instance. endProcess runs whatever the outcome.
     */
    private fun onLoginSucceeded(result: CsLoginResponse) {
        // runBlocking below blocks the calling thread until the cache callback arrives, so the UI
        // thread is rejected.
        if (CmTaskManager.getInstance().isUIThread()) {
            throw AssertionError("call in sub-thread")
        }
        updateUserInfo(result)
        val status = runBlocking {
            val task = CabinetUserUpdater()
            val status = task.updateUserInfoCacheAsync()
            if (status == Status.FAILED) {
                withContext(Dispatchers.Main) {
                    OldLoginPageActivity.clearLoginResultFromUserInfo()
                }
            }
            status
        }
        if (status == Status.SUCCEEDED && null != NtStartup.getInstance()) {
            NtResourceDownloadManager.createInstance(false)
                    .setListener(NtDownloadProgressListener(dlInfo))
                    .download()
        }
        CmTaskManager.getInstance().safeRunOnUIThread { this.status.setValue(status) }
        CsShowLoginDialogExecutor.getInstance().endProcess()
    }
    /**
     * Error codes 103 and 123 get a localized message: errorMsgId if the caller gave one, else the
     * wrong-parameter string. Any other code, or a null response, is wrapped by Error(res). error
     * is set before status inside the same UI-thread block.
     */
    private fun onLoginFailed(res: CsResponseBaseAbstract?, errorMsgId: Int?) {
        CmLog.error("SmallLoginDriver.onLoginFailed.  " + (res?.errorCode ?: "?") + ":"
                + (res?.errorMessage ?: "-"))
        CmTaskManager.getInstance().safeRunOnUIThread {
            error = when (res?.errorCode) {
                103, 123 -> {
                    LoginPageViewModel.Error(msg = CmUtils.loadString(
                            errorMsgId ?: R.string.ForBiz_Msg_Wrong_Login_Parameter))
                }
                else -> {
                    LoginPageViewModel.Error(res)
                }
            }
            status.setValue(Status.FAILED)
        }
    }

    /**
     * Turns the callback-based UpdateUserInfoCacheAsync into a suspend call. The continuation is
     * stored so that callBack can resume it, so each instance serves a single call.
     */
    inner class CabinetUserUpdater : ICsCloudServiceExecutorCallBack {
        private lateinit var continuation: Continuation<Status>

        suspend fun updateUserInfoCacheAsync(): Status {
            return suspendCoroutine { cont ->
                this.continuation = cont
                val manager = CabinetUserManager.getInstance()
                // With no manager there is no callback to wait for, so the coroutine resumes
                // FAILED at once.
                if (manager == null) {
                    cont.resume(Status.FAILED)
                } else {
                    manager.UpdateUserInfoCacheAsync(
                            this, CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_NOT_USER_INTERACTION_IF_WARING,
                            UiCurrentActivityManager.getInstance().currentActivity as Context)
                }
            }
        }

        /**
         * Three failure paths each run a logout and set error: a null or nonzero response, an
         * invalid app license (the message depends on hasCRLicense), or a failed client-settings
         * restore. Only a successful restore goes on to restore pending uploads, save the
         * simple-login flag, remake MainActivity and report SUCCEEDED.
         */
        override fun callBack(res: CsResponseBaseAbstract?) {
            var status = Status.FAILED
            CmTaskManager.getInstance().safeRunOnUIThread {
                if (res == null || res.errorCode != 0) {
                    CsCloudService.executeWithAutoLoginFor(
                            "executeLogoutWithParams", CsLogoutParam())
                    error = LoginPageViewModel.Error(res)
                } else {
                    val userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().userInfo
                    if (!userInfo.isAppLicenseValid) {
                        CsCloudService.executeWithAutoLoginFor(
                                "executeLogoutWithParams", CsLogoutParam())
                        error = LoginPageViewModel.Error(msg = if (userInfo.hasCRLicense) {
                            CmUtils.loadString(R.string.MMJNT_LSTR_MSG_NOT_BELONG_TO_THE_CLASS_OF_THE_CURRENT_YEAR)
                        } else {
                            CmUtils.loadString(R.string.ForBiz_Msg_Invalid_License)
                        })
                    } else {
                        OldLoginPageActivity.updateOrganizationList(userInfo.coLoginId,
                                userInfo.companyName, userInfo.inputedRootServer)
                        val restored = NtClientSettingsStore.restoreClientSettingsFromServer()
                        if (restored != null && restored.errorCode == 0) {
                            NtSysInfoManager.updateStateAsync()
                            MediaUploadManager.SharedInstance().restoreNeedsUploadDatas()
                            MediaUploadManager2.SharedInstance().restoreNeedsUploadDatas()
                            NtUserDefaults.getInstance().setValue("forSchoolSimpleLoginMode", mSimpleLoginMode)
                            MainActivity.requestRemake(UiCurrentActivityManager.getInstance().currentActivity)
                            status = Status.SUCCEEDED
                        } else {
                            CsCloudService.executeWithAutoLoginFor(
                                    "executeLogoutWithParams", CsLogoutParam())
                            error = LoginPageViewModel.Error(res)
                        }
                    }
                }
            }
            // Returns the outcome to updateUserInfoCacheAsync, which unblocks runBlocking in
            // onLoginSucceeded.
            continuation.resume(status)
        }
    }

    /**
     * Runs action in the background. Only a CsLoginResponse with errorCode 0 counts as success;
     * anything else goes to onLoginFailed, and onFirstFailed becomes the message for codes 103 and
     * 123.
     */
    private fun login(onFirstFailed: Int?, action: () -> CsResponseBaseAbstract) {
        CmTaskManager.getInstance().ensureRunOnBackground({
            action().let { res ->
                if (res is CsLoginResponse && res.errorCode == 0) {
                    onLoginSucceeded(res)
                    return@ensureRunOnBackground
                }
                CmLog.error("SmallLoginDriver.login: Failed.")
                onLoginFailed(res, onFirstFailed)
            }
        }, null, null)
    }

    /**
     * A null message id means the default wrong-parameter string is used for codes 103 and 123.
     */
    fun normalLogin(param: CsLoginParam) {
        CmLog.info("SmallLoginDriver.normalLogin(coid:" + param.coLoginId + ",uid:" +
                param.userId + ")")
        login(null) { CsCloudService.executeLoginWithParam(param) }
    }

    /**
     * Uses the school simple-login message for codes 103 and 123 instead of the default one.
     */
    fun simpleLogin(param: CsClassRoomLoginParam) {
        CmLog.info("SmallLoginDriver.simpleLogin(coid:" + param.coLoginId +
                ",gid:" + param.classGroupId + ",id:" + param.idNumber + ")")
        login(R.string.School_SimpleLogin_Msg_Wrong_Login_Parameter) {
            CsCloudService.executeClassRoomLoginWithParam(param)
        }
    }

    /**
     * Branches on the lookup result: an error code fails with the not-associated message; an empty
     * list has errorCode forced to 100, which is not 103 or 123, so Error(res) is used; one entry
     * logs in directly; several entries are published to loginInfoList for the user to choose.
     */
    fun tryGoogleLogin(google_id: String?) {
        CmLog.info("SmallLoginDriver.tryGoogleLogin($google_id)")
        CmTaskManager.getInstance().ensureRunOnBackground({
            var result = CsCloudService.executeGetLoginInfoWithGoogleId(google_id)
            if (result.errorCode != 0) {
                CmLog.error("SmallLoginDriver.tryGoogleLogin: Failed (" +
                        result.errorCode + ")..." + google_id)
                onLoginFailed(result, R.string.MMJNT_GOOGLE_ID_NOT_ASSOCIATED)
            } else if (result.list.size <= 0) {
                CmLog.error("SmallLoginDriver.tryGoogleLogin: Failed (empty list)..." + google_id)
                result.errorCode = 100
                onLoginFailed(result, null)
            } else if (result.list.size == 1) {
                login(result.list[0])
            } else {
                waitingForSchoolSelection = true
                CmTaskManager.getInstance().safeRunOnUIThread {
                    loginInfoList.setValue(result.list)
                }
            }
        }, null, null)
    }

    /**
     * Called directly for a single Google match, or after the user picks a school; it ends any
     * pending selection.
     */
    fun login(info: CsLoginInfo?) {
        CmLog.info("SmallLoginDriver.loginToScool(coid:" + (info?.coLoginId ?: "null") +
                ",uid:" + (info?.userId ?: "null") + ")")
        waitingForSchoolSelection = false
        login(R.string.MMJNT_GOOGLE_ID_LOGIN_ERROR) {
            CsCloudService.executeLoginWithLoginInfo(info)
        }
    }

    /**
     * Acts only while a school choice is pending. error is cleared first, so observers see FAILED
     * with no message. setValue requires the main thread.
     */
    fun cancel() {
        if (!waitingForSchoolSelection) return
        error = null
        status.setValue(Status.FAILED)
        waitingForSchoolSelection = false
    }

    /**
     * Binds all three LiveData sources to the activity's lifecycle, so observers stop when it is
     * destroyed.
     */
    fun registerObserver(activity: OldLoginPageActivity) {
        loginInfoList.observe(activity, LoginInfoListObserver(activity))
        status.observe(activity, LoginStatusObserver(activity))
        dlInfo.event.observe(activity, DownloadOnLoginObserver(activity))
    }

    companion object {
        /**
         * Busy means the view model still holds a driver, whatever that driver's status is.
         */
        @JvmStatic
        fun isBusy(activity: OldLoginPageActivity) =
                LoginPageViewModel.instanceFor(activity).loginDriver != null
        /**
         * Each create replaces any driver already held by the view model and registers new
         * observers on the activity.
         */
        @JvmStatic
        @JvmOverloads
        fun create(activity: OldLoginPageActivity, simpleLogin: Boolean,
                   password: String? = null, qwd: String? = null): SmallLoginDriver {
            return LoginPageViewModel.instanceFor(activity).let { vm ->
                val driver = SmallLoginDriver(simpleLogin, password, qwd)
                vm.loginDriver = driver
                driver.registerObserver(activity)
                driver
            }
        }
        @JvmStatic
        fun create(activity: OldLoginPageActivity, simpleLogin: Boolean,
                   password: String?, qwd: String?,
                   corpId: String,
                   co_login_id: String?, co_login_id_name: String?, co_login_id_url: String?) =
                LoginPageViewModel.instanceFor(activity).let { vm ->
                    val driver = SmallLoginDriver(simpleLogin, password, qwd,
                            corpId, co_login_id, co_login_id_name, co_login_id_url)
                    vm.loginDriver = driver
                    driver.registerObserver(activity)
                    driver
                }
        /**
         * Returns the view model's current driver, or null when none is held.
         */
        @JvmStatic
        fun get(activity: OldLoginPageActivity) =
                LoginPageViewModel.instanceFor(activity).loginDriver
    }
}
