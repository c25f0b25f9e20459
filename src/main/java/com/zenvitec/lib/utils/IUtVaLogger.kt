/*
 * Logging contract whose level methods take a format string with variable arguments.
 */
package com.zenvitec.lib.utils

interface IUtVaLogger {
  /**
   * Takes the level as a number instead of choosing it by method name.
   */
  fun print(level: Int, s: String, vararg args: Any)
  fun info(s: String, vararg args: Any)
  fun verbose(s: String, vararg args: Any)
  fun debug(s: String, vararg args: Any)
  fun warn(s: String, vararg args: Any)
  fun error(s: String, vararg args: Any)

  fun assert(chk: Boolean, msg: String)
  /**
   * The message is optional and defaults to null.
   */
  fun stackTrace(e: Throwable, message: String? = null)
}
