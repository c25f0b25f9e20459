/*
 * Holds at most one two-argument callback. set with a lambda wraps it in Funcy2.
 */
package com.zenvitec.lib.utils

open class FuncyListener2<T1, T2, R> {
  var funcy: IFuncy2<T1, T2, R>? = null

  fun set(f: IFuncy2<T1, T2, R>) {
    funcy = f
  }

  fun set(listener: (T1, T2) -> R) {
    funcy = Funcy2<T1, T2, R>(listener)
  }

  fun reset() {
    funcy = null
  }

  /**
   * Returns null when no callback is set, so null is also what comes back after reset.
   */
  operator fun invoke(p1: T1, p2: T2): R? = funcy?.invoke(p1, p2)
}
