/*
 * Shows download progress in the login flow and starts the resource download. onCreateView binds
 * the progress bar, message and cancel button to the activity-scoped LoginViewModel's
 * downloadModel, then calls downloadResources. onStart marks the downloading panel as current, and
 * onDestroyView clears the bindings.
 */
package com.zenvitec.li.view.panel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zenvitec.li.LoginPanelIndex
import com.zenvitec.li.model.LoginViewModel
import com.zenvitec.lib.utils.binding.Binder
import com.zenvitec.lib.utils.binding.BoolConvert
import com.zenvitec.lib.utils.binding.impl.ProgressBarBinding
import com.zenvitec.lib.utils.binding.impl.TextBinding
import com.zenvitec.lib.utils.binding.impl.VisibilityBinding
import com.zenvitec.noteanytime.R

class DownloadProgressFragment : Fragment() {
    private val binder = Binder()
    /**
     * Assigned in onCreateView, which runs before onStart reads it.
     */
    lateinit var viewModel: LoginViewModel
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_download_progress, container, false)
        val vm = LoginViewModel.instanceFor(requireActivity())
        // The cancel button gets two bindings. It turns invisible while cancellable is false,
        // keeping its layout space, and its cancelCommand click calls downloadModel.cancel.
        binder.register(
            ProgressBarBinding.create(this, rootView.findViewById(R.id.downloadProgress), vm.downloadModel.progress),
            TextBinding.create(this, rootView.findViewById(R.id.downloadMessage), vm.downloadModel.message),
            VisibilityBinding.create(
                this, rootView.findViewById(R.id.progressCancelButton), vm.downloadModel.cancellable,
                BoolConvert.Straight, VisibilityBinding.HiddenMode.HideByInvisible
            ),
            vm.downloadModel.cancelCommand.connectAndBind(this, rootView.findViewById(R.id.progressCancelButton)) {
                vm.downloadModel.cancel()
            }
        )
        // Runs on every view creation, so recreating the view calls downloadResources again.
        vm.downloadModel.downloadResources()
        viewModel = vm
        return rootView
    }

    override fun onStart() {
        super.onStart()
        viewModel.currentPanelIndex.value = LoginPanelIndex.DOWNLOADING
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binder.reset()
    }
}
