/*
 * Shows a LiveData string in a TextView, one way only. onDataChanged turns null into empty text
 * and skips the write when the view already shows that text. create builds the binding and
 * connects it to an owner and a view in one call.
 */
package com.zenvitec.lib.utils.binding.impl

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.zenvitec.lib.utils.binding.BindingMode

/**
 * Shows a String value in a TextView (null shows as empty). Subclasses that edit text add the
 * view-to-data direction.
 */
open class TextBinding(override val data: LiveData<String?>, mode: BindingMode = BindingMode.OneWay)
	: BaseBinding<String?>(mode)
{
	/**
	 * Null when no view is attached or the attached view isn't a TextView; onDataChanged then does
	 * nothing.
	 */
	val textView: TextView?
		get() = view as? TextView

	override fun onDataChanged(v: String?) {
		val tv = textView ?: return
		val text = v ?: ""
		// Setting equal text again would move the cursor of an EditText.
		if (tv.text.toString() != text) {
			tv.text = text
		}
	}

	companion object {
		/**
		 * Takes LiveData of any String subtype, so callers can pass a LiveData<String>; the
		 * unchecked cast makes it fit the constructor's LiveData<String?>.
		 */
		fun create(owner: LifecycleOwner, view: TextView, data: LiveData<out String?>): TextBinding {
			@Suppress("UNCHECKED_CAST")
			val binding = TextBinding(data as LiveData<String?>, BindingMode.OneWay)
			binding.connect(owner, view)
			return binding
		}
	}
}
