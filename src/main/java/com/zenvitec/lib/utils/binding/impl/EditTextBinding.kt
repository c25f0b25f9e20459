/*
 * Binds an EditText to String LiveData. The binding registers itself as a TextWatcher, and each
 * finished edit flows through onViewValueChanged into the mutable data, while changes to the data
 * reach the view through the TextBinding base. connect attaches the watcher unless the mode is
 * OneWay, and dispose removes it.
 */
package com.zenvitec.lib.utils.binding.impl

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.zenvitec.lib.utils.binding.BindingMode

open class EditTextBinding(data: MutableLiveData<String?>, mode: BindingMode)
	: TextBinding(data, mode)
	, TextWatcher
{
	private val editText: EditText?
		get() = view as EditText?

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
	}

	override fun afterTextChanged(s: Editable?) {
		onViewValueChanged(s?.toString())
	}

	open fun onViewValueChanged(tx: String?) {
		val ld = mutableData ?: return
		// Skipping equal text avoids redundant LiveData notifications, since setting value
		// dispatches even when unchanged.
		if (tx != ld.value)
			ld.value = tx
	}

	fun connect(owner: LifecycleOwner, view: EditText) {
		super.connect(owner, view)

		if (mode != BindingMode.OneWay) {
			view.addTextChangedListener(this)

			// Seeds the data from the view's current text when the view is the source or the data
			// has no value yet.
			if (mode == BindingMode.OneWayToSource || data.value == null) {
				afterTextChanged(view.text)
			}
		}
	}

	override fun dispose() {
		// The watcher is removed before the base dispose, so later edits no longer write into the
		// data.
		editText?.removeTextChangedListener(this)
		super.dispose()
	}

	companion object {
		fun create(owner: LifecycleOwner, view: EditText, data: MutableLiveData<out String?>, mode: BindingMode = BindingMode.TwoWay): EditTextBinding {
			@Suppress("UNCHECKED_CAST")
			val binding = EditTextBinding(data as MutableLiveData<String?>, mode)
			binding.connect(owner, view)
			return binding
		}
	}
}
