/*
 * Runs the login screen by binding LoginViewModel commands and LiveData to views, and by swapping
 * panel fragments into panel_container or full_screen_container. A command either runs a fragment
 * transaction or starts an SSO request, and the SSO result comes back through onNewIntent. When
 * the LoginDriverTask immortal task completes, downloadResourcesAndCompleteLogin either sets
 * completed directly or shows the download panel. Once completed turns true, the activity hands
 * over to StartupActivity. All bindings live in binder and are released in onDestroy, and
 * viewModel must be set in onCreate before any callback uses it.
 */
package com.zenvitec.li

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import com.zenvitec.li.model.LoginViewModel
import com.zenvitec.li.view.panel.DownloadProgressFragment
import com.zenvitec.li.view.panel.LoginNormalFragment
import com.zenvitec.li.view.panel.LoginPortalFragment
import com.zenvitec.li.view.panel.LoginQRCodeFragment
import com.zenvitec.li.view.panel.LoginSimpleFragment
import com.zenvitec.lib.dialog.IUtDialogHost
import com.zenvitec.lib.dialog.IUtDialogResultReceptor
import com.zenvitec.lib.dialog.task.UtImmortalTaskManager
import com.zenvitec.lib.dialog.task.UtImmortalTaskState
import com.zenvitec.lib.dialog.task.UtMortalActivity
import com.zenvitec.lib.utils.IDisposable
import com.zenvitec.lib.utils.UtLog
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BoolConvert
import com.zenvitec.lib.utils.binding.impl.TextBinding
import com.zenvitec.lib.utils.binding.impl.VisibilityBinding
import com.zenvitec.lib.utils.disposableObserve
import com.zenvitec.lib.utils.or
import com.zenvitec.noteanytime.R
import com.zenvitec.noteanytime.StartupActivity
import com.zenvitec.nt.NtStartup
import com.zenvitec.ui.UiCurrentActivityManager
import com.zenvitec.ui.cabinet.user.SsoType
import com.zenvitec.ui.library.develop.StoreServerSelectDialog

class LoginActivity : UtMortalActivity(), IUtDialogHost {
    companion object {
        val logger = UtLog("Login")
    }
    /**
     * Collects every disposable created in onCreate so that one reset in onDestroy releases them
     * together.
     */
    private val binder = Binder()

    /**
     * Set at the end of the onCreate setup, so onNewIntent and the command handlers can use it
     * only after onCreate has run.
     */
    lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        logger.debug("re-create:${savedInstanceState!=null}")

        val vm = LoginViewModel.instanceFor(this)
        run {
            val disps = arrayListOf<IDisposable>()
            disps += vm.normalLoginCommand.bind(this, this::onNormalLogin)
            disps += vm.simpleLoginCommand.bind(this, this::onSimpleLogin)
            disps += vm.qrCodeLoginCommand.bind(this, this::onQRCodeLogin)
            disps += vm.msLoginCommand.bind(this, this::onMSLogin)
            disps += vm.googleLoginCommand.bind(this, this::onGoogleLogin)
            disps += vm.selectCompanyCommand.bind(this, this::onSelectCompany)
            disps += vm.backCommand.connectAndBind(this, findViewById(R.id.button_back), this::onBack)
            disps += vm.rootServerCommand.connectAndBind(this, findViewById(R.id.login_page_button_change_root_server), this::onRootServer)

            // This is true while busy or on the ROOT or DOWNLOADING panel, and the Inverse convert
            // hides the back button in those cases. For example, on NORMAL with isBusy false it is
            // false, so the button shows. HideByInvisible keeps the button's layout space.
            val backVisible = or(vm.isBusy, vm.currentPanelIndex.map { it == LoginPanelIndex.ROOT || it == LoginPanelIndex.DOWNLOADING })
            disps += VisibilityBinding.create(this, findViewById(R.id.button_back), backVisible, BoolConvert.Inverse, VisibilityBinding.HiddenMode.HideByInvisible)
            // The guard view covers the screen only while showProgressMessage is true and is
            // removed from the layout otherwise.
            disps += VisibilityBinding.create(this, findViewById(R.id.guard_view), vm.showProgressMessage, BoolConvert.Straight, VisibilityBinding.HiddenMode.HideByGone)

            // ルート画面ではロゴ、それ以外ではアプリアイコンを表示する.
            disps += VisibilityBinding.create(this, findViewById(R.id.login_logo), vm.currentPanelIndex.map { it == LoginPanelIndex.ROOT }, BoolConvert.Straight, VisibilityBinding.HiddenMode.HideByGone)
            disps += VisibilityBinding.create(this, findViewById(R.id.login_logo_app_icon), vm.currentPanelIndex.map { it != LoginPanelIndex.ROOT }, BoolConvert.Straight, VisibilityBinding.HiddenMode.HideByGone)

            disps += TextBinding.create(this, findViewById(R.id.progress_message), vm.progressMessage)

            disps += VisibilityBinding.create(this, findViewById(R.id.full_screen_container), vm.fullScreenFragmentActivated)

            // Only an explicit true finishes login, so false or null values are ignored.
            disps += vm.completed.disposableObserve(this) { if (it == true) onLoginCompleted() }

            binder.register(*disps.toTypedArray())

            // Version
            findViewById<TextView>(R.id.login_view_version).text = vm.version
        }
        viewModel = vm

        // On re-creation the fragment manager restores the current panel itself, and adding the
        // portal again would stack a second panel on top of it.
        if(savedInstanceState == null) {
            val fragment = LoginPortalFragment()
            this.supportFragmentManager.beginTransaction().add(R.id.panel_container, fragment).commit()
        }
    }

    override fun onDestroy() {
        logger.debug()
        super.onDestroy()
        // Disposes all bindings registered in onCreate.
        binder.reset()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without a data URI are ignored, because only the SSO redirect carries the
        // result.
        val uri = intent?.data ?:
            return
        viewModel.ssoViewModel.acceptSsoResult(uri, this)
    }

    //----------------------------------------------------------------------------------------------
    // immortal

    private val immortalTaskNameList: Array<String> = arrayOf("LoginDriverTask")

    /**
     * The single task name LoginDriverTask, whose results arrive in notifyImmortalTaskResult.
     */
    override fun getImmortalTaskNameList(): Array<String> = immortalTaskNameList

    override fun notifyImmortalTaskResult(taskInfo: UtImmortalTaskManager.ITaskInfo) {
        // COMPLETED moves on to downloading and completing the login. Any other final state only
        // clears isBusy, which leaves the user on the current panel.
        when(taskInfo.state.value) {
            UtImmortalTaskState.COMPLETED -> downloadResourcesAndCompleteLogin()
            else ->viewModel.isBusy.value = false
        }
    }

    //----------------------------------------------------------------------------------------------
    // life cycle

    override fun onRestart() {
        logger.debug()
        super.onRestart()
    }

    override fun onStart() {
        logger.debug()
        super.onStart()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        logger.debug()
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        logger.debug()
        super.onResume()

        // The activity is registered only while resumed and is unregistered again in onPause.
        UiCurrentActivityManager.getInstance().registerActivity(this)
    }

    override fun onPause() {
        logger.debug()
        super.onPause()

        UiCurrentActivityManager.getInstance().unregisterActivity(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        logger.debug()
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        logger.debug()
        super.onStop()
    }

    //----------------------------------------------------------------------------------------------
    // private

    private fun onNormalLogin(v: View?) {
        logger.debug()
        val fragment = LoginNormalFragment()
        // The panel is added to the back stack so that onBack's popBackStack returns to the
        // previous panel.
        this.supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.panel_container, fragment)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    private fun onSimpleLogin(v: View?) {
        logger.debug()
        val fragment = LoginSimpleFragment()
        this.supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .replace(R.id.panel_container, fragment)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    private fun onQRCodeLogin(v: View?) {
        logger.debug()
        // The QR code panel goes into the full-screen container rather than panel_container, and
        // its visibility follows fullScreenFragmentActivated.
        val fragment = LoginQRCodeFragment()
        this.supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .replace(R.id.full_screen_container, fragment)
                .commit()
    }

    private fun onMSLogin(v: View?) {
        // The SSO result comes back later as a data URI through onNewIntent.
        viewModel.ssoViewModel.startSsoRequest(SsoType.SSO_TYPE_MICROSOFT, this)
    }

    private fun onGoogleLogin(v: View?) {
        viewModel.ssoViewModel.startSsoRequest(SsoType.SSO_TYPE_GOOGLE, this)
    }

    private fun onBack(v: View?) {
        logger.debug()
        // Pops the most recent panel transaction, and does nothing when the back stack is empty.
        supportFragmentManager.popBackStack()
    }

    private fun onRootServer(v: View?) {
        logger.debug()

        StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_DC_SERVER)
                .show(this.supportFragmentManager, StoreServerSelectDialog::class.java.name)
    }

    private fun onSelectCompany(v: View?) {
        logger.debug()

        viewModel.selectCompany(this)
    }

    /**
     * Dialog results are looked up in the view model's dialogHostManager by their tag.
     */
    override fun queryDialogResultReceptor(tag: String): IUtDialogResultReceptor? =
        viewModel.dialogHostManager.queryDialogResultReceptor(tag)

    fun downloadResourcesAndCompleteLogin() {
        logger.debug()
        // Without an NtStartup instance there is nothing to download, so login completes at once.
        // Otherwise DownloadProgressFragment replaces the panel without a back stack entry, so
        // back cannot return to the login panel.
        if(NtStartup.getInstance() == null) {
            viewModel.completed.value = true
        }
        else {
            val fragment = DownloadProgressFragment()
            this.supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.panel_container, fragment)
                .commit()
        }
    }

    private fun onLoginCompleted() {
        StartupActivity.onLogin = true //戻ってきたときの判別
        val intent = Intent(this, StartupActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the task so that StartupActivity becomes its root, and
        // back cannot reach the login screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
}
