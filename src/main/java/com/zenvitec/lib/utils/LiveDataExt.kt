/*
 * LiveData helpers built on MediatorLiveData: mapEx derives one value, combineLatest and or/and
 * recompute from several sources, and disposableObserve returns an observer that can be removed
 * through IDisposable. Each combinator reads every source's current value inside its update, so
 * the result reflects the latest values of all sources, not just the one that changed. Results are
 * recomputed only while the returned LiveData has active observers, because MediatorLiveData
 * follows its sources only then.
 */
@file:Suppress("UNCHECKED_CAST")

package com.zenvitec.lib.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * Observer registration that can be undone through IDisposable.
 */
private class DisposableObserver<T>(data: LiveData<T>, owner: LifecycleOwner, private val callback: (T) -> Unit) : Observer<T>, IDisposable {
  /**
   * Set to null by dispose; isDisposed and a repeated dispose both rely on that.
   */
  private var data: LiveData<T>? = data

  init {
    data.observe(owner, this)
  }

  override fun onChanged(t: T) {
    callback(t)
  }

  override val isDisposed: Boolean
    get() = data == null

  override fun dispose() {
    // LiveData also drops the observer by itself when the owner is destroyed; dispose only ends it
    // earlier.
    data?.removeObserver(this)
    data = null
  }
}

/**
 * Observes the LiveData for as long as owner is alive; dispose() ends it earlier. Every value,
 * null included, is passed to fn.
 */
fun <T> LiveData<out T?>.disposableObserve(owner: LifecycleOwner, fn: (T) -> Unit): IDisposable {
  // The cast lets a LiveData of nullable values be observed with fn taking T; fn still receives
  // null when the data holds null.
  return DisposableObserver(this as LiveData<T>, owner, fn)
}

/**
 * LiveData whose value is fn(source value). Unlike Transformations.map it also runs for a null
 * source value and has a value as soon as it is observed.
 */
fun <T, R> mapEx(source: LiveData<out T?>, fn: (T?) -> R): LiveData<R> {
  return MediatorLiveData<R>().apply {
    // A source that already holds a value delivers it when the mediator becomes active, so the
    // result has a value on first observe.
    addSource(source as LiveData<T?>) { v -> value = fn(v) }
  }
}

@JvmName("mapExOf")
fun <T, R> LiveData<out T?>.mapEx(fn: (T?) -> R): LiveData<R> = mapEx(this, fn)

/**
 * LiveData recomputed by fn from the latest values of every source whenever any of them changes.
 */
fun <T1, T2, R> combineLatest(src1: LiveData<out T1?>, src2: LiveData<out T2?>, fn: (T1?, T2?) -> R): LiveData<R> {
  return MediatorLiveData<R>().apply {
    // fn may run once per source on activation: with both sources already set, the first observer
    // triggers two calls with the same inputs. A source without a value yet gives null to fn.
    val update = { value = fn(src1.value, src2.value) }
    addSource(src1) { update() }
    addSource(src2) { update() }
  }
}

fun <T1, T2, T3, R> combineLatest(src1: LiveData<out T1?>, src2: LiveData<out T2?>, src3: LiveData<out T3?>, fn: (T1?, T2?, T3?) -> R): LiveData<R> {
  return MediatorLiveData<R>().apply {
    val update = { value = fn(src1.value, src2.value, src3.value) }
    addSource(src1) { update() }
    addSource(src2) { update() }
    addSource(src3) { update() }
  }
}

fun <T1, T2, T3, T4, R> combineLatest(src1: LiveData<out T1?>, src2: LiveData<out T2?>, src3: LiveData<out T3?>, src4: LiveData<out T4?>, fn: (T1?, T2?, T3?, T4?) -> R): LiveData<R> {
  return MediatorLiveData<R>().apply {
    val update = { value = fn(src1.value, src2.value, src3.value, src4.value) }
    addSource(src1) { update() }
    addSource(src2) { update() }
    addSource(src3) { update() }
    addSource(src4) { update() }
  }
}

fun <T1, T2, T3, T4, T5, R> combineLatest(src1: LiveData<out T1?>, src2: LiveData<out T2?>, src3: LiveData<out T3?>, src4: LiveData<out T4?>, src5: LiveData<out T5?>, fn: (T1?, T2?, T3?, T4?, T5?) -> R): LiveData<R> {
  return MediatorLiveData<R>().apply {
    val update = { value = fn(src1.value, src2.value, src3.value, src4.value, src5.value) }
    addSource(src1) { update() }
    addSource(src2) { update() }
    addSource(src3) { update() }
    addSource(src4) { update() }
    addSource(src5) { update() }
  }
}

/**
 * true while any source is true (null counts as false).
 */
fun or(vararg sources: LiveData<out Boolean?>): LiveData<Boolean> {
  return MediatorLiveData<Boolean>().apply {
    // With no sources no addSource runs, so the result never gets a value.
    val update = { value = sources.any { it.value == true } }
    for (s in sources) {
      addSource(s) { update() }
    }
  }
}

/**
 * true while both are true (null counts as false).
 */
fun and(vararg sources: LiveData<out Boolean?>): LiveData<Boolean> {
  return MediatorLiveData<Boolean>().apply {
    // An unset or null source counts as false: sources holding true and null give false.
    val update = { value = sources.all { it.value == true } }
    for (s in sources) {
      addSource(s) { update() }
    }
  }
}

@JvmName("orWith")
fun LiveData<out Boolean?>.or(other: LiveData<out Boolean?>): LiveData<Boolean> = or(this, other)

@JvmName("andWith")
fun LiveData<out Boolean?>.and(other: LiveData<out Boolean?>): LiveData<Boolean> = and(this, other)
