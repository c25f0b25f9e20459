/*
 * Drives a view's visibility from a LiveData Boolean, always one way, with boolConvert handed on
 * to BoolBinding. onDataChanged shows the view only for an exact true; false and null hide it in
 * the way hiddenMode picks. create constructs the binding and connects it to an owner and a view
 * in one call.
 */
package com.zenvitec.lib.utils.binding.impl

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.BoolConvert

/**
 * Shows the view while the (converted) value is true; otherwise hides it as hiddenMode says (GONE
 * frees the space, INVISIBLE keeps it).
 */
open class VisibilityBinding(
	data: LiveData<out Boolean?>,
	boolConvert: BoolConvert = BoolConvert.Straight,
	val hiddenMode: HiddenMode = HiddenMode.HideByGone
) : BoolBinding(data, BindingMode.OneWay, boolConvert) {

	enum class HiddenMode {
		HideByGone,
		HideByInvisible,
	}

	override fun onDataChanged(v: Boolean?) {
		// Without an attached view the value is dropped and nothing changes.
		val view = this.view ?: return
		view.visibility = when {
			// Only true shows the view, so a null value hides it just as false does.
			v == true -> View.VISIBLE
			hiddenMode == HiddenMode.HideByGone -> View.GONE
			else -> View.INVISIBLE
		}
	}

	companion object {
		fun create(
			owner: LifecycleOwner,
			view: View,
			data: LiveData<out Boolean?>,
			boolConvert: BoolConvert = BoolConvert.Straight,
			hiddenMode: HiddenMode = HiddenMode.HideByGone
		): VisibilityBinding {
			val binding = VisibilityBinding(data, boolConvert, hiddenMode)
			binding.connect(owner, view)
			return binding
		}
	}
}
