package com.zenvitec.li.dialog

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvitec.lib.dialog.UtDialog
import com.zenvitec.lib.utils.px2dp
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.impl.EditTextBinding
import com.zenvitec.lib.utils.binding.impl.EnableBinding
import com.zenvitec.noteanytime.R

/*
    サーバーURLを入力するダイアログ
 */
class GetServerUrlDialog : UtDialog() {
    private lateinit var viewModel: ServerUrlViewModel
    private val binder = Binder()

    /**
     * Reading this before createBodyView has run throws, because viewModel is lateinit.
     */
    val result: String? get() = viewModel.serverUrl.value

    override fun preCreateBodyView() {
        setTitle(getString(R.string.ForBiz_Set_ServerUrl_Title))
        setCancellable(false) // 基本的にキャンセル不可
        setLeftButton(UtDialog.BuiltInButtonType.CANCEL)
        setRightButton(UtDialog.BuiltInButtonType.DONE)

        // The common dialog width dimension is read in pixels and converted to dp before being
        // passed as the limit.
        setLimitWidth(
            requireContext().px2dp(resources.getDimensionPixelSize(com.zenvitec.lib.dialog.R.dimen.dlg_common_width))
        )
        // Portrait phones get a full-height dialog; every other case uses the compact height.
        setHeightOption(if (isPhone() && isPortrait()) HeightOption.FULL else HeightOption.COMPACT)

        setParentVisibilityOption(UtDialog.ParentVisibilityOption.HIDE_AND_SHOW)
    }

    override fun createBodyView(savedInstanceState: Bundle?, inflater: UtDialog.IViewInflater): View {
        // Scoped to the activity, so the same instance and its entered URL outlive recreation of
        // this dialog; the "serverUrl" saved-state key keeps it across process recreation.
        viewModel = ServerUrlViewModel.instanceFor(requireActivity())

        val v = inflater.inflate(R.layout.dialog_get_server_url)

        binder.register(
            EditTextBinding.create(
                this,
                v.findViewById(R.id.set_serverurl_txt_url),
                viewModel.serverUrl
            ),
            EnableBinding.create(
                this,
                rightButton,
                Transformations.map(viewModel.serverUrl) { it.startsWith("https://") || it.startsWith("http://") }
            )
        )

        return v
    }

    class ServerUrlViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {
        val serverUrl: MutableLiveData<String> = savedStateHandle.getLiveData<String>("serverUrl")

        companion object {
            fun instanceFor(owner: FragmentActivity) =
                ViewModelProvider(
                    owner,
                    SavedStateViewModelFactory(owner.application, owner)
                ).get(ServerUrlViewModel::class.java)
        }
    }
}
