/*
 * Builds the root login panel, where the user picks a login method. onCreateView inflates the
 * layout and gets the LoginViewModel through instanceFor for the hosting activity. It ties the
 * normal, simple, QR-code, MS and Google buttons to that model's commands, and sets the QR-code
 * button to gone whenever qrCodeModel.available is false. All of these bindings go into one
 * Binder, which onDestroyView resets. viewModel is lateinit and is only assigned in onCreateView,
 * which runs before onStart reports ROOT as the current panel.
 */
package com.zenvitec.li.view.panel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.LoginPanelIndex
import com.zenvitec.li.model.LoginViewModel
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BoolConvert
import com.zenvitec.lib.utils.binding.impl.VisibilityBinding
import com.zenvitec.noteanytime.R

class LoginPortalFragment : Fragment() {
	val binder = Binder()
	lateinit var viewModel: LoginViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		logger.debug("savedInstanceState:" + (savedInstanceState != null))
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		logger.debug("savedInstanceState:" + (savedInstanceState != null))
		requireActivity().let { act ->
			val v = inflater.inflate(R.layout.fragment_login_portal, container, false)
			LoginViewModel.instanceFor(act).also { vm ->
				binder.register(
					vm.normalLoginCommand.connectViewEx(v.findViewById(R.id.normal_login_button)),
					vm.simpleLoginCommand.connectViewEx(v.findViewById(R.id.simple_login_button)),
					vm.qrCodeLoginCommand.connectViewEx(v.findViewById(R.id.qrcode_login_button)),
					vm.msLoginCommand.connectViewEx(v.findViewById(R.id.ms_login_button)),
					vm.googleLoginCommand.connectViewEx(v.findViewById(R.id.google_login_button)),
					VisibilityBinding.create(this@LoginPortalFragment, v.findViewById(R.id.qrcode_login_button), vm.qrCodeModel.available, BoolConvert.Straight, VisibilityBinding.HiddenMode.HideByGone),
				)
			viewModel = vm
			}
			return v
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Releases every binding registered in onCreateView, so that the next onCreateView can
		// register fresh ones against its new view.
		binder.reset()
	}

	override fun onStart() {
		super.onStart()
		viewModel.currentPanelIndex.value = LoginPanelIndex.ROOT
	}

	companion object {
		val logger = LoginActivity.logger
	}
}
