/*
 * Holds at most one function for a LifecycleOwner: set registers the Callback as the owner's
 * lifecycle observer, onStateChanged clears owner and function on ON_DESTROY, and invoke calls the
 * function only while it is still held.
 */
package com.zenvitec.lib.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A single callback held on behalf of a lifecycle owner: it is dropped when the owner is destroyed,
 * so a long-lived holder (a ViewModel) never calls into a dead Activity or Fragment.
 */
class Callback<T, R> : LifecycleEventObserver {
  private var owner: LifecycleOwner? = null
  private var fn: ((T) -> R)? = null

  val hasCallback: Boolean
    get() = fn != null

  /**
   * Replaces any earlier callback. It stays set until reset or until the owner is destroyed.
   */
  fun set(owner: LifecycleOwner, fn: (T) -> R) {
    // Detaches from the previous owner first, so that owner's later destruction can no longer
    // clear the new callback.
    reset()
    // A destroyed owner sends no further ON_DESTROY, so the callback is left empty rather than
    // held forever.
    if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
      return
    }
    this.owner = owner
    this.fn = fn
    owner.lifecycle.addObserver(this)
  }

  fun reset() {
    owner?.lifecycle?.removeObserver(this)
    owner = null
    fn = null
  }

  /**
   * Calls the callback; null when none is set.
   */
  operator fun invoke(arg: T): R? {
    // Returns null both when nothing is set and when fn itself returns null.
    return fn?.invoke(arg)
  }

  override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
    // The identity check ignores events from any owner other than the current one.
    if (event == Lifecycle.Event.ON_DESTROY && source === owner) {
      reset()
    }
  }
}
