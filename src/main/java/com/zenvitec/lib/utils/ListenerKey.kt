/*
 * Disposable handle that also takes one typed argument through invoke.
 */
package com.zenvitec.lib.utils

interface ListenerKey<T>: IDisposable {
  fun invoke(arg: T)
}
