/*
 * Adapts numeric LiveData to the string-based EditText binding: ConvertLiveData shows the number
 * as text and parses text back with revert. When revert is set, both directions compare parsed
 * numbers rather than strings, so equivalent spellings such as "1.0" and "1" don't overwrite each
 * other. The companion factories build and connect the typed subclasses in one call.
 */
package com.zenvitec.lib.utils.binding.impl

import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.utils.ConvertLiveData
import com.zenvitec.lib.utils.binding.BindingMode

open class EditNumberBinding<N : Number>(data: MutableLiveData<N?>, mode: BindingMode, private val revert: ((String?) -> N?)?)
	: EditTextBinding(ConvertLiveData(data, { it.toString() }, { revert?.invoke(it) }), mode)
{
	override fun onDataChanged(v: String?) {
		if (revert == null) {
			super.onDataChanged(v)
			return
		}
		val tv = textView ?: return
		val value0 = revert.invoke(v)
		// Only a parsable value that differs numerically from the shown text replaces it; a null
		// value leaves whatever the user typed.
		if (value0 != null && value0 != revert.invoke(tv.text.toString()))
			tv.text = v
	}

	override fun onViewValueChanged(tx: String?) {
		if (revert == null) {
			super.onViewValueChanged(tx)
			return
		}
		val data = mutableData ?: return
		val v1 = revert.invoke(tx)
		// data.value is the text form of the number, so parsing both sides means typing "02" over
		// a stored 2 writes nothing.
		if (v1 != revert.invoke(data.value)) {
			data.value = tx
		}
	}


	companion object {
		fun create(owner: LifecycleOwner, view: EditText, data: MutableLiveData<Int?>, mode: BindingMode = BindingMode.TwoWay): EditIntBinding {
			val binding = EditIntBinding(data, mode)
			binding.connect(owner, view)
			return binding
		}

		fun create(owner: LifecycleOwner, view: EditText, data: MutableLiveData<Long?>, mode: BindingMode = BindingMode.TwoWay): EditLongBinding {
			val binding = EditLongBinding(data, mode)
			binding.connect(owner, view)
			return binding
		}

		fun create(owner: LifecycleOwner, view: EditText, data: MutableLiveData<Float?>, mode: BindingMode = BindingMode.TwoWay): EditFloatBinding {
			val binding = EditFloatBinding(data, mode)
			binding.connect(owner, view)
			return binding
		}
	}
}
