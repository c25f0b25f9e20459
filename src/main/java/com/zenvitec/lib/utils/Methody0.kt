/*
 * Binds a target object to a no-argument reflective Method so it can be called as IFuncy0. invoke
 * calls the inherited invoke_ with no arguments.
 */
package com.zenvitec.lib.utils

import java.lang.reflect.Method

class Methody0<R> : Methody<R>, IFuncy0<R> {

  private constructor() : super()

  constructor(obj: Any, method: Method) : super() {
    this.obj = obj
    this.method = method
  }

  @Throws(NoSuchMethodException::class)
  constructor(obj: Any, methodName: String) : super() {
    this.obj = obj
    // getMethod finds only public methods. Lookup failures are logged with the method name, then
    // rethrown.
    try {
      val cls    = Methody.classOf(obj)
      method = cls.getMethod(methodName)
    } catch(e: Exception) {
      UtLogger.error("Methody0:$methodName\n$e");
      throw e
    }
  }

  override fun invoke(): R = invoke_()
}
