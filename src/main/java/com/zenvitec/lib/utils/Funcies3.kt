/*
 * Holds named three-argument callbacks for one call site. add wraps a lambda in Funcy3, hands it
 * to the inherited add and returns the wrapper. invoke forwards its arguments to invoke_.
 */
package com.zenvitec.lib.utils

open class Funcies3<T1, T2, T3, R> : Funcies<R>(), IFuncy3<T1, T2, T3, Unit> {
  fun add(name: String, f: (T1, T2, T3) -> R): IFuncy3<T1, T2, T3, R> {
    val funcy = Funcy3<T1, T2, T3, R>(f)
    add(name, funcy)
    return funcy
  }

  override operator fun invoke(p1: T1, p2: T2, p3: T3) {
    invoke_(p1, p2, p3)
  }

  fun invokeWithPredicate(p1: T1, p2: T2, p3: T3, predicate: (R) -> Boolean) {
    invokeWithPredicate_(predicate, p1, p2, p3)
  }
}
