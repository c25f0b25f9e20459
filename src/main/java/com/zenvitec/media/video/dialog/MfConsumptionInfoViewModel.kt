/*
 * Holds observable consumption totals, edit mode, busy flag and selection for a dialog, and runs a
 * subclass-defined background task. initialize resets all of this state and restarts the task,
 * while update starts a task only when none is held in mTask.
 */
package com.zenvitec.media.video.dialog

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Deferred

abstract class MfConsumptionInfoViewModel : ViewModel() {
	val consumptionA = MutableLiveData<Long>()
	val consumptionB = MutableLiveData<Long>()
	val editMode = MutableLiveData<EditMode>()
	val busy = MutableLiveData<Boolean>()
	val selectedItem = MutableLiveData<SelectedItem?>()

	protected var mTask: Deferred<Unit>? = null

	enum class EditMode { NONE, DELETING, UPLOADING }
	data class SelectedItem(val item: IFileItem, val position: Int)

	fun initialize() {
		mTask?.cancel()

		consumptionA.value = 0
		consumptionB.value = 0
		editMode.value = EditMode.NONE
		busy.value = false
		selectedItem.value = null

		beginTask()
	}

	open fun update() {
		// This class never clears mTask, so update only starts a new task if a beginTask
		// implementation resets it.
		if (mTask != null) return
		beginTask()
	}

	protected abstract fun beginTask()
	abstract val forDrive: Boolean
}
