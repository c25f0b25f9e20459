/*
 * Wraps a two-argument function so it can be called with types or positionally through invoke_.
 */
package com.zenvitec.lib.utils

@Suppress("UNCHECKED_CAST")
open class Funcy2<T1, T2, R>(func: (T1, T2) -> R) : Funcy<R>(), IFuncy2<T1, T2, R> {
  override val func: (T1, T2) -> R = func

  override operator fun invoke(p1: T1, p2: T2): R = func.invoke(p1, p2)

  /**
   * Only args[0] and args[1] are read, and extras are ignored. Fewer than two throws an index
   * error.
   */
  override fun invoke_(vararg args: Any?): R = invoke(args[0] as T1, args[1] as T2)
}
