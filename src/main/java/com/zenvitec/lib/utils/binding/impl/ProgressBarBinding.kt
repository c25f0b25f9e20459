/*
 * One-way binding of progress and an optional max to a ProgressBar; create builds and connects one
 * in a single call.
 */
package com.zenvitec.lib.utils.binding.impl

import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BindingMode

/**
 * Shows an Int value as the progress of a ProgressBar (null as 0), optionally with a bound
 * maximum.
 */
open class ProgressBarBinding(override val data: LiveData<Int?>, val max: LiveData<Int?>? = null)
	: BaseBinding<Int?>(BindingMode.OneWay)
{
	val progressBar: ProgressBar?
		get() = view as? ProgressBar

	override fun onDataChanged(v: Int?) {
		progressBar?.progress = v ?: 0
	}

	override fun connect(owner: LifecycleOwner, view: android.view.View) {
		super.connect(owner, view)
		// max is observed with the same owner; dispose in BaseBinding removes only the progress
		// observer, so this one ends with the owner.
		max?.observe(owner) { m ->
			if (m != null) {
				progressBar?.max = m
				// ProgressBar clamps progress to its max, so progress is set again after max
				// changes: 150 under a max of 100 shows 100 until max becomes 200.
				onDataChanged(data.value)
			}
		}
	}

	companion object {
		fun create(owner: LifecycleOwner, view: ProgressBar, data: LiveData<out Int?>, max: LiveData<out Int?>? = null): ProgressBarBinding {
			@Suppress("UNCHECKED_CAST")
			val binding = ProgressBarBinding(data as LiveData<Int?>, max as LiveData<Int?>?)
			binding.connect(owner, view)
			return binding
		}
	}
}
