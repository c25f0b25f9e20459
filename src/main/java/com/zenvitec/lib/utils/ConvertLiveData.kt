/*
 * Changes of the source reach observers through the mediator source as convert(value). setValue
 * writes revert(value) to the source and then stores the value itself, while the updating flag
 * keeps the source's change notification from being converted back and set a second time.
 */
package com.zenvitec.lib.utils

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

/**
 * Two-way converting view of a MutableLiveData: reads give convert(source), writes store
 * revert(value) into the source.
 */
class ConvertLiveData<S, D>(
  private val source: MutableLiveData<S>,
  private val convert: (S?) -> D?,
  private val revert: (D?) -> S?
) : MediatorLiveData<D>() {

  /**
   * True only during the source write in setValue.
   */
  private var updating = false

  init {
    addSource(source) { v ->
      if (!updating) {
        setConverted(convert(v))
      }
    }
  }

  private fun setConverted(v: D?) {
    super.setValue(v)
  }

  /**
   * A MediatorLiveData follows its sources only while it has active observers, so its own value
   * may be stale otherwise; then the value is computed from the source directly.
   */
  override fun getValue(): D? {
    // Answers from the source even while there is no active observer.
    return if (hasActiveObservers()) super.getValue() else convert(source.value)
  }

  override fun setValue(value: D?) {
    updating = true
    try {
      @Suppress("UNCHECKED_CAST")
      source.value = revert(value) as S
    } finally {
      updating = false
    }
    super.setValue(value)
  }
}
