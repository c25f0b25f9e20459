/*
 * Shows the normal login form with company login id, login name, password, a company settings
 * button and a login button. onCreateView two-way binds the inputs to the activity-scoped
 * LoginViewModel, wires the commands, disables the inputs while busy, and schedules ensureCompany.
 * onLogin starts a login with a NormalLoginDriver, onStart marks this panel as current, and
 * onDestroy clears the bindings.
 */
package com.zenvitec.li.view.panel

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.LoginPanelIndex
import com.zenvitec.li.driver.NormalLoginDriver
import com.zenvitec.li.model.LoginViewModel
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.BoolConvert
import com.zenvitec.lib.utils.binding.impl.EditTextBinding
import com.zenvitec.lib.utils.binding.impl.EnableBinding
import com.zenvitec.lib.utils.binding.impl.TextBinding
import com.zenvitec.noteanytime.R

class LoginNormalFragment : Fragment() {
    lateinit var viewModel: LoginViewModel
    val binder = Binder()

    companion object {
        // Shares LoginActivity's logger, so these debug lines land in the same log as the
        // activity's.
        val logger = LoginActivity.logger
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs only whether saved state exists, not its contents.
        logger.debug("savedInstanceState:${savedInstanceState != null}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.debug("savedInstanceState:${savedInstanceState != null}")

        val rootView = inflater.inflate(R.layout.fragment_login_normal, container, false)
        val vm = LoginViewModel.instanceFor(requireActivity())

        // Each binding uses this fragment as its owner. The login button's enabled state comes
        // from isLoginButtonEnabled rather than isBusy, while the settings button and both inputs
        // follow the inverse of isBusy.
        binder.register(
            TextBinding.create(this, rootView.findViewById(R.id.co_login_id_formatted), vm.coLoginIdFormattedString),
            EditTextBinding.create(this, rootView.findViewById(R.id.login_name), vm.loginName, BindingMode.TwoWay),
            EditTextBinding.create(this, rootView.findViewById(R.id.password), vm.password, BindingMode.TwoWay),
            vm.selectCompanyCommand.connectViewEx(rootView.findViewById(R.id.login_page_button_setting)),
            vm.normalModel.loginCommand.connectAndBind(this, rootView.findViewById(R.id.normal_login_button), ::onLogin),
            // パスワード入力後validateとログインを起動したい
            vm.normalModel.loginCommand.connectViewEx(rootView.findViewById(R.id.password)),

            // 通信中にはボタンを無効化したい
            EnableBinding.create(this, rootView.findViewById(R.id.login_page_button_setting), vm.isBusy, BoolConvert.Inverse),
            EnableBinding.create(this, rootView.findViewById(R.id.login_name), vm.isBusy, BoolConvert.Inverse),
            EnableBinding.create(this, rootView.findViewById(R.id.password), vm.isBusy, BoolConvert.Inverse),
            // nameとpasswdが入力済みかどうかでボタンのenabledをバインドする
            EnableBinding.create(this, rootView.findViewById(R.id.normal_login_button), vm.normalModel.isLoginButtonEnabled),
        )
        viewModel = vm

        // Posted to the main looper, so ensureCompany runs after onCreateView has returned rather
        // than during view creation.
        Handler(Looper.getMainLooper()).post {
            viewModel.ensureCompany(requireActivity())
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Bindings made in onCreateView stay registered until the fragment itself is destroyed,
        // not when only its view is.
        binder.reset()
    }


    override fun onStart() {
        super.onStart()
        viewModel.currentPanelIndex.value = LoginPanelIndex.NORMAL
    }

    /**
     * The clicked view is ignored. Each click builds a new NormalLoginDriver from the current
     * normalModel.loginParams and hands it to executeLogin.
     */
    private fun onLogin(view: View?) {
        logger.debug("${viewModel.normalModel.loginParams}")
        viewModel.executeLogin(NormalLoginDriver(viewModel.normalModel.loginParams))
    }
}
