/*
 * Builds the simple login panel, binding the company login id, password, class and id-number
 * pickers and login button to the LoginViewModel and its simpleModel through one Binder. Each
 * change of coLoginId reloads the class list. The class and id-number buttons open a
 * ListPopupWindow, and the chosen item is written back into simpleModel. Login builds a
 * SimpleLoginDriver from simpleModel.loginParams and passes it to executeLogin. viewModel is
 * lateinit and only assigned in onCreateView, so onStart, onSaveInstanceState and the posted
 * ensureCompany call all depend on that assignment.
 */
package com.zenvitec.li.view.panel

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListPopupWindow
import androidx.fragment.app.Fragment
import com.zenvitec.li.LoginActivity
import com.zenvitec.li.LoginPanelIndex
import com.zenvitec.li.driver.SimpleLoginDriver
import com.zenvitec.li.model.LoginViewModel
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.BoolConvert
import com.zenvitec.lib.utils.binding.impl.EditTextBinding
import com.zenvitec.lib.utils.binding.impl.EnableBinding
import com.zenvitec.lib.utils.binding.impl.TextBinding
import com.zenvitec.lib.utils.disposableObserve
import com.zenvitec.lib.utils.or
import com.zenvitec.noteanytime.R

class LoginSimpleFragment : Fragment() {
	private val binder = Binder()
	lateinit var viewModel : LoginViewModel

	private lateinit var classSelectButton : Button
	private lateinit var idNumberSelectButton : Button

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		logger.debug("savedInstanceState:" + (savedInstanceState != null))
	}

	override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?): View
	{
		LoginNormalFragment.logger.debug("savedInstanceState:" + (savedInstanceState != null))

		@SuppressLint("InflateParams")
		val v = inflater.inflate(R.layout.fragment_login_simple,container,false)

		// Both buttons are kept in fields because each one feeds a text binding, a command binding
		// and an enable binding below.
		classSelectButton = v.findViewById(R.id.login_page_text_class_name)
		idNumberSelectButton = v.findViewById(R.id.login_page_text_id_number)

		requireActivity().let { act ->
			LoginViewModel.instanceFor(act).also { vm ->
				val lifecycleOwner = viewLifecycleOwner
				// Every binding uses viewLifecycleOwner, so it follows the view's lifecycle rather
				// than the fragment's. With BoolConvert.Inverse, the class button is enabled only
				// when neither isBusy nor isEmptyClasses holds. For example, isBusy false and
				// isEmptyClasses true gives true from or, which inverts to disabled.
				binder.register(
					TextBinding.create(lifecycleOwner, v.findViewById(R.id.co_login_id_formatted), vm.coLoginIdFormattedString),
					EditTextBinding.create(lifecycleOwner, v.findViewById(R.id.password), vm.password, BindingMode.TwoWay),
					TextBinding.create(lifecycleOwner, classSelectButton, vm.simpleModel.currentClassName),
					TextBinding.create(lifecycleOwner, idNumberSelectButton, vm.simpleModel.currentIdNumber),
					vm.selectCompanyCommand.connectViewEx(v.findViewById(R.id.login_page_button_setting)),
					vm.simpleModel.loginCommand.connectAndBind(lifecycleOwner, v.findViewById(R.id.simple_login_button), this::onLogin),
					vm.simpleModel.loginCommand.connectViewEx(v.findViewById(R.id.password)),
					vm.simpleModel.selectClassCommand.connectAndBind(lifecycleOwner,classSelectButton, this::onSelectClass),
					vm.simpleModel.selectIdNumberCommand.connectAndBind(lifecycleOwner,idNumberSelectButton, this::onSelectIdNumber),
					EnableBinding.create(lifecycleOwner,v.findViewById(R.id.login_page_button_setting),vm.isBusy, BoolConvert.Inverse),
					EnableBinding.create(lifecycleOwner,classSelectButton,vm.isBusy.or(vm.simpleModel.isEmptyClasses),BoolConvert.Inverse),
					EnableBinding.create(lifecycleOwner,idNumberSelectButton,vm.isBusy.or(vm.simpleModel.isEmptyIdNumbers),BoolConvert.Inverse),
					EnableBinding.create(lifecycleOwner,v.findViewById(R.id.password),vm.isBusy,BoolConvert.Inverse),
					EnableBinding.create(lifecycleOwner,v.findViewById(R.id.simple_login_button),vm.simpleModel.isLoginButtonEnabled),
					vm.coLoginId.disposableObserve(lifecycleOwner,this::onCoLoginIdChanged)
				)
				// Assigned only after all bindings are registered, and then used by the click
				// handlers and lifecycle methods below.
				viewModel = vm
			}
		}

		// 画面作成後に会社の確認を行うため、遅延させて呼び出す
		Handler(Looper.getMainLooper()).post {
			// Runs on the main looper after onCreateView has returned, so viewModel has already
			// been assigned here.
			viewModel.ensureCompany(requireActivity())
		}
		return v
	}

	override fun onDestroyView() {
		// Bindings belong to the current view and are released together with it.
		binder.reset()
		super.onDestroyView()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Any bindings still held are released when the fragment itself is destroyed.
		binder.reset()
	}

	override fun onStart() {
		super.onStart()
		// Marks this panel as the current one each time the fragment starts.
		viewModel.currentPanelIndex.value = LoginPanelIndex.IT_IS_NOT_SIMPLE_BUT_CALLED_SIMPLE
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// When state is saved, simpleModel is asked to push its current selections.
		viewModel.simpleModel.pushCurrentInfo()
	}

	/**
	 * ログインボタンクリック時
	 */
	private fun onLogin(view : View?) {
		logger.debug(viewModel.simpleModel.loginParams.toString())

		// A new driver is built on each click from the loginParams at that moment, so edits made
		// after a failed attempt apply to the next one.
		viewModel.executeLogin(SimpleLoginDriver(viewModel.simpleModel.loginParams))
	}

	/**
	 * 会社IDが変わったらクラス一覧をロードし直す
	 */
	private fun onCoLoginIdChanged(t : String) {
		// The new id t is not used here; every change of coLoginId simply triggers loadClassList.
		viewModel.simpleModel.loadClassList()
	}

	/**
	 * Holds the popup most recently shown by either selector, so that its item-click handler can
	 * dismiss it. It is cleared after a choice is made.
	 */
	private var listPopup : ListPopupWindow? = null

	/**
	 * クラス選択ボタンクリック時
	 */
	private fun onSelectClass(view : View?) {
		val list = viewModel.simpleModel.classList.value
		// A null or empty class list shows no popup, so the click has no visible effect.
		if (list != null && list.isNotEmpty()) {
			// List<SimpleLoginViewModel.ClassInfo>をポップアップに表示する
			val context = requireContext()
			val adapter = ArrayAdapter(context, R.layout.textview_list_item, list)
			ListPopupWindow(context, null, com.zenvitec.video.R.attr.listPopupWindowStyle).let {popup ->
				popup.setAdapter(adapter)
				popup.anchorView = view
				// position indexes the adapter built from the same list. A null item is skipped,
				// but the popup is still dismissed.
				popup.setOnItemClickListener { _, _, position, _ ->
					adapter.getItem(position)?.let { item ->
						viewModel.simpleModel.currentSelectedClass.value = item
					}
					listPopup?.dismiss()
					listPopup = null
				}
				popup.show()
				listPopup = popup
			}
		}
	}

	/**
	 * 出席番号ボタンクリック時
	 */
	private fun onSelectIdNumber(view : View?) {
		val list = viewModel.simpleModel.idNumberList.value

		// Follows the same flow as onSelectClass, but the chosen string goes to currentIdNumber,
		// which the id-number button's text binding then displays.
		if (list != null && list.isNotEmpty()) {
			// List<String>をポップアップに表示する
			val context = requireContext()
			val adapter = ArrayAdapter(context, R.layout.textview_list_item, list)
			ListPopupWindow(context, null, com.zenvitec.video.R.attr.listPopupWindowStyle).let {popup ->
				popup.setAdapter(adapter)
				popup.anchorView = view
				popup.setOnItemClickListener { _, _, position, _ ->
					adapter.getItem(position)?.let { item ->
						viewModel.simpleModel.currentIdNumber.value = item
					}
					listPopup?.dismiss()
					listPopup = null
				}
				popup.show()
				listPopup = popup
			}
		}
	}

	companion object {
		val logger = LoginActivity.logger
	}
}
