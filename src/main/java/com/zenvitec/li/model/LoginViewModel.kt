/*
 * Holds the state of the login screens: the input fields, busy and progress flags, the current
 * panel and the commands the UI binds to. instanceFor obtains the activity-scoped instance, sets
 * the default progress message, registers the activity and calls prepare, which fills in the
 * company and login name from the last logged-in user kept in system settings. Company selection
 * and error messages go through dialogs registered with dialogHostManager; their receptors write
 * the chosen organization back into rootServer, coName and coLoginId, or run a follow-up action.
 * Most sub-models are created lazily and receive this instance.
 */
package com.zenvitec.li.model

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvitec.cm.CmUtils
import com.zenvitec.cs.CsCloudServiceContext
import com.zenvitec.cs.dc.user.CsDCUserInfo
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.LoginPanelIndex
import com.zenvitec.li.LoginUtils
import com.zenvitec.li.dialog.AddOrganizationDialog
import com.zenvitec.li.dialog.CompanyInfo
import com.zenvitec.li.dialog.OrganizationItem
import com.zenvitec.li.dialog.SelectOrganizationDialog
import com.zenvitec.li.driver.LoginDriver
import com.zenvitec.li.driver.LoginError
import com.zenvitec.lib.dialog.UtDialog
import com.zenvitec.lib.dialog.UtDialogHostManager
import com.zenvitec.lib.dialog.UtMessageBox
import com.zenvitec.lib.dialog.showDialog
import com.zenvitec.lib.dialog.task.UtImmortalTaskManager
import com.zenvitec.lib.utils.ActivitySource
import com.zenvitec.lib.utils.binding.impl.Command
import com.zenvitec.lib.utils.combineLatest
import com.zenvitec.noteanytime.R
import com.zenvitec.ui.cabinet.user.CabinetUserUtilsEx
import java.util.Locale
import kotlinx.coroutines.launch

class LoginViewModel(
    val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    companion object {
        @JvmStatic
        fun instanceFor(owner: FragmentActivity): LoginViewModel {
            // ViewModelProvider returns the same instance for the same owner, so this block runs
            // on every call: the progress message is reset to the default and the activity is
            // registered each time, while prepare guards itself so the prefill happens only once.
            return ViewModelProvider(owner, SavedStateViewModelFactory(owner.application, owner))[LoginViewModel::class.java].also {
                val defaultProgressMessage = (owner as? Context)?.getString(R.string.MMJNT_LSTR_PLEASE_WAIT) ?: "..."
                it.defaultProgressMessage = defaultProgressMessage
                it.progressMessage.value = it.defaultProgressMessage
                it.activitySource.registerActivity(owner)
                it.prepare()
            }
        }

        /// 外部の immortalTask などの要因でログインの画面操作が不可になっているかを返す。
        fun isExternalTaskBusy(): Boolean {
            // Delegates to LoginDriver.isBusy; init also uses it to seed isBusy.
            return LoginDriver.isBusy()
        }
    }

    /// instanceFor() で Activity の context から取得してセットする
    lateinit var defaultProgressMessage: String

    /**
     * Receptors below register on this manager by name, and showDialog routes each dialog's result
     * back to the matching receptor.
     */
    val dialogHostManager: UtDialogHostManager = UtDialogHostManager()

    val activitySource = ActivitySource()

    val normalLoginCommand = Command()
    val qrCodeLoginCommand = Command()
    val simpleLoginCommand = Command()
    val msLoginCommand = Command()
    val googleLoginCommand = Command()
    val backCommand = Command()
    val rootServerCommand = Command()
    val selectCompanyCommand = Command()

    // 前回ログインしたユーザーに企業IDがあれば prepare() で false になる
    val isCoLoginIdMutable = MutableLiveData<Boolean>(true)

    // ログイン成功したらセットされる
    val completed = MutableLiveData<Boolean>(false)
    /**
     * executeLogin sets this to true and does not clear it.
     */
    val isBusy = MutableLiveData<Boolean>(false)
    /**
     * A null or empty value hides the message through showProgressMessage.
     */
    val progressMessage = MutableLiveData<String?>("")       // 表示するなら非nullであるべき
    val isNextCommandAvailable = MutableLiveData<Boolean>(false)
    val nextCommandLabel = MutableLiveData<String?>("")    // 表示するなら非nullであるべき

    // QRCodeReaderが利用可能な状態であれば、trueになる。
    val isQRCodeReaderAvailable = MutableLiveData<Boolean>(false)


    val currentPanelIndex: MutableLiveData<LoginPanelIndex> = MutableLiveData(LoginPanelIndex.ROOT)

    val fullScreenFragmentActivated = MutableLiveData(false)

    val version: String = CmUtils.getProductVersion()
    /**
     * Example: after hideProgressMessage, isBusy true and progressMessage null give false, so the
     * progress text stays hidden while busy.
     */
    val showProgressMessage: LiveData<Boolean> = combineLatest(isBusy, progressMessage) { isBusy, progressMessage ->
        return@combineLatest (isBusy == true) && !progressMessage.isNullOrEmpty()
    }

    /**
     * These six fields are backed by SavedStateHandle keys, so their values survive process
     * recreation, and writes go through the handle.
     */
    val coLoginId: MutableLiveData<String?> = savedStateHandle.getLiveData("coLoginId")
    val coName: MutableLiveData<String?> = savedStateHandle.getLiveData("coName")
    val loginName: MutableLiveData<String?> = savedStateHandle.getLiveData("loginName")
    val password: MutableLiveData<String?> = savedStateHandle.getLiveData("password")
    val qwd: MutableLiveData<String?> = savedStateHandle.getLiveData("qwd")
    val rootServer: MutableLiveData<String?> = savedStateHandle.getLiveData("rootServer")

    /// 画面上に表示するための coLoginId (企業名つき) の文字列
    val coLoginIdFormattedString: LiveData<String> = combineLatest(coLoginId, coName) { coLoginId, coName ->
        LoginUtils.createDisplayCoLoginId(coLoginId, coName)
    }

    private var initialPanel: LoginPanelIndex? = null
    private var isForDebug = false

    private var prepared = false

    private var hasQwd = false

    /**
     * Stored by prepare; stays null when system settings hold no user.
     */
    private var lastLoginUser: CsDCUserInfo? = null

    /**
     * Returns null when settings hold no user info. The fields are filled only while coLoginId is
     * null or blank, so a restored or typed value is not overwritten; company fields need a
     * non-blank stored id, but loginName is set either way. Example: " abc " is uppercased to "
     * ABC " and trimmed to "ABC". setPreviousSimpleUserInfo runs even when nothing is filled, and
     * it creates simpleModel on first access.
     */
    private fun getLastLoginUser(): CsDCUserInfo? {
        val userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings()?.userInfo
        val lastLoginUser = userInfo ?: return null

        if (coLoginId.value.isNullOrBlank()) {
            lastLoginUser.coLoginId?.takeIf{ it.isNotBlank() }?.apply {
                coLoginId.value = this.uppercase(Locale.US).trim()
                coName.value = lastLoginUser.companyName?.trim() ?: ""

                // ルートサーバーには入力されたものを設定する
                rootServer.value = lastLoginUser.inputedRootServer
            }
            loginName.value = lastLoginUser.loginName?.trim() ?: ""
        }
        simpleModel.setPreviousSimpleUserInfo(lastLoginUser.coLoginId, lastLoginUser.classGroupId, lastLoginUser.idNumber)
        return lastLoginUser
    }

    /**
     * The prepared flag makes repeated calls no-ops. It runs from instanceFor after construction,
     * so the lazy sub-models below already exist.
     */
    fun prepare() {
        if (prepared) {
            return
        }
        prepared = true

        lastLoginUser = getLastLoginUser()?.also {
            if (!it.coLoginId.isNullOrBlank()) {
                // Editing of the company id is locked only when the last user had a non-blank one.
                isCoLoginIdMutable.value = false
            }
        }
        initialPanel = LoginPanelIndex.ROOT
    }


    val simpleModel: SimpleLoginViewModel by lazy {
        SimpleLoginViewModel(this)
    }

    val normalModel: NormalLoginViewModel by lazy {
        NormalLoginViewModel(this)
    }

    val qrCodeModel: QRCodeViewModel by lazy {
        QRCodeViewModel()
    }

    val ssoViewModel: SSOViewModel by lazy {
        SSOViewModel(this)
    }

    val downloadModel: DownloadViewModel by lazy {
        DownloadViewModel(this)
    }

    /**
     * If an external task is already running when the model is created, the screen starts out
     * busy.
     */
    init {
        isBusy.value = isExternalTaskBusy()
    }


    // region Composition

    val selectOrAddOrganizationReceptor: UtDialogHostManager.NamedReceptor<UtDialog> = dialogHostManager.register("selectOrAddOrganizationReceptor") { submission ->
        var organizationItem: OrganizationItem? = null

        // A result from either dialog type is accepted only with an ok status. It is copied into
        // rootServer, coName and coLoginId, and the early return skips the back navigation.
        val dialog = submission.dialog
        if (dialog.status.ok) {
            when (dialog) {
                is SelectOrganizationDialog -> organizationItem = dialog.result
                is AddOrganizationDialog -> organizationItem = dialog.result
            }
            organizationItem?.also { companyInfo ->
                rootServer.value = companyInfo.url
                coName.value = companyInfo.name
                coLoginId.value = companyInfo.id
                return@register
            }
        }

        // ensure 指定で開いたダイアログで企業が選ばれなかった場合は前の画面に戻る
        if ((submission.clientData as? Boolean) == true) {
            backCommand.onClick(null)
        }
    }

    /// ログイン失敗時などのメッセージ表示を行う
    val loginErrorMessageReceptor: UtDialogHostManager.NamedReceptor<UtMessageBox> = dialogHostManager.register("loginErrorMessageReceptor") { submission ->
        val afterMessageActionName = submission.clientData as? String ?: return@register
        // clientData is nextAction.toString() from showErrorMessage. An unknown name makes valueOf
        // throw; this is caught as null, so no action runs.
        val afterMessageAction = try {
            CabinetUserUtilsEx.AfterMessageAction.valueOf(afterMessageActionName)
        } catch (t: Throwable) {
            null
        } ?: return@register

        CabinetUserUtilsEx.ResolvedMessage.doAction(afterMessageAction)
    }

    // endregion Composition


    // region Internal Functions

    fun hideProgressMessage() {
        progressMessage.value = null
    }

    fun setProgressMessage(message: String) {
        progressMessage.value = message
    }

    fun resetProgressMessage() {
        // Needs instanceFor to have run first; otherwise the lateinit property throws
        // UninitializedPropertyAccessException.
        progressMessage.value = defaultProgressMessage
    }

    /**
     * 現在 coLoginId にセットされている文字列から CompanyInfo を提供する。
     */
    val companyInfo: CompanyInfo get() {
        return coLoginId.value?.takeIf { it.isNotEmpty() }?.let {
            if (it.startsWith("http://") || it.startsWith("https://")) {
                LoginUtils.getRootServerUrlAndCoLoginIdFromUrl(it)
            } else {
                CompanyInfo(it, rootServer.value)
            }
        } ?: CompanyInfo(coLoginId.value, rootServer.value)
    }

    /**
     * 企業選択ダイアログを表示する。
     * @param ensure true を指定した場合は、企業が選択されなかったときに前の画面に戻る。
     */
    fun selectCompany(activity: FragmentActivity, ensure: Boolean = false) {
        // ensure travels as clientData to selectOrAddOrganizationReceptor.
        selectOrAddOrganizationReceptor.showDialog(activity, ensure) {
            val organizations = OrganizationItem.loadFromUserDefaults()
            if (organizations.isNotEmpty()) {
                val companyInfo = this.companyInfo
                // The cloud service root server is switched to the current company's before the
                // selection dialog is built.
                CsCloudServiceContext.getInstance().rootServer = companyInfo.rootServer
                SelectOrganizationDialog.create(companyInfo.coLoginId, companyInfo.rootServer)
            } else {
                // 追加ダイアログの状態をリセットしてから表示する
                AddOrganizationDialog.AddOrganizationViewModel.instanceFor(activity).reset()
                AddOrganizationDialog()
            }
        }
    }

    /**
     * The elvis branch opens the selection only for a null or blank id, for example "  ", and uses
     * ensure so that a cancel navigates back.
     */
    fun ensureCompany(activity: FragmentActivity) {
        // 企業IDが未設定の場合に、企業選択を保証する
        coLoginId.value?.takeIf { !it.isNullOrBlank() } ?: selectCompany(activity, ensure = true)
    }

    /**
     * エラー表示を行う
     * @param loginError 発生したエラーを渡す。
     */
    fun showErrorMessage(loginError: LoginError?) {
        // A null error is ignored.
        loginError ?: return
        // Runs on the immortal task scope and shows the dialog on the owner that withOwner
        // supplies. If resolveMessage returns null, no dialog appears.
        UtImmortalTaskManager.immortalTaskScope.launch {
            UtImmortalTaskManager.mortalInstanceSource.withOwner(null) { _, owner ->
                val context = owner.asContext()
                loginError.resolveMessage(context)?.also { loginErrorMessage ->
                    loginErrorMessageReceptor.showDialog(owner, loginErrorMessage.nextAction.toString()) {
                        UtMessageBox.createForConfirm(null, loginErrorMessage.message)
                    }
                }
            }
        }
    }

    fun executeLogin(driver: LoginDriver) {
        // Calls made while busy are dropped, so a second tap cannot fire the driver twice; busy is
        // set before fire.
        if (isBusy.value == true) {
            return
        }
        isBusy.value = true
        driver.fire()
    }

    // endregion Internal Functions


    override fun onCleared() {
        // Logs through LoginActivity's logger when the model is cleared.
        LoginActivity.logger.debug()
        super.onCleared()
    }
}
