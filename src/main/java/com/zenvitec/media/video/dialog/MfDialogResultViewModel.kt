/*
 * Delivers dialog results to listeners through one shared LiveData. Dialogs post a DialogResult
 * tagged with their id, and each observer reacts only to results for its target id. An observer
 * consumes a result by clearing the value, so it is not delivered again on re-observation.
 */
package com.zenvitec.media.video.dialog

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MfDialogResultViewModel : ViewModel() {
	data class DialogResult(val dlgId: String, val ok: Boolean = false, val value: Any? = null)

	private val result = MutableLiveData<DialogResult>()

	fun dialogCompleted(result: DialogResult) {
		this.result.value = result
	}

	fun registerObserver(owner: FragmentActivity, targetDlgId: String, onResult: (DialogResult) -> Unit): Observer<DialogResult> {
		val observer = Observer<DialogResult> { result -> if (result != null && result.dlgId == targetDlgId) {
			// The null set here consumes the result, and the null check above skips this cleared
			// value when observers are notified again.
			this.result.value = null
			onResult(result)
		} }
		this.result.observe(owner, observer)
		return observer
	}

	fun unregisterObserver(observer: Observer<DialogResult>) {
		this.result.removeObserver(observer)
	}

	companion object {
		fun getInstance(owner: FragmentActivity): MfDialogResultViewModel {
			// Keying the provider on the activity lets its dialogs and the activity share one
			// instance.
			return ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory()).get(MfDialogResultViewModel::class.java)
		}
	}
}
