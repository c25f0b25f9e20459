/*
 * Calls a java.lang.reflect.Method on obj, or statically when obj is a Class; both fields are set
 * from outside after construction. compare lets a callback set find this entry by the same obj and
 * method pair or by the bare Method.
 */
package com.zenvitec.lib.utils

import java.lang.reflect.Method

/**
 * A reflected method bound to a target object.
 */
abstract class Methody<R> : IFuncy<R> {
  var obj: Any? = null
  var method: Method? = null

  companion object {
    /**
     * The class to look methods up in; for a Class object, that class itself (static methods).
     */
    @JvmStatic
    fun classOf(obj: Any): Class<*> = if (obj is Class<*>) obj else obj.javaClass
  }

  override fun compare(other: Any?): Boolean {
    return when (other) {
      null -> false
      is Methody<*> -> other.obj === obj && other.method == method
      is Method -> other == method
      else -> false
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun invoke_(vararg args: Any?): R {
    val m = method ?: throw IllegalStateException("Methody: no method")
    // Method.invoke takes null as the target of a static method.
    val target = if (obj is Class<*>) null else obj
    // Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
    return m.invoke(target, *args) as R
  }
}
