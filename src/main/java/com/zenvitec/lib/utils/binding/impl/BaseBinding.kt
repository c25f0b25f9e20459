/*
 * connect stores the view weakly and, unless the mode is OneWayToSource, observes data with the
 * owner; dispose removes that observer and drops the view. Subclasses supply data and
 * onDataChanged, and write back through mutableData.
 */
package com.zenvitec.lib.utils.binding.impl

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.zenvitec.lib.utils.IDisposable
import com.zenvitec.lib.utils.binding.BindingMode

/**
 * Base of a binding between a LiveData and one view. Unless the mode is OneWayToSource the data is
 * observed for the owner's lifetime and each value goes to onDataChanged; a view-to-data direction
 * writes through mutableData. The view is held weakly.
 */
abstract class BaseBinding<T>(open val mode: BindingMode) : IDisposable {
	abstract val data: LiveData<T>

	/**
	 * The data as MutableLiveData, when it is one (needed for OneWayToSource / TwoWay).
	 */
	@Suppress("UNCHECKED_CAST")
	open val mutableData: MutableLiveData<T>?
		get() = data as? MutableLiveData<T>

	/**
	 * A weak reference, so a binding outliving its view does not keep the view alive; view returns
	 * null once it is collected.
	 */
	private var viewRef: java.lang.ref.WeakReference<View>? = null
	val view: View?
		get() = viewRef?.get()

	private var observing = false
	private val observer = Observer<T> { v -> onDataChanged(v) }

	abstract fun onDataChanged(v: T?)

	open fun connect(owner: LifecycleOwner, view: View) {
		viewRef = java.lang.ref.WeakReference(view)
		// OneWayToSource only writes to the data, so nothing is observed.
		if (mode != BindingMode.OneWayToSource) {
			data.observe(owner, observer)
			observing = true
		}
	}

	/**
	 * True before connect as well as after dispose.
	 */
	override val isDisposed: Boolean
		get() = viewRef == null

	override fun dispose() {
		// observing records whether observe was called, so only an observer that was added gets
		// removed.
		if (observing) {
			data.removeObserver(observer)
			observing = false
		}
		viewRef = null
	}
}
