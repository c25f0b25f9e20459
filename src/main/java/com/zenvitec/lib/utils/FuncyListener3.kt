/*
 * Holds at most one three-argument callback. set with a lambda wraps it in Funcy3.
 */
package com.zenvitec.lib.utils

open class FuncyListener3<T1, T2, T3, R> {
  var funcy: IFuncy3<T1, T2, T3, R>? = null

  fun set(f: IFuncy3<T1, T2, T3, R>) {
    funcy = f
  }

  fun set(listener: (T1, T2, T3) -> R) {
    funcy = Funcy3<T1, T2, T3, R>(listener)
  }

  fun reset() {
    funcy = null
  }

  /**
   * Returns null when no callback is set, so callers cannot tell that apart from a callback that
   * returns null.
   */
  operator fun invoke(p1: T1, p2: T2, p3: T3): R? = funcy?.invoke(p1, p2, p3)
}
