/*
 * Keeps a view's enabled and clickable flags in step with Boolean LiveData, in one direction only;
 * the factory creates and connects the binding in one call.
 */
package com.zenvitec.lib.utils.binding.impl

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.BoolConvert

open class EnableBinding(rawData: LiveData<out Boolean?>, boolConvert: BoolConvert = BoolConvert.Straight)
	: BoolBinding(rawData, BindingMode.OneWay, boolConvert)
{
	override fun onDataChanged(v: Boolean?) {
		view?.let {
			// Null counts as false, so the view stays disabled until true arrives.
			val enabled = (v == true)
			it.isEnabled = enabled
			it.isClickable = enabled
		}
	}

	companion object {
		fun create(owner: LifecycleOwner, view: View, data: LiveData<out Boolean?>, boolConvert: BoolConvert = BoolConvert.Straight): EnableBinding {
			val binding = EnableBinding(data, boolConvert)
			binding.connect(owner, view)
			return binding
		}
	}
}
