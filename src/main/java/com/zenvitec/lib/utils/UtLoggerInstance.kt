/*
 * Formats printf-style messages, prefixes "[tag]" and forwards them to UtLogger by level. Every
 * level method goes through print, which maps the android.util.Log level constants to UtLogger
 * calls.
 */
package com.zenvitec.lib.utils

import android.util.Log

/**
 * IUtVaLogger writing "[tag] formatted message" through UtLogger. The message is a
 * String.format pattern when args are given.
 */
open class UtLoggerInstance(private val tag: String) : IUtVaLogger {
  companion object {
    const val LEVEL_VERBOSE = Log.VERBOSE
    const val LEVEL_DEBUG = Log.DEBUG
    const val LEVEL_INFO = Log.INFO
    const val LEVEL_WARN = Log.WARN
    const val LEVEL_ERROR = Log.ERROR
  }

  private fun format(s: String, args: Array<out Any>): String {
    // Without args no formatting happens, so a literal % in a plain message is kept. If pattern
    // and args do not fit, pattern and args are joined instead: ("n=%d", "x") gives "n=%d x".
    val body = if (args.isEmpty()) s else try {
      String.format(s, *args)
    } catch (e: Exception) {
      s + " " + args.joinToString(",")
    }
    return "[$tag] $body"
  }

  override fun print(level: Int, s: String, vararg args: Any) {
    val msg = format(s, args)
    // Any level not matched below, LEVEL_ERROR included, goes to error.
    when (level) {
      LEVEL_VERBOSE -> UtLogger.verbose(msg)
      LEVEL_DEBUG -> UtLogger.debug(msg)
      LEVEL_INFO -> UtLogger.info(msg)
      LEVEL_WARN -> UtLogger.warn(msg)
      else -> UtLogger.error(msg)
    }
  }

  override fun info(s: String, vararg args: Any) = print(LEVEL_INFO, s, *args)
  override fun verbose(s: String, vararg args: Any) = print(LEVEL_VERBOSE, s, *args)
  override fun debug(s: String, vararg args: Any) = print(LEVEL_DEBUG, s, *args)
  override fun warn(s: String, vararg args: Any) = print(LEVEL_WARN, s, *args)
  override fun error(s: String, vararg args: Any) = print(LEVEL_ERROR, s, *args)

  override fun assert(chk: Boolean, msg: String) {
    if (!chk) {
      UtLogger.error("[$tag] assertion failed: $msg")
    }
  }

  override fun stackTrace(e: Throwable, message: String?) {
    UtLogger.error("[$tag] ${message ?: e.message ?: e.javaClass.simpleName}\n${Log.getStackTraceString(e)}")
  }
}
