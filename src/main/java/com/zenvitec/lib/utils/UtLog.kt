/*
 * Tagged logger that prefixes each message with its full tag and the calling class and method,
 * then hands it to UtLogger. Tags chain through parent, so UtLog("Net", UtLog("App")) logs as
 * "[App.Net]". The caller is found by walking the current thread's stack on every call.
 */
package com.zenvitec.lib.utils

import android.util.Log

/**
 * Tagged logger. A child logger's tag is "parent.tag". Each line is "[tag] method: message", the
 * method being the caller's, so debug() with no message records just where it was called.
 */
open class UtLog @JvmOverloads constructor(val tag: String, val parent: UtLog? = null) {
  companion object {
    @JvmStatic
    val libLogger: UtLog = UtLog("UtLib")
  }

  val fullTag: String = if (parent != null) "${parent.fullTag}.$tag" else tag

  private fun callerName(): String {
    val stack = Thread.currentThread().stackTrace
    // The first frame outside this class (and the Thread/VM frames above it) is the caller.
    for (e in stack) {
      val cls = e.className
      if (cls.startsWith("java.") || cls.startsWith("dalvik.") || cls.startsWith("jdk.")) continue
      if (cls == UtLog::class.java.name || cls.startsWith(UtLog::class.java.name + "$")) continue
      return "${cls.substringAfterLast('.')}.${e.methodName}"
    }
    // Empty when every frame was skipped.
    return ""
  }

  private fun compose(msg: String?): String {
    val caller = callerName()
    // Without a message the line is just tag and caller, e.g. "[App.Net] Loader.start".
    return if (msg.isNullOrEmpty()) "[$fullTag] $caller" else "[$fullTag] $caller: $msg"
  }

  @JvmOverloads
  fun debug(msg: String? = null) {
    UtLogger.debug(compose(msg))
  }

  @JvmOverloads
  fun info(msg: String? = null) {
    UtLogger.info(compose(msg))
  }

  @JvmOverloads
  fun verbose(msg: String? = null) {
    UtLogger.verbose(compose(msg))
  }

  @JvmOverloads
  fun warn(msg: String? = null) {
    UtLogger.warn(compose(msg))
  }

  @JvmOverloads
  fun error(msg: String? = null) {
    UtLogger.error(compose(msg))
  }

  /**
   * Logs an error when chk is false; execution goes on.
   */
  @JvmOverloads
  fun assert(chk: Boolean, msg: String? = null) {
    if (!chk) {
      UtLogger.error(compose("assertion failed${if (msg.isNullOrEmpty()) "" else ": $msg"}"))
    }
  }

  @JvmOverloads
  fun stackTrace(e: Throwable, msg: String? = null) {
    // When msg is null the exception's message, or else its class name, heads the stack trace.
    UtLogger.error(compose("${msg ?: e.message ?: e.javaClass.simpleName}\n${Log.getStackTraceString(e)}"))
  }
}
