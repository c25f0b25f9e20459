/*
 * Wraps a three-argument function so it can be called with types or through positional invoke_.
 */
package com.zenvitec.lib.utils

@Suppress("UNCHECKED_CAST")
open class Funcy3<T1, T2, T3, R>(func: (T1, T2, T3) -> R) : Funcy<R>(), IFuncy3<T1, T2, T3, R> {
  override val func: (T1, T2, T3) -> R = func

  override operator fun invoke(p1: T1, p2: T2, p3: T3): R = func.invoke(p1, p2, p3)

  /**
   * The casts are unchecked, so a wrong type surfaces inside func. Fewer than three args throws an
   * index error.
   */
  override fun invoke_(vararg args: Any?): R = invoke(args[0] as T1, args[1] as T2, args[2] as T3)
}
