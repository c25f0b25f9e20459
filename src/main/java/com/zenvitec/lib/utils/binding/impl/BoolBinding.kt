/*
 * data is the raw source for Straight and a negating mediator for Inverse, and writeBack applies
 * the same negation before storing.
 */
package com.zenvitec.lib.utils.binding.impl

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zenvitec.lib.utils.binding.BindingMode
import com.zenvitec.lib.utils.binding.BoolConvert

/**
 * Binding of a Boolean value; with BoolConvert.Inverse the view sees the negated value (and writes
 * back the negation of what it shows).
 */
abstract class BoolBinding(
	rawData: LiveData<out Boolean?>,
	mode: BindingMode,
	val boolConvert: BoolConvert = BoolConvert.Straight
) : BaseBinding<Boolean?>(mode) {

	@Suppress("UNCHECKED_CAST")
	private val raw = rawData as LiveData<Boolean?>

	/**
	 * With Straight a null value reaches onDataChanged unchanged; with Inverse null becomes true.
	 */
	override val data: LiveData<Boolean?> = if (boolConvert == BoolConvert.Straight) raw else MediatorLiveData<Boolean?>().apply {
		addSource(raw) { v -> value = boolConvert.conv(v) }
	}

	/**
	 * Writes a value shown by the view back to the source, undoing the conversion.
	 */
	protected fun writeBack(viewValue: Boolean) {
		// A source that is not MutableLiveData cannot be written, so view changes are dropped.
		val target = raw as? androidx.lifecycle.MutableLiveData<Boolean?> ?: return
		val v = if (boolConvert == BoolConvert.Inverse) !viewValue else viewValue
		// Setting an equal value would still notify observers and push it back to the view; the
		// check ends that round trip.
		if (target.value != v) {
			target.value = v
		}
	}
}
