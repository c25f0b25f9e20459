/*
 * Holds at most one one-argument callback. set with a lambda wraps it in Funcy1.
 */
package com.zenvitec.lib.utils

open class FuncyListener1<T1, R> {
  var funcy: IFuncy1<T1, R>? = null

  fun set(f: IFuncy1<T1, R>) {
    funcy = f
  }

  fun set(listener: (T1) -> R) {
    funcy = Funcy1<T1, R>(listener)
  }

  fun reset() {
    funcy = null
  }

  /**
   * Returns null when no callback is set, without calling anything.
   */
  operator fun invoke(p1: T1): R? = funcy?.invoke(p1)
}
