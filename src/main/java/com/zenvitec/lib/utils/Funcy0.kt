/*
 * Wraps a no-argument function, and invoke_ ignores any arguments passed to it.
 */
package com.zenvitec.lib.utils

class Funcy0<R>(func: () -> R) : Funcy<R>(), IFuncy0<R> {
  override val func: () -> R   = func

  override fun invoke(): R = func.invoke()

  override fun invoke_(vararg args: Any?): R = invoke()
}
