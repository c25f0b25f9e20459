/*
 * Base class for wrapped functions. compare matches another Funcy by its wrapped function, and any
 * other non-null value by comparing it directly with the function.
 */
package com.zenvitec.lib.utils

abstract class Funcy<R> : IFuncy<R> {
  abstract val func: Any

  override fun compare(other: Any?): Boolean {
    return when (other) {
      null -> false
      is Funcy<*> -> other.func == func
      else -> other == func
    }
  }
}
