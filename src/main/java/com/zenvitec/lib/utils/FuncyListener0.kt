/*
 * Holds at most one no-argument callback, and each set replaces the last one.
 */
package com.zenvitec.lib.utils

open class FuncyListener0<R> {
  var funcy: IFuncy0<R>? = null

  fun set(f: IFuncy0<R>) {
    funcy = f
  }

  fun set(listener: () -> R) {
    funcy = Funcy0<R>(listener)
  }

  fun reset() {
    funcy = null
  }

  /**
   * Returns null when no callback is set.
   */
  operator fun invoke(): R? = funcy?.invoke()
}
