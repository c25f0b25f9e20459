/*
 * Observation contract tied to an Android LifecycleOwner, with a way to remove an observer
 * explicitly.
 */
package com.zenvitec.lib.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

interface ISingleLiveEvent<T> {
  fun observe(owner: LifecycleOwner, observer: Observer<in T>)
  fun removeObserver(observer: Observer<in T>)
}
