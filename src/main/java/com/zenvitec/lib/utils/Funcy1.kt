/*
 * Wraps a one-argument function so it can be called with a type or positionally.
 */
package com.zenvitec.lib.utils

open class Funcy1<T, R>(func: (T) -> R) : Funcy<R>(), IFuncy1<T, R> {
  override val func: (T) -> R = func

  override operator fun invoke(p: T): R = func.invoke(p)

  /**
   * The cast is unchecked, so a wrong type fails only inside func, and empty args throws an index
   * error.
   */
  override fun invoke_(vararg args: Any?): R = func.invoke(args[0] as T)
}
